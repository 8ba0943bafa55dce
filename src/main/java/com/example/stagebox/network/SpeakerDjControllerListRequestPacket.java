/*
 * Handles a client request for the DJ controllers wired to a speaker. The server answers only when
 * the sender has a StageBoxSpeakerMenu open for the requested position and a
 * StageBoxSpeakerBlockEntity is there. It turns each controller from
 * StageBoxSpeakerWireNetwork.findConnectedDjControllers into a snapshot of its position and its
 * connected and playing state. The list goes back to the requester alone as a
 * SpeakerDjControllerListPacket.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.DjControllerBlockEntity;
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

public record SpeakerDjControllerListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerDjControllerListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
    }

    public static SpeakerDjControllerListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerDjControllerListRequestPacket(buffer.m_130135_());
    }

    public static void handle(SpeakerDjControllerListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerDjControllerListRequestPacket packet, ServerPlayer player) {
        // A request that fails any check gets no reply at all, not an empty list.
        if (player == null || !(player.f_36096_ instanceof StageBoxSpeakerMenu speakerMenu)
                || !speakerMenu.getBlockPos().equals(packet.speakerPos)
                || !(player.m_9236_().m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        List<SpeakerDjControllerListPacket.DjControllerSnapshot> controllers = new ArrayList<>();
        // Snapshots are built in the order findConnectedDjControllers returns them. That order
        // decides which ones survive if the reply is cut to 256 on encode.
        for (DjControllerBlockEntity controller : StageBoxSpeakerWireNetwork.findConnectedDjControllers(speaker)) {
            controllers.add(new SpeakerDjControllerListPacket.DjControllerSnapshot(
                    controller.m_58899_(), controller.isNetworkConnected(), controller.isNetworkPlaying()));
        }
        // The reply echoes the requested position and targets only the requesting player through
        // PacketDistributor.PLAYER.
        StageBoxNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SpeakerDjControllerListPacket(packet.speakerPos, controllers));
    }
}
