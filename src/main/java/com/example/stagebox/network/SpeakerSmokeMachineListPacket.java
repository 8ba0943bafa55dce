/*
 * Sends the client the settings of each smoke machine connected to one speaker. The entry count is
 * written first and capped at MAX_MACHINES in both encode and decode. Each entry is a position
 * followed by settings in SmokeMachinePacketCodec's format. handle passes the decoded packet to
 * StageBoxClientPacketHandler.handleSmokeMachineList as queued work.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.smoke.SmokeMachineSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerSmokeMachineListPacket(BlockPos speakerPos, List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> machines) {
    /**
     * With 300 machines, encode writes a count of 256 and sends only the first 256.
     */
    private static final int MAX_MACHINES = 256;

    public SpeakerSmokeMachineListPacket {
        // speakerPos and each snapshot's pos are replaced by their m_7949_ results. machines is
        // copied into an unmodifiable list that does not follow later changes to the caller's
        // list.
        speakerPos = speakerPos.m_7949_();
        machines = List.copyOf(machines);
    }

    public static void encode(SpeakerSmokeMachineListPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        int count = Math.min(packet.machines.size(), MAX_MACHINES);
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            SmokeMachineSnapshot machine = packet.machines.get(i);
            buffer.m_130064_(machine.pos());
            SmokeMachinePacketCodec.writeSettings(buffer, machine.settings());
        }
    }

    public static SpeakerSmokeMachineListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.m_130135_();
        // A received count above 256 is cut to 256 before it sizes the list or drives the loop.
        int count = Math.min(buffer.m_130242_(), MAX_MACHINES);
        List<SmokeMachineSnapshot> machines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            machines.add(new SmokeMachineSnapshot(
                buffer.m_130135_(),
                SmokeMachinePacketCodec.readSettings(buffer)
            ));
        }
        return new SpeakerSmokeMachineListPacket(speakerPos, machines);
    }

    public static void handle(SpeakerSmokeMachineListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleSmokeMachineList(packet));
        context.setPacketHandled(true);
    }

    public record SmokeMachineSnapshot(BlockPos pos, SmokeMachineSettings settings) {
        public SmokeMachineSnapshot {
            pos = pos.m_7949_();
        }
    }
}
