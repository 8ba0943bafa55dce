/*
 * Answers a player's request for the tracking spotlights wired to the speaker whose menu they have
 * open, together with the players in their level who can be picked as targets. handleOnServer runs
 * on the server thread and validates the sender's menu and the speaker block entity.
 * sendCurrentList then gathers spotlight snapshots and a filtered, name-sorted player list. It
 * sends both to that player alone in a single SpeakerTrackingSpotlightListPacket.
 * SpeakerTrackingSpotlightControlPacket also calls sendCurrentList after it applies settings.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SpeakerTrackingSpotlightListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerTrackingSpotlightListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
    }

    public static SpeakerTrackingSpotlightListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerTrackingSpotlightListRequestPacket(buffer.m_130135_());
    }

    public static void handle(SpeakerTrackingSpotlightListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The menu and level checks run inside the queued task on the server's main thread, not in
        // the network handler itself.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerTrackingSpotlightListRequestPacket packet, ServerPlayer player) {
        // Only the speaker the sender currently has open may be queried.
        if (player == null
                || !(player.f_36096_ instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        // Nothing is sent if the speaker block entity is gone.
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
        // Each snapshot carries the stored settings plus the spotlight's resolved target UUID and
        // name, tracked separately; the UUID may be null, which the list packet encodes as
        // optional.
        List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> spotlights = new ArrayList<>();
        for (TrackingSpotlightBlockEntity spotlight : StageBoxSpeakerWireNetwork.findConnectedTrackingSpotlights(speaker)) {
            spotlights.add(new SpeakerTrackingSpotlightListPacket.SpotlightSnapshot(
                    spotlight.m_58899_(),
                    spotlight.getSettings(),
                    spotlight.getResolvedTargetUuid(),
                    spotlight.getResolvedTargetName()
            ));
        }

        List<SpeakerTrackingSpotlightListPacket.PlayerChoice> players = new ArrayList<>();
        // Candidates come only from the players of the sender's m_284548_(). They must pass the
        // same m_6084_ and m_5833_ tests the control packet applies to a newly chosen target, so
        // any listed name passes that check at the time it is listed.
        for (ServerPlayer online : player.m_284548_().m_6907_()) {
            if (online.m_6084_() && !online.m_5833_()) {
                players.add(new SpeakerTrackingSpotlightListPacket.PlayerChoice(
                        online.m_20148_(),
                        online.m_36316_().getName()
                ));
            }
        }
        // Sorts by name ignoring case, so alex, Bob and carl stay in that order. The list packet
        // keeps only the first 128 players after this sort.
        players.sort(Comparator.comparing(
                SpeakerTrackingSpotlightListPacket.PlayerChoice::name,
                String.CASE_INSENSITIVE_ORDER
        ));

        // Delivered only to the player who asked.
        StageBoxNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SpeakerTrackingSpotlightListPacket(speakerPos, spotlights, players)
        );
    }
}
