/*
 * Block entity for the floodlight light block that, once loaded in a server level, queues its
 * position with StageFloodlightLighting; on clients, or before a level is set, loading does
 * nothing beyond the base behaviour.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.floodlight.StageFloodlightLighting;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class FloodlightLightBlockEntity extends BlockEntity {
    public FloodlightLightBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.FLOODLIGHT_LIGHT_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            StageFloodlightLighting.queue(serverLevel, this.f_58858_);
        }
    }
}
