/*
 * Sends a pixel-light group's root position, member positions and settings to the client. handle
 * queues the packet for StageBoxClientPacketHandler.handlePixelLightGroupState. Both encode and
 * decode cap the position list at MAX_POSITIONS.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.pixel.PixelLightSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PixelLightGroupStatePacket(BlockPos rootPos, List<BlockPos> positions, PixelLightSettings settings) {
    private static final int MAX_POSITIONS = 32768;

    /**
     * Copying makes the stored list unmodifiable, so later changes to the caller's list do not
     * alter a packet that has already been built.
     */
    public PixelLightGroupStatePacket {
        positions = List.copyOf(positions);
    }

    public static void encode(PixelLightGroupStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.rootPos);
        // The count written is the capped one, so it always matches the positions that follow.
        // With 40000 positions, the first 32768 are sent and the rest are dropped.
        int count = Math.min(packet.positions.size(), MAX_POSITIONS);
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buffer.m_130064_(packet.positions.get(i));
        }
        buffer.writeBoolean(packet.settings.active());
        buffer.writeBoolean(packet.settings.syncWithSpeaker());
        buffer.m_130130_(packet.settings.mode());
        buffer.m_130130_(packet.settings.mainColorRgb());
        buffer.m_130130_(packet.settings.secondaryColorRgb());
        buffer.m_130130_(packet.settings.speedPercent());
        buffer.m_130130_(packet.settings.brightnessPercent());
        buffer.writeBoolean(packet.settings.reverse());
        buffer.m_130130_(packet.settings.tailLength());
    }

    public static PixelLightGroupStatePacket decode(FriendlyByteBuf buffer) {
        BlockPos rootPos = buffer.m_130135_();
        // The same cap on read bounds the size of the list allocated from a count taken off the
        // wire.
        int count = Math.min(buffer.m_130242_(), MAX_POSITIONS);
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(buffer.m_130135_());
        }
        // Arguments are evaluated left to right, so the fields are read in encode's order: active,
        // syncWithSpeaker, mode, main colour, secondary colour, speed, brightness, reverse, tail
        // length.
        PixelLightSettings settings = new PixelLightSettings(
                buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_());
        return new PixelLightGroupStatePacket(rootPos, positions, settings);
    }

    /**
     * The client handler runs through enqueueWork rather than on the thread that decoded the
     * packet.
     */
    public static void handle(PixelLightGroupStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> StageBoxClientPacketHandler.handlePixelLightGroupState(packet));
        context.setPacketHandled(true);
    }
}
