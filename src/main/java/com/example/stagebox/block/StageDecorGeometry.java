package com.example.stagebox.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shapes of the stage decor: the outline of each decor kind for each horizontal facing, and the
 * collision of each truss-corner joint. Decor shapes are written for NORTH and turned a quarter at
 * a time for the other facings.
 */
final class StageDecorGeometry {
    private static final Map<StageDecorBlock.Kind, Map<Direction, VoxelShape>> DECOR = new EnumMap<>(StageDecorBlock.Kind.class);
    private static final Map<StageTrussCornerBlock.Joint, VoxelShape> CORNERS = new EnumMap<>(StageTrussCornerBlock.Joint.class);

    static {
        decor(StageDecorBlock.Kind.ARRAY_RIG_BAR, Block.m_49796_(0.0, 13.0, 6.0, 16.0, 16.0, 10.0));
        decor(StageDecorBlock.Kind.RIGGING_CHAIN, Block.m_49796_(7.0, 0.0, 7.0, 9.0, 16.0, 9.0));
        decor(StageDecorBlock.Kind.RIGGING_SHACKLE, Block.m_49796_(5.0, 8.0, 7.0, 11.0, 16.0, 9.0));
        decor(StageDecorBlock.Kind.TRUSS_BASE_PLATE, Block.m_49796_(0.0, 0.0, 0.0, 16.0, 2.0, 16.0));
        decor(StageDecorBlock.Kind.STAGE_DECK, Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0));
        // The steps rise toward the facing: the high step is on the facing's side.
        decor(StageDecorBlock.Kind.STAGE_STEPS, Shapes.m_83110_(
                Block.m_49796_(0.0, 0.0, 0.0, 16.0, 8.0, 16.0),
                Block.m_49796_(0.0, 8.0, 0.0, 16.0, 16.0, 8.0)));
        decor(StageDecorBlock.Kind.STAGE_CABLE_GUARD, Block.m_49796_(0.0, 0.0, 3.0, 16.0, 3.0, 13.0));
        decor(StageDecorBlock.Kind.STAGE_FLIGHT_CASE, Block.m_49796_(1.0, 0.0, 2.0, 15.0, 14.0, 14.0));

        // A corner is a centre node with a chord out to each of its two faces.
        VoxelShape node = Block.m_49796_(4.0, 4.0, 4.0, 12.0, 12.0, 12.0);
        for (StageTrussCornerBlock.Joint joint : StageTrussCornerBlock.Joint.values()) {
            CORNERS.put(joint, Shapes.m_83110_(node, Shapes.m_83110_(arm(joint.first), arm(joint.second))).m_83296_());
        }
    }

    private StageDecorGeometry() {
    }

    static VoxelShape facing(StageDecorBlock.Kind kind, Direction facing) {
        return DECOR.get(kind).get(facing);
    }

    static VoxelShape corner(StageTrussCornerBlock.Joint joint) {
        return CORNERS.get(joint);
    }

    private static void decor(StageDecorBlock.Kind kind, VoxelShape north) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        VoxelShape shape = north;
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            shapes.put(direction, shape);
            shape = rotateClockwise(shape);
        }
        DECOR.put(kind, shapes);
    }

    /** The chord from the node to the face on that side. */
    private static VoxelShape arm(Direction direction) {
        return switch (direction) {
            case DOWN -> Block.m_49796_(4.0, 0.0, 4.0, 12.0, 4.0, 12.0);
            case UP -> Block.m_49796_(4.0, 12.0, 4.0, 12.0, 16.0, 12.0);
            case NORTH -> Block.m_49796_(4.0, 4.0, 0.0, 12.0, 12.0, 4.0);
            case SOUTH -> Block.m_49796_(4.0, 4.0, 12.0, 12.0, 12.0, 16.0);
            case WEST -> Block.m_49796_(0.0, 4.0, 4.0, 4.0, 12.0, 12.0);
            case EAST -> Block.m_49796_(12.0, 4.0, 4.0, 16.0, 12.0, 12.0);
        };
    }

    /** A quarter turn clockwise seen from above: (x, z) goes to (1 - z, x), as the device blocks turn. */
    private static VoxelShape rotateClockwise(VoxelShape source) {
        VoxelShape[] result = {Shapes.m_83040_()};
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) ->
                result[0] = Shapes.m_83110_(result[0], Shapes.m_83048_(1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX)));
        return result[0].m_83296_();
    }
}
