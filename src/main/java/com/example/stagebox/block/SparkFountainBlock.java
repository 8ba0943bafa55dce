/*
 * Defines a horizontally facing block with an ACTIVE flag, whose shape is a stack of nine boxes
 * listed for north and rotated in quarter turns for east, south and west. The constructor's
 * default state and each placement start with ACTIVE false, and each position gets a
 * SparkFountainBlockEntity. Its ticker exists only when level.f_46443_ is set and forwards each
 * tick to SparkFountainBlockEntity.clientTick. On the other side, placement marks the speaker wire
 * network changed, while removal both marks it and reports the SPARK kind and position to
 * StageBoxDeviceData.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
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

public final class SparkFountainBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * FACING is the parent's f_54117_ property itself, so rotation and mirroring in this class act
     * on the parent's property.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * ACTIVE is declared together with FACING in m_7926_, so both exist on every state of this
     * block.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    /**
     * Nine boxes form the north-facing shape; the three other facings are computed from this list,
     * so it is the single place to edit the geometry.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.m_83124_(
            Block.m_49796_(2.0D, 1.0D, 2.0D, 14.0D, 7.5D, 14.0D),
            Block.m_49796_(4.0D, 7.5D, 4.0D, 12.0D, 9.0D, 12.0D),
            Block.m_49796_(5.0D, 9.0D, 5.0D, 11.0D, 10.5D, 11.0D),
            Block.m_49796_(6.0D, 10.5D, 6.0D, 10.0D, 11.5D, 10.0D),
            Block.m_49796_(5.8D, 3.0D, 14.0D, 10.2D, 6.0D, 16.0D),
            Block.m_49796_(1.5D, 0.0D, 2.0D, 4.0D, 1.0D, 4.5D),
            Block.m_49796_(12.0D, 0.0D, 2.0D, 14.5D, 1.0D, 4.5D),
            Block.m_49796_(1.5D, 0.0D, 11.5D, 4.0D, 1.0D, 14.0D),
            Block.m_49796_(12.0D, 0.0D, 11.5D, 14.5D, 1.0D, 14.0D)
    );
    /**
     * These three must stay in this order because static fields initialise top to bottom; a
     * rotation reading a field declared below it would get null.
     */
    private static final VoxelShape EAST_SHAPE = rotateClockwise(NORTH_SHAPE);
    private static final VoxelShape SOUTH_SHAPE = rotateClockwise(EAST_SHAPE);
    private static final VoxelShape WEST_SHAPE = rotateClockwise(SOUTH_SHAPE);

    public SparkFountainBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Every property declared in m_7926_ needs a default here: facing north, not active.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(final BlockPos worldPosition, final BlockState blockState) {
        return new SparkFountainBlockEntity(worldPosition, blockState);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            final Level level,
            final BlockState state,
            final BlockEntityType<T> blockEntityType
    ) {
        // Returning null unless both checks pass keeps the cast in the lambda below to this
        // block's own entity type, and means there is no ticker at all when f_46443_ is unset.
        if (!level.f_46443_ || blockEntityType != StageBox.SPARK_FOUNTAIN_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) ->
                SparkFountainBlockEntity.clientTick(
                        tickLevel,
                        tickPos,
                        tickState,
                        (SparkFountainBlockEntity) blockEntity
                );
    }

    @Nullable
    @Override
    public BlockState m_5573_(final BlockPlaceContext context) {
        // Placement always clears ACTIVE, whatever the context.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(final BlockState state, final Rotation rotation) {
        // Rotation changes only FACING; ACTIVE is carried over.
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
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context
    ) {
        // Directions other than EAST, SOUTH and WEST fall back to the north shape.
        return switch (state.m_61143_(FACING)) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public VoxelShape m_5939_(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context
    ) {
        // Delegating to m_5940_ keeps both shapes identical, so a change to the switch above
        // applies to both.
        return m_5940_(state, level, pos, context);
    }

    @Override
    public VoxelShape m_7952_(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos
    ) {
        // This shape ignores facing and is the same Shapes.m_83040_ value that rotateClockwise
        // uses as its starting union.
        return Shapes.m_83040_();
    }

    @Override
    public void m_6807_(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState oldState,
            final boolean isMoving
    ) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // Runs only when level.f_46443_ is unset and state.m_60713_ fails for the old state's
        // m_60734_ result.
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
            final boolean isMoving
    ) {
        // Cleanup happens before the super call here, whereas placement calls super first; the
        // guard matches m_6807_.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
            StageBoxDeviceData.onBlockRemoved(level, StageBoxDeviceId.Kind.SPARK, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    private static VoxelShape rotateClockwise(final VoxelShape source) {
        // The single-slot array is how the lambda below replaces the accumulated shape, as a
        // captured local must be effectively final.
        final VoxelShape[] result = new VoxelShape[] { Shapes.m_83040_() };
        // Every box is mapped from (x, z) to (1 - z, x) with y unchanged, turning north to east;
        // for example, the front nozzle box at x 0.3625 to 0.6375 and z 0.875 to 1.0 becomes x 0
        // to 0.125 and z 0.3625 to 0.6375.
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) ->
                result[0] = Shapes.m_83110_(result[0], Shapes.m_83048_(
                        1.0D - maxZ, minY, minX,
                        1.0D - minZ, maxY, maxX
                ))
        );
        // m_83296_ is called once on the whole union after every box has been added.
        return result[0].m_83296_();
    }
}
