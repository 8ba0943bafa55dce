/*
 * Defines a full-model light block backed by a PixelLightBlockEntity. When the block type at a
 * position changes, it tells PixelLightNetworkManager that the topology changed. On removal it
 * also reports the position to StageBoxDeviceData as a PIXEL_LIGHT. isPixelLight lets callers test
 * a state against the registered block.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.pixel.PixelLightNetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PixelLightBlock extends Block implements EntityBlock {
    public PixelLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PixelLightBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        // Always a single item of this block, whatever the state or position.
        return new ItemStack(this);
    }

    @Override
    public void m_6807_(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState oldState,
            boolean isMoving
    ) {
        // Super runs first. The topology mark follows only for a real block-type change, and it
        // has no level-side check.
        super.m_6807_(state, level, pos, oldState, isMoving);
        if (!state.m_60713_(oldState.m_60734_())) {
            PixelLightNetworkManager.markTopologyChanged(level, pos);
        }
    }

    @Override
    public void m_6810_(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean isMoving
    ) {
        // Only a change to another block type counts, so updates that change only the state leave
        // the network and device data untouched; both notices run before super.
        if (!state.m_60713_(newState.m_60734_())) {
            PixelLightNetworkManager.markTopologyChanged(level, pos);
            StageBoxDeviceData.onBlockRemoved(level, StageBoxDeviceId.Kind.PIXEL_LIGHT, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    public static boolean isPixelLight(BlockState state) {
        // Compares against the block registered as StageBox.PIXEL_LIGHT, not against this class,
        // so any other PixelLightBlock instance would not match.
        return state.m_60713_(StageBox.PIXEL_LIGHT.get());
    }
}
