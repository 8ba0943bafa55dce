/*
 * Places a horizontal spotlight that faces the player and starts with ACTIVE false, backed by
 * TrackingSpotlightBlockEntity, whose ticking is split into a server function and a client
 * function. Placing or removing the block, as opposed to changing its state, marks the wire
 * network at its position as changed on the server. Removal also reports the spotlight's position
 * to StageBoxDeviceData before the block entity is discarded.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The tracking spotlight: a horizontal fixture whose block entity picks a target and turns toward
 * it. The body and beam are drawn by its block entity renderer. ACTIVE lights the block.
 */
public class TrackingSpotlightBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    public TrackingSpotlightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New states start facing NORTH and switched off.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TrackingSpotlightBlockEntity(pos, state);
    }

    /** The server picks and follows the target; the client turns the fixture smoothly. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is only for this block's own entity type; returning null leaves any other
        // type unticked.
        if (type != StageBox.TRACKING_SPOTLIGHT_BLOCK_ENTITY.get()) {
            return null;
        }
        // Chosen once per level side: client levels get clientTick and server levels serverTick,
        // each handed the cast block entity.
        if (level.f_46443_) {
            return (tickLevel, tickPos, tickState, blockEntity) ->
                    TrackingSpotlightBlockEntity.clientTick(tickLevel, tickPos, tickState, (TrackingSpotlightBlockEntity) blockEntity);
        }
        return (tickLevel, tickPos, tickState, blockEntity) ->
                TrackingSpotlightBlockEntity.serverTick(tickLevel, tickPos, tickState, (TrackingSpotlightBlockEntity) blockEntity);
    }

    /** Faces the player and starts switched off. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The opposite of the player's look direction: a player looking north places a spotlight
        // facing south, toward them.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // No block model is drawn, whatever FACING or ACTIVE is.
        return RenderShape.INVISIBLE;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Only on the server, and only when a different block stood here before, so toggling
        // ACTIVE or turning FACING never marks the network.
        if (!level.f_46443_ && !state.m_60713_(oldState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Both notices come before super, which discards the block entity; a state change within
        // the same block skips them.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
            StageBoxDeviceData.onBlockRemoved(level, StageBoxDeviceId.Kind.SPOTLIGHT, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
