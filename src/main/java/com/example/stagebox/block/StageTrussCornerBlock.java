/*
 * Defines a truss corner block whose only state property names the two perpendicular directions it
 * joins. On placement, the direction back into the clicked block is paired with one of the
 * player's looking directions by placementJoint. Rotation and mirroring transform both directions
 * and look the joint up again with between. One shape query returns a full cube and the other
 * returns StageDecorGeometry.corner for the joint, and pathfinding is refused for every
 * computation type.
 */
package com.example.stagebox.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StageTrussCornerBlock extends Block {
    /**
     * Twelve constants, one per unordered pair of perpendicular directions: four horizontal pairs,
     * plus each horizontal direction with UP and with DOWN.
     */
    public enum Joint implements StringRepresentable {
        NORTH_EAST(Direction.NORTH, Direction.EAST),
        EAST_SOUTH(Direction.EAST, Direction.SOUTH),
        SOUTH_WEST(Direction.SOUTH, Direction.WEST),
        WEST_NORTH(Direction.WEST, Direction.NORTH),
        UP_NORTH(Direction.UP, Direction.NORTH),
        UP_EAST(Direction.UP, Direction.EAST),
        UP_SOUTH(Direction.UP, Direction.SOUTH),
        UP_WEST(Direction.UP, Direction.WEST),
        DOWN_NORTH(Direction.DOWN, Direction.NORTH),
        DOWN_EAST(Direction.DOWN, Direction.EAST),
        DOWN_SOUTH(Direction.DOWN, Direction.SOUTH),
        DOWN_WEST(Direction.DOWN, Direction.WEST);

        public final Direction first;
        public final Direction second;

        Joint(Direction first, Direction second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public String m_7912_() {
            // The serialized name is the lowercase constant name, for example "up_north".
            return this.name().toLowerCase(Locale.ROOT);
        }

        /**
         * The lookup ignores order, so between(EAST, NORTH) returns NORTH_EAST. Equal or opposite
         * pairs such as NORTH and SOUTH match no constant and throw.
         */
        public static Joint between(Direction first, Direction second) {
            for (Joint joint : values()) {
                if (joint.first == first && joint.second == second || joint.first == second && joint.second == first) {
                    return joint;
                }
            }
            throw new IllegalArgumentException("Truss ports must be perpendicular: " + first + ", " + second);
        }
    }

    public static final EnumProperty<Joint> JOINT = EnumProperty.m_61587_("joint", Joint.class);

    public StageTrussCornerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(JOINT, Joint.UP_NORTH));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The opposite of the clicked face points back at the supporting block: clicking the top
        // of a block gives connection DOWN.
        return this.m_49966_().m_61124_(JOINT, placementJoint(context.m_43719_().m_122424_(), context.m_6232_()));
    }

    /**
     * Expects a non-empty looking array. A horizontal connection paired with a vertical primary
     * look joins them directly: NORTH with DOWN gives DOWN_NORTH. Otherwise the first horizontal
     * look on another axis wins. Connection UP with looks [DOWN, EAST, …] skips DOWN and yields
     * UP_EAST. If no such direction exists, the method throws.
     */
    public static Joint placementJoint(Direction connection, Direction[] looking) {
        if (connection.m_122434_().m_122479_() && looking[0].m_122434_() == Direction.Axis.Y) {
            return Joint.between(connection, looking[0]);
        }
        for (Direction look : looking) {
            if (look.m_122434_().m_122479_() && look.m_122434_() != connection.m_122434_()) {
                return Joint.between(connection, look);
            }
        }
        throw new IllegalStateException("Placement context has no perpendicular horizontal direction");
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(JOINT);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A full cube for every joint; only the other query varies by joint.
        return Shapes.m_83144_();
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return StageDecorGeometry.corner(state.m_61143_(JOINT));
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Joint joint = state.m_61143_(JOINT);
        // Rotation keeps the two directions perpendicular, so between always finds a joint.
        // UP_NORTH rotated clockwise by 90 degrees becomes UP_EAST.
        return state.m_61124_(JOINT, Joint.between(rotation.m_55954_(joint.first), rotation.m_55954_(joint.second)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Joint joint = state.m_61143_(JOINT);
        // Mirroring also preserves perpendicularity. Vertical directions are unchanged, so only
        // the horizontal half of the joint can flip.
        return state.m_61124_(JOINT, Joint.between(mirror.m_54848_(joint.first), mirror.m_54848_(joint.second)));
    }

    @Override public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
