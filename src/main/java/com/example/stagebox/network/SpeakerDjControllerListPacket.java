/*
 * Sends the client a speaker position and a list of DJ controller snapshots, each with a position
 * and connected/playing flags. handle queues StageBoxClientPacketHandler.handleDjControllerList.
 * The constructors pass every position through m_7949_, and both encode and decode cap the list at
 * MAX_CONTROLLERS.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerDjControllerListPacket(BlockPos speakerPos, List<DjControllerSnapshot> controllers) {
    private static final int MAX_CONTROLLERS = 256;

    /**
     * Positions go through m_7949_ and the list is copied into an unmodifiable one, so the packet
     * does not depend on objects the caller may later change.
     */
    public SpeakerDjControllerListPacket {
        speakerPos = speakerPos.m_7949_();
        controllers = List.copyOf(controllers);
    }

    public static void encode(SpeakerDjControllerListPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        // The capped count is what gets written, so with 300 controllers only the first 256 are
        // sent and decode stays aligned.
        int count = Math.min(packet.controllers.size(), MAX_CONTROLLERS);
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            DjControllerSnapshot snapshot = packet.controllers.get(i);
            buffer.m_130064_(snapshot.pos());
            buffer.writeBoolean(snapshot.connected());
            buffer.writeBoolean(snapshot.playing());
        }
    }

    public static SpeakerDjControllerListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.m_130135_();
        // The same cap on read bounds the list allocated from a count taken off the wire.
        int count = Math.min(buffer.m_130242_(), MAX_CONTROLLERS);
        List<DjControllerSnapshot> controllers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each snapshot is read as position, connected, playing, matching encode's write order
            // through left-to-right argument evaluation.
            controllers.add(new DjControllerSnapshot(buffer.m_130135_(), buffer.readBoolean(), buffer.readBoolean()));
        }
        return new SpeakerDjControllerListPacket(speakerPos, controllers);
    }

    public static void handle(SpeakerDjControllerListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleDjControllerList(packet));
        context.setPacketHandled(true);
    }

    public record DjControllerSnapshot(BlockPos pos, boolean connected, boolean playing) {
        public DjControllerSnapshot {
            pos = pos.m_7949_();
        }
    }
}
