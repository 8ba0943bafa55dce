package com.example.stagebox.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

/**
 * A straight truss segment, a full block. Like the other stage decor it never counts as passable
 * for pathing.
 */
public final class StageTrussBlock extends Block {
    public StageTrussBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
