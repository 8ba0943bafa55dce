// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A union of boxes in block-local coordinates. Made through Shapes. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** toAabbs: the boxes making up this shape. */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** bounds: the smallest box holding every box; fails on an empty shape. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape");
        }
        AABB first = boxes.get(0);
        double minX = first.f_82288_, minY = first.f_82289_, minZ = first.f_82290_;
        double maxX = first.f_82291_, maxY = first.f_82292_, maxZ = first.f_82293_;
        for (AABB b : boxes) {
            minX = Math.min(minX, b.f_82288_);
            minY = Math.min(minY, b.f_82289_);
            minZ = Math.min(minZ, b.f_82290_);
            maxX = Math.max(maxX, b.f_82291_);
            maxY = Math.max(maxY, b.f_82292_);
            maxZ = Math.max(maxZ, b.f_82293_);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** max along an axis; negative infinity for an empty shape. */
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> b.f_82291_;
                case Y -> b.f_82292_;
                case Z -> b.f_82293_;
            });
        }
        return max;
    }

    /** move: the same shape offset by x, y, z. */
    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB b : boxes) moved.add(b.move(x, y, z));
        return new VoxelShape(moved);
    }

    /** forAllBoxes */
    public void m_83286_(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            consumer.consume(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
        }
    }

    /** optimize: drops boxes that lie wholly inside another box. */
    public VoxelShape m_83296_() {
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            boolean covered = false;
            for (int j = 0; j < boxes.size() && !covered; j++) {
                // Of two equal boxes, the later one is the one kept.
                covered = j != i && contains(boxes.get(j), box) && (j > i || !contains(box, boxes.get(j)));
            }
            if (!covered) kept.add(box);
        }
        return new VoxelShape(kept);
    }

    private static boolean contains(AABB outer, AABB inner) {
        return inner.f_82288_ >= outer.f_82288_ && inner.f_82291_ <= outer.f_82291_
                && inner.f_82289_ >= outer.f_82289_ && inner.f_82292_ <= outer.f_82292_
                && inner.f_82290_ >= outer.f_82290_ && inner.f_82293_ <= outer.f_82293_;
    }

    /**
     * clip: the first point where the segment from..to (world coordinates) meets this shape
     * placed at pos, or null. A segment starting inside a box hits at its start.
     */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        double[] o = {from.f_82479_ - pos.m_123341_(), from.f_82480_ - pos.m_123342_(), from.f_82481_ - pos.m_123343_()};
        double[] d = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        Direction[] negative = {Direction.WEST, Direction.DOWN, Direction.NORTH};
        Direction[] positive = {Direction.EAST, Direction.UP, Direction.SOUTH};
        double bestT = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        for (AABB b : boxes) {
            double[] min = {b.f_82288_, b.f_82289_, b.f_82290_};
            double[] max = {b.f_82291_, b.f_82292_, b.f_82293_};
            double enter = 0.0;
            double exit = 1.0;
            Direction face = null;
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                if (Math.abs(d[a]) < 1.0E-12) {
                    miss = o[a] < min[a] || o[a] > max[a];
                    continue;
                }
                double t1 = (min[a] - o[a]) / d[a];
                double t2 = (max[a] - o[a]) / d[a];
                // Moving towards +axis enters through the min face, which looks towards -axis.
                Direction near = d[a] > 0 ? negative[a] : positive[a];
                if (d[a] < 0) {
                    double swap = t1;
                    t1 = t2;
                    t2 = swap;
                }
                if (face == null ? t1 >= enter : t1 > enter) {
                    enter = t1;
                    face = near;
                }
                exit = Math.min(exit, t2);
                miss = enter > exit;
            }
            if (miss) continue;
            if (face == null) {
                face = Direction.m_122372_((float) d[0], (float) d[1], (float) d[2]).m_122424_();
            }
            if (enter < bestT) {
                bestT = enter;
                bestFace = face;
            }
        }
        if (bestFace == null) {
            return null;
        }
        return new BlockHitResult(from.m_165921_(to, bestT), bestFace, pos.m_7949_());
    }
}
