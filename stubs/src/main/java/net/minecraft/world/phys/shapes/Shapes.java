// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/** Factories and joins for VoxelShape. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = m_83048_(0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    /** empty */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** block: the full unit cube */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** box from block-local coordinates (0..1 is one block) */
    public static VoxelShape m_83048_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return m_83064_(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** create: a shape of one box; empty if the box has no volume. */
    public static VoxelShape m_83064_(AABB box) {
        boolean flat = box.f_82291_ <= box.f_82288_ || box.f_82292_ <= box.f_82289_ || box.f_82293_ <= box.f_82290_;
        return flat ? EMPTY : new VoxelShape(List.of(box));
    }

    /** or: the union of two shapes */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        List<AABB> boxes = new ArrayList<>(a.m_83299_());
        boxes.addAll(b.m_83299_());
        return new VoxelShape(boxes);
    }

    /** or: the union of many shapes */
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) result = m_83110_(result, other);
        return result;
    }

    /** Receives a box as min x, y, z then max x, y, z. */
    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
