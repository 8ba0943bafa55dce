/*
 * Carries a position and a set of group ids to link a group switch to. decode rejects a count
 * outside 0..256 or any repeated id by throwing. The handler acts only when the player's open menu
 * is a GroupSwitchMenu for that same position that passes m_6875_, and m_46805_ holds there. The
 * block entity at the position must also be a GroupSwitchBlockEntity. It then calls link, which
 * decides whether to call m_6915_ on the player or show the link_failed message.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.GroupSwitchBlockEntity;
import com.example.stagebox.menu.GroupSwitchMenu;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public record GroupSwitchLinkPacket(BlockPos pos, Set<UUID> groupIds) {
    public static GroupSwitchLinkPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int count = buf.m_130242_();
        // The count is checked before any id is read, so a bad value fails at once.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid linked group count");
        }
        Set<UUID> ids = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            // A repeated id throws instead of being merged, so a count of 3 with one repeat fails
            // rather than yielding two ids.
            if (!ids.add(buf.m_130259_())) {
                throw new IllegalArgumentException("Duplicate linked group");
            }
        }
        // Set.copyOf returns an unmodifiable set with unspecified iteration order, so the
        // insertion order kept by LinkedHashSet does not carry through to encode.
        return new GroupSwitchLinkPacket(pos, Set.copyOf(ids));
    }

    public static void encode(GroupSwitchLinkPacket packet, FriendlyByteBuf buf) {
        buf.m_130064_(packet.pos());
        buf.m_130130_(packet.groupIds().size());
        for (UUID id : packet.groupIds()) {
            buf.m_130077_(id);
        }
    }

    public static void handle(GroupSwitchLinkPacket packet, ServerPlayer player) {
        if (player.f_36096_ instanceof GroupSwitchMenu menu
                && menu.m_6875_(player)
                && menu.pos().equals(packet.pos())
                && player.m_284548_().m_46805_(packet.pos())
                && player.m_284548_().m_7702_(packet.pos()) instanceof GroupSwitchBlockEntity groupSwitch) {
            if (groupSwitch.link(packet.groupIds())) {
                player.m_6915_();
            } else {
                player.m_5661_(Component.m_237115_("gui.stagebox.group_switch.link_failed"), true);
            }
        }
    }
}
