// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** What a player does to blocks, on the server: using them, placing against them and breaking them. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * A right click on a block with what is in that hand, on either side: Forge's event first (a
     * cancelled event gives its result), then the block's own use unless the player sneaks holding
     * something, then placing a held block item.
     */
    public static InteractionResult useItemOn(Player player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        if (!player.m_6144_() || stack.m_41619_()) {
            InteractionResult result = level.m_8055_(pos).m_60664_(level, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        if (stack.m_41720_() instanceof BlockItem blockItem) {
            return blockItem.m_40576_(new BlockPlaceContext(player, hand, stack, hit));
        }
        return InteractionResult.PASS;
    }

    /** Breaks a block as this player: the block is told first, then removed; drops unless creative. */
    public boolean m_9280_(BlockPos pos) {
        Level level = this.player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        state.m_60734_().m_5707_(level, pos, state, this.player);
        if (!level.m_7471_(pos, false)) {
            return false;
        }
        if (!this.player.m_7500_()) {
            level.drops.addAll(state.m_60734_().m_49635_(state, new LootParams.Builder()));
        }
        return true;
    }
}
