/*
 * Lets a player with a speaker menu open ask for the spark fountains wired to that speaker. handle
 * queues handleOnServer on the server thread, which checks the sender's menu and the block entity
 * at the position before calling sendCurrentList. SpeakerSparkFountainControlPacket also calls
 * sendCurrentList after applying settings, so both paths send the same snapshot format to the
 * player.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.SparkFountainBlockEntity;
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

public record SpeakerSparkFountainListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerSparkFountainListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
    }

    public static SpeakerSparkFountainListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSparkFountainListRequestPacket(buffer.m_130135_());
    }

    public static void handle(SpeakerSparkFountainListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerSparkFountainListRequestPacket packet, ServerPlayer player) {
        // The position in the packet must equal the open menu's position; a request naming any
        // other speaker is ignored without a reply.
        if (player == null
                || !(player.f_36096_ instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        // The request is also dropped silently if the block at speakerPos is no longer a speaker.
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
        // Each snapshot pairs a fountain's position with its current getSettings value, in
        // findConnectedSparkFountains order; the list packet drops any entries beyond its 256 cap.
        List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> fountains = new ArrayList<>();
        for (SparkFountainBlockEntity fountain : StageBoxSpeakerWireNetwork.findConnectedSparkFountains(speaker)) {
            fountains.add(new SpeakerSparkFountainListPacket.SparkFountainSnapshot(
                    fountain.m_58899_(),
                    fountain.getSettings()
            ));
        }

        // Delivered only to the player who asked.
        StageBoxNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SpeakerSparkFountainListPacket(speakerPos, fountains)
        );
    }
}
