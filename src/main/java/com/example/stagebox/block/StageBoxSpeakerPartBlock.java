/*
 * Ties the speaker's second cell to its main block, which each handler finds one step
 * counter-clockwise of the part's FACING and acts on only when isMainOf confirms a speaker with
 * the same facing there. Using the part runs the main block's use handler, and pick-block gives
 * the speaker item. Losing the part destroys the main block, and the main block's own removal
 * clears the part.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The second cell of a speaker, with the same FACING as its main block. It has no item and no
 * block entity: using or breaking it goes to the main block.
 */
public class StageBoxSpeakerPartBlock extends HorizontalDirectionalBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public StageBoxSpeakerPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to NORTH; the main block's placement sets FACING to its own facing when it puts
        // the part down.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // The main block's handler gets the main position, so it opens the speaker's screen as if
        // the main cell had been used.
        BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(pos, state.m_61143_(FACING));
        BlockState mainState = level.m_8055_(mainPos);
        if (isMainOf(state, mainState)) {
            return mainState.m_60734_().m_6227_(mainState, level, mainPos, player, hand, hit);
        }
        // A part with no matching speaker beside it does nothing.
        return InteractionResult.PASS;
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(StageBox.STAGEBOX_SPEAKER_ITEM.get());
    }

    /** The part drops nothing; the speaker's drop comes from breaking the main block. */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        return List.of();
    }

    /** A player breaking the part breaks the speaker, which drops unless the player is creative. */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before the part is removed and destroys the main block first, so the later m_6810_
        // call finds no speaker there and the speaker is not dropped twice.
        removeMain(level, pos, state, !player.m_7500_());
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only when the block itself changes, not on a mere state update; removals that do not go
        // through a player destroy the speaker with drop set to true.
        if (!state.m_60713_(newState.m_60734_())) {
            removeMain(level, pos, state, true);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    private static void removeMain(Level level, BlockPos partPos, BlockState partState, boolean drop) {
        // The client makes no change here; block changes are made on the server.
        if (level.f_46443_) {
            return;
        }
        BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(partPos, partState.m_61143_(FACING));
        if (isMainOf(partState, level.m_8055_(mainPos))) {
            level.m_46961_(mainPos, drop);
        }
    }

    private static boolean isMainOf(BlockState partState, BlockState mainState) {
        // Facing must match too, so a speaker whose part lies elsewhere is left alone even if it
        // stands in this cell.
        return mainState.m_60713_(StageBox.STAGEBOX_SPEAKER.get())
                && mainState.m_61143_(StageBoxSpeakerBlock.FACING) == partState.m_61143_(FACING);
    }
}
