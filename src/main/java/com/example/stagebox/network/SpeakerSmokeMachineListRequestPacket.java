/*
 * Handles a player's request for the smoke machines wired to the speaker whose menu that player
 * has open. The handler runs on the server thread and checks that the sender's open menu is a
 * StageBoxSpeakerMenu at the requested position. It also checks that a StageBoxSpeakerBlockEntity
 * stands there, then replies with a SpeakerSmokeMachineListPacket. sendCurrentList is
 * package-visible, so the list can also be built and sent from outside this request path.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SpeakerSmokeMachineListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerSmokeMachineListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
    }

    public static SpeakerSmokeMachineListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSmokeMachineListRequestPacket(buffer.m_130135_());
    }

    public static void handle(SpeakerSmokeMachineListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Defers the menu and level checks to the server's main thread through enqueueWork; the
        // packet is marked handled at once, before that work runs.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerSmokeMachineListRequestPacket packet, ServerPlayer player) {
        // Rejects the request unless the sender exists and its f_36096_ menu is a speaker menu for
        // exactly this position, so a player can list devices only for the speaker they opened.
        if (player == null
                || !(player.f_36096_ instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        // The block at that position may no longer be a speaker once the menu is open; in that
        // case nothing is sent.
        if (!(player.m_9236_().m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speaker);
    }

    static void sendCurrentList(
            ServerPlayer player,
            BlockPos speakerPos,
            StageBoxSpeakerBlockEntity speaker
    ) {
        // Builds one snapshot per connected machine, in the order findConnectedSmokeMachines
        // returns them; with no machines, an empty list is still sent as a reply.
        List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> machines = new ArrayList<>();
        for (SmokeMachineBlockEntity machine : StageBoxSpeakerWireNetwork.findConnectedSmokeMachines(speaker)) {
            machines.add(new SpeakerSmokeMachineListPacket.SmokeMachineSnapshot(
                    machine.m_58899_(),
                    machine.getSettings()
            ));
        }

        // PacketDistributor.PLAYER delivers the list to the requesting player only.
        StageBoxNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SpeakerSmokeMachineListPacket(speakerPos, machines)
        );
    }
}
