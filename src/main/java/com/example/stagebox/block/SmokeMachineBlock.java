/*
 * Defines a horizontally facing block with an ACTIVE flag, whose shape is listed once for north
 * and turned a quarter step at a time to get the other three facings. The constructor's default
 * state and the placement state both start with ACTIVE false, and each position gets a
 * SmokeMachineBlockEntity. Only when level.f_46443_ is set is a ticker handed out, and it forwards
 * to SmokeMachineBlockEntity.clientTick. On the other side, placement notifies
 * StageBoxSpeakerWireNetwork; removal notifies it too and passes the SMOKE kind and position to
 * StageBoxDeviceData.onBlockRemoved.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SmokeMachineBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * FACING is the parent class's own direction property rather than a new one, so f_54117_ and
     * FACING always read the same value.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * ACTIVE is registered next to FACING in m_7926_, so every state of this block carries both
     * properties.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    /**
     * Ten boxes make up the north-facing shape; the other facings are derived from it, so a model
     * change only needs editing here.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.m_83124_(
            Block.m_49796_(1.5D, 2.0D, 2.5D, 14.5D, 12.25D, 14.5D),
            Block.m_49796_(4.0D, 4.0D, 0.0D, 12.0D, 9.5D, 3.4D),
            Block.m_49796_(3.0D, 12.25D, 7.0D, 4.2D, 14.3D, 9.0D),
            Block.m_49796_(11.8D, 12.25D, 7.0D, 13.0D, 14.3D, 9.0D),
            Block.m_49796_(3.0D, 13.8D, 7.0D, 13.0D, 15.0D, 9.0D),
            Block.m_49796_(6.0D, 6.0D, 14.5D, 10.0D, 10.0D, 16.0D),
            Block.m_49796_(2.0D, 0.8D, 3.0D, 4.5D, 2.0D, 5.5D),
            Block.m_49796_(11.5D, 0.8D, 3.0D, 14.0D, 2.0D, 5.5D),
            Block.m_49796_(2.0D, 0.8D, 11.5D, 4.5D, 2.0D, 14.0D),
            Block.m_49796_(11.5D, 0.8D, 11.5D, 14.0D, 2.0D, 14.0D)
    );
    /**
     * Each facing is built from the one before, and static fields initialise top to bottom, so
     * this order is required: moving SOUTH above EAST would pass null into rotateClockwise.
     */
    private static final VoxelShape EAST_SHAPE = rotateClockwise(NORTH_SHAPE);
    private static final VoxelShape SOUTH_SHAPE = rotateClockwise(EAST_SHAPE);
    private static final VoxelShape WEST_SHAPE = rotateClockwise(SOUTH_SHAPE);

    public SmokeMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state has to give a value for every property declared in m_7926_, here NORTH
        // and not active.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SmokeMachineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            final Level level, final BlockState state, final BlockEntityType<T> type
    ) {
        // Both checks guard the cast below: a ticker comes back only on the f_46443_ side and only
        // for this block's own entity type, so the lambda never receives another kind of block
        // entity.
        if (level.f_46443_ && type == StageBox.SMOKE_MACHINE_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) ->
                    SmokeMachineBlockEntity.clientTick(
                            tickLevel, tickPos, tickState, (SmokeMachineBlockEntity) blockEntity
                    );
        }

        return null;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A freshly placed machine always starts inactive, whatever the context.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(final BlockState state, final Rotation rotation) {
        // Only FACING is turned; ACTIVE keeps its value.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(final BlockState state, final Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public RenderShape m_7514_(final BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(
            final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context
    ) {
        // The two shape methods use the same facing lookup, so what the player bumps into matches
        // what is outlined; changing one without the other makes them disagree.
        return shapeForFacing(state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_5939_(
            final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context
    ) {
        return shapeForFacing(state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_7952_(
            final BlockState state, final BlockGetter level, final BlockPos pos
    ) {
        // This shape ignores facing and returns the same Shapes.m_83040_ value that
        // rotateClockwise starts its union from.
        return Shapes.m_83040_();
    }

    @Override
    public void m_6807_(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState oldState,
            final boolean movedByPiston
    ) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // The work is skipped when level.f_46443_ is set, and when state.m_60713_ holds for the
        // old state's m_60734_ result.
        if (!level.f_46443_ && !state.m_60713_(oldState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void m_6810_(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState newState,
            final boolean movedByPiston
    ) {
        // The cleanup runs ahead of the super call under the same guard as m_6807_, unlike
        // placement, which calls super first.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
            StageBoxDeviceData.onBlockRemoved(level, StageBoxDeviceId.Kind.SMOKE, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    private static VoxelShape shapeForFacing(final Direction direction) {
        // Any direction other than EAST, SOUTH or WEST falls through to the north shape.
        return switch (direction) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    private static VoxelShape rotateClockwise(final VoxelShape source) {
        // A one-element array lets the lambda replace the running union, since a captured local
        // variable must be effectively final.
        final VoxelShape[] result = new VoxelShape[] { Shapes.m_83040_() };
        // Each box is remapped from (x, z) to (1 - z, x) with y unchanged, a quarter turn that
        // carries the north side (low z) to the east side (high x); for example, a box spanning x
        // 0.25 to 0.75 and z 0 to 0.2 becomes x 0.8 to 1.0 and z 0.25 to 0.75.
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) ->
                result[0] = Shapes.m_83110_(result[0], Shapes.m_83048_(
                        1.0D - maxZ, minY, minX,
                        1.0D - minZ, maxY, maxX
                ))
        );
        // m_83296_ is applied once to the finished union rather than to each box as it is added.
        return result[0].m_83296_();
    }
}
