/*
 * Sends the client a snapshot of each pixel light group connected to one speaker: its root, its
 * block count and its settings. The group count is written first and capped at MAX_GROUPS in both
 * encode and decode, and each group follows in a fixed field order. handle passes the decoded
 * packet to StageBoxClientPacketHandler.handlePixelLightList as queued work.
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

public record SpeakerPixelLightListPacket(BlockPos speakerPos, List<SpeakerPixelLightListPacket.PixelLightSnapshot> groups) {
    /**
     * Both sides use this cap. With 200 groups, encode writes a count of 128 and sends only the
     * first 128.
     */
    private static final int MAX_GROUPS = 128;

    public SpeakerPixelLightListPacket {
        // The compact constructor copies groups into an unmodifiable list, so later changes to the
        // caller's list do not reach the packet; List.copyOf also rejects null elements.
        groups = List.copyOf(groups);
    }

    public static void encode(SpeakerPixelLightListPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        int count = Math.min(packet.groups.size(), MAX_GROUPS);
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            PixelLightSnapshot group = packet.groups.get(i);
            buffer.m_130064_(group.rootPos());
            buffer.m_130130_(group.blockCount());
            buffer.writeBoolean(group.settings().active());
            buffer.writeBoolean(group.settings().syncWithSpeaker());
            buffer.m_130130_(group.settings().mode());
            buffer.m_130130_(group.settings().mainColorRgb());
            buffer.m_130130_(group.settings().secondaryColorRgb());
            buffer.m_130130_(group.settings().speedPercent());
            buffer.m_130130_(group.settings().brightnessPercent());
            buffer.writeBoolean(group.settings().reverse());
            buffer.m_130130_(group.settings().tailLength());
        }
    }

    public static SpeakerPixelLightListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.m_130135_();
        // Clamping the received count keeps a large value from sizing the list or running the loop
        // past MAX_GROUPS; a count of 500 reads 128 groups.
        int count = Math.min(buffer.m_130242_(), MAX_GROUPS);
        List<PixelLightSnapshot> groups = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos rootPos = buffer.m_130135_();
            // A received block count of 0 or less becomes 1, and the PixelLightSnapshot
            // constructor applies the same floor.
            int blockCount = Math.max(1, buffer.m_130242_());
            PixelLightSettings settings = new PixelLightSettings(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.m_130242_()
            );
            groups.add(new PixelLightSnapshot(rootPos, blockCount, settings));
        }
        return new SpeakerPixelLightListPacket(speakerPos, groups);
    }

    public static void handle(SpeakerPixelLightListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> StageBoxClientPacketHandler.handlePixelLightList(packet));
        context.setPacketHandled(true);
    }

    public record PixelLightSnapshot(BlockPos rootPos, int blockCount, PixelLightSettings settings) {
        public PixelLightSnapshot {
            // rootPos is replaced by its m_7949_ result, and blockCount is never below 1, however
            // the snapshot is built.
            rootPos = rootPos.m_7949_();
            blockCount = Math.max(1, blockCount);
        }
    }
}
