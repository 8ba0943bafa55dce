/*
 * An invisible block with an empty shape for both shape queries, whose only job is to carry a
 * FloodlightLightBlockEntity at its position; m_7397_ returns ItemStack.f_41583_ instead of an
 * item for this block.
 */
package com.example.stagebox.block;

import com.example.stagebox.block.entity.FloodlightLightBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FloodlightLightBlock extends Block implements EntityBlock {
	public FloodlightLightBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public RenderShape m_7514_(final BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	public VoxelShape m_5940_(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		return Shapes.m_83040_();
	}

	@Override
	public VoxelShape m_5939_(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		return Shapes.m_83040_();
	}

	@Override
	public ItemStack m_7397_(final BlockGetter level, final BlockPos pos, final BlockState state) {
		return ItemStack.f_41583_;
	}

	@Override
	public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
		// A new entity is created for each position and state passed in, so no entity instance is
		// shared between blocks.
		return new FloodlightLightBlockEntity(pos, state);
	}
}
