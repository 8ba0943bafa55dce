/*
 * Carries the full set of LED screen settings from a client's open screen menu to the server. The
 * server applies them only after the sender, the open menu and the block entity all pass their
 * checks. encode and decode must keep the same field order, and both pass MAX_TEXT_LENGTH for the
 * text.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.menu.StageLedScreenMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StageLedScreenSettingsPacket(
        BlockPos blockPos,
        String text,
        int colorRgb,
        int mode,
        int speedPercent,
        int brightnessPercent,
        int textScalePercent,
        boolean screenOn
) {
    public static void encode(StageLedScreenSettingsPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.blockPos);
        // The text goes through sanitizeText before it is written; decode applies no such call,
        // only the same length limit.
        buffer.m_130072_(StageLedScreenBlockEntity.sanitizeText(packet.text), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        buffer.m_130130_(packet.colorRgb);
        buffer.m_130130_(packet.mode);
        buffer.m_130130_(packet.speedPercent);
        buffer.m_130130_(packet.brightnessPercent);
        buffer.m_130130_(packet.textScalePercent);
        buffer.writeBoolean(packet.screenOn);
    }

    public static StageLedScreenSettingsPacket decode(FriendlyByteBuf buffer) {
        return new StageLedScreenSettingsPacket(
                buffer.m_130135_(),
                buffer.m_130136_(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean()
        );
    }

    /**
     * Runs on the network thread. The work is queued to the main thread and the handled flag is
     * set without waiting for it.
     */
    public static void handle(StageLedScreenSettingsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    /**
     * Each guard returns quietly, with no reply to the client.
     */
    private static void handleOnServer(StageLedScreenSettingsPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        // The open menu must be a StageLedScreenMenu for exactly this position, so a packet naming
        // another screen is ignored.
        if (!(player.f_36096_ instanceof StageLedScreenMenu menu) || !menu.getBlockPos().equals(packet.blockPos)) {
            return;
        }
        // The menu's m_6875_ must also accept the player before anything changes.
        if (!menu.m_6875_(player)) {
            return;
        }

        if (!(player.m_9236_().m_7702_(packet.blockPos) instanceof StageLedScreenBlockEntity screenBlockEntity)) {
            return;
        }

        // The decoded values are forwarded as they are, with no range checks here.
        StageLedScreenBlockEntity.applySettingsForGroup(
                screenBlockEntity,
                packet.text,
                packet.colorRgb,
                packet.mode,
                packet.speedPercent,
                packet.brightnessPercent,
                packet.textScalePercent,
                packet.screenOn
        );
        // Reached only after the settings were applied, so a rejected packet triggers no
        // broadcast.
        StageBoxDevicePackets.broadcastOpenMenus(player.m_284548_());
    }
}
