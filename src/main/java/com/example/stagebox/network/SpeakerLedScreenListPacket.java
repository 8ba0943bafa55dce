/*
 * Carries a snapshot of a speaker's LED walls from server to client. Construction copies the list,
 * so the packet never changes after it is built. encode writes the speaker position, a capped
 * count and then nine fields per wall. decode reads those fields back in exactly that order.
 * handle passes the rebuilt packet to the client packet handler on the game thread.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.client.StageBoxClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client list of the LED walls wired to a speaker, one snapshot per group root, in the
 * order SpeakerLedScreenListRequestPacket builds them; the reply to that request.
 */
public record SpeakerLedScreenListPacket(BlockPos speakerPos, List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens) {
    /**
     * Shared by both sides, so the reader never reads or allocates more walls than any writer
     * would send.
     */
    private static final int MAX_SCREENS = 256;

    public SpeakerLedScreenListPacket {
        speakerPos = speakerPos.m_7949_();
        // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not
        // reach the packet; a null list or a null snapshot throws here.
        ledScreens = List.copyOf(ledScreens);
    }

    public static void encode(SpeakerLedScreenListPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        // Only the first 256 walls are sent; decode caps its count at the same 256.
        int count = Math.min(packet.ledScreens.size(), MAX_SCREENS);
        // The count goes first because decode needs it to know how many nine-field groups follow.
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            LedScreenSnapshot screen = packet.ledScreens.get(i);
            buffer.m_130064_(screen.rootPos());
            buffer.m_130072_(screen.text(), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
            buffer.writeInt(screen.colorRgb());
            buffer.m_130130_(screen.mode());
            buffer.m_130130_(screen.speedPercent());
            buffer.m_130130_(screen.brightnessPercent());
            buffer.m_130130_(screen.textScalePercent());
            buffer.writeBoolean(screen.screenOn());
            buffer.writeBoolean(screen.syncWithSpeaker());
        }
    }

    public static SpeakerLedScreenListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.m_130135_();
        // A count above 256 from the wire becomes 256 before the list is sized. For example, a
        // count of 1000 allocates and reads only 256 snapshots.
        int count = Math.min(buffer.m_130242_(), MAX_SCREENS);
        List<LedScreenSnapshot> ledScreens = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, in the order encode writes them.
            ledScreens.add(new LedScreenSnapshot(
                    buffer.m_130135_(),
                    buffer.m_130136_(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
                    buffer.readInt(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }
        // Passing through the compact constructor copies the list once more, and the result is
        // unmodifiable.
        return new SpeakerLedScreenListPacket(speakerPos, ledScreens);
    }

    public static void handle(SpeakerLedScreenListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued so the handler runs on the client's main thread, not the network
        // thread that decoded the packet.
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleLedScreenList(packet));
        context.setPacketHandled(true);
    }

    /**
     * The settings of one wall as sent. mode and the three percentages are plain ints with no
     * range check in this packet.
     */
    public record LedScreenSnapshot(BlockPos rootPos, String text, int colorRgb, int mode, int speedPercent,
                                    int brightnessPercent, int textScalePercent, boolean screenOn, boolean syncWithSpeaker) {
        public LedScreenSnapshot {
            rootPos = rootPos.m_7949_();
        }
    }
}
