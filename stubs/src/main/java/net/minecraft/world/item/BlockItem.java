// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /**
     * Places the block where the context says, in the state the block chooses, if the spot can be
     * replaced and the block can stand there; then tells the block who placed it.
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) {
            return InteractionResult.FAIL;
        }
        BlockState state = this.block.m_5573_(context);
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (state == null || !state.m_60710_(level, pos) || !level.m_7731_(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(this.block)) {
            this.block.m_6402_(level, pos, placed, context.m_43723_(), context.m_43722_());
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
