/*
 * Applies a client's smoke machine settings to one machine wired to the speaker whose menu the
 * sender has open. Settings are written and read through SmokeMachinePacketCodec, so this packet
 * and the machine list packet share one settings format. After the menu and speaker checks,
 * handleOnServer applies the settings only when the target is a SmokeMachineBlockEntity found
 * among the speaker's connected machines. It then resends the machine list to the sender and calls
 * broadcastOpenMenus.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerSmokeMachineControlPacket(BlockPos speakerPos, BlockPos machinePos, SmokeMachineSettings settings) {
    public static void encode(SpeakerSmokeMachineControlPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        buffer.m_130064_(packet.machinePos);
        SmokeMachinePacketCodec.writeSettings(buffer, packet.settings);
    }

    public static SpeakerSmokeMachineControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSmokeMachineControlPacket(
            buffer.m_130135_(),
            buffer.m_130135_(),
            SmokeMachinePacketCodec.readSettings(buffer)
        );
    }

    public static void handle(SpeakerSmokeMachineControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerSmokeMachineControlPacket packet, ServerPlayer player) {
        // A null sender, an f_36096_ that is not a StageBoxSpeakerMenu, or a menu at another
        // position each end the request silently.
        if (player == null || !(player.f_36096_ instanceof StageBoxSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        if (!(player.m_9236_().m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        // Both conditions must hold: the block entity at machinePos must be a smoke machine, and
        // one of the machines from findConnectedSmokeMachines must report the same m_58899_
        // position. A machine not wired to this speaker is left unchanged, and no list is sent.
        if (player.m_9236_().m_7702_(packet.machinePos) instanceof SmokeMachineBlockEntity machine
            && StageBoxSpeakerWireNetwork.findConnectedSmokeMachines(speaker).stream().anyMatch(connected -> connected.m_58899_().equals(packet.machinePos))) {
            // The speaker's isActive state goes in with the settings and speaker position, and the
            // list refresh and broadcast run only after a change is applied.
            machine.applySettings(packet.settings, packet.speakerPos, speaker.isActive());
            SpeakerSmokeMachineListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
            StageBoxDevicePackets.broadcastOpenMenus(player.m_284548_());
        }
    }
}
