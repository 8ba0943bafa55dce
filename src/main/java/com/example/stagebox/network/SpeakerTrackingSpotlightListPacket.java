/*
 * Server-to-client snapshot for a speaker's tracking-spotlight screen. It lists each wired
 * spotlight with its settings and resolved target, plus the players that can be picked as targets.
 * encode and decode both cap spotlights at 256 and players at 128, and they handle fields in one
 * fixed order, so the two methods must change together. Names pass through sanitizeTargetName in
 * the nested records' constructors and are length-bounded by MAX_TARGET_NAME_LENGTH on the wire.
 * On the client, the decoded packet is passed to StageBoxClientPacketHandler on the main thread.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerTrackingSpotlightListPacket(
        BlockPos speakerPos,
        List<SpotlightSnapshot> spotlights,
        List<PlayerChoice> players
) {
    /**
     * Both caps apply on each end; a longer list is cut off, not rejected.
     */
    private static final int MAX_SPOTLIGHTS = 256;
    private static final int MAX_PLAYERS = 128;

    public SpeakerTrackingSpotlightListPacket {
        // Both lists become unmodifiable copies, and a null element throws here.
        spotlights = List.copyOf(spotlights);
        players = List.copyOf(players);
    }

    public static void encode(SpeakerTrackingSpotlightListPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);

        // Each spotlight entry holds, in order, the position, the settings, an optional resolved
        // UUID and the resolved name; decode reads them in that sequence.
        int spotlightCount = Math.min(packet.spotlights.size(), MAX_SPOTLIGHTS);
        buffer.m_130130_(spotlightCount);
        for (int i = 0; i < spotlightCount; i++) {
            SpotlightSnapshot spotlight = packet.spotlights.get(i);
            buffer.m_130064_(spotlight.pos());
            TrackingSpotlightPacketCodec.writeSettings(buffer, spotlight.settings());
            // The resolved target UUID may be null, so it goes through the nullable-UUID helper
            // instead of m_130077_, which is used for player UUIDs.
            TrackingSpotlightPacketCodec.writeNullableUuid(buffer, spotlight.resolvedTargetUuid());
            // Uses the same MAX_TARGET_NAME_LENGTH limit that decode passes to m_130136_.
            buffer.m_130072_(spotlight.resolvedTargetName(), TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH);
        }

        // Player choices follow all spotlights. For example, 2 spotlights and 3 players encode as
        // count 2, two spotlight entries, count 3, then three UUID and name pairs.
        int playerCount = Math.min(packet.players.size(), MAX_PLAYERS);
        buffer.m_130130_(playerCount);
        for (int i = 0; i < playerCount; i++) {
            PlayerChoice player = packet.players.get(i);
            buffer.m_130077_(player.uuid());
            buffer.m_130072_(player.name(), TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH);
        }
    }

    public static SpeakerTrackingSpotlightListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.m_130135_();
        // Clamping the read count keeps both the allocation and the loop at 256 spotlights or
        // fewer.
        int spotlightCount = Math.min(buffer.m_130242_(), MAX_SPOTLIGHTS);
        List<SpotlightSnapshot> spotlights = new ArrayList<>(spotlightCount);
        for (int i = 0; i < spotlightCount; i++) {
            spotlights.add(new SpotlightSnapshot(
                    buffer.m_130135_(),
                    TrackingSpotlightPacketCodec.readSettings(buffer),
                    TrackingSpotlightPacketCodec.readNullableUuid(buffer),
                    buffer.m_130136_(TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH)
            ));
        }

        // Applies the same bound to the player list, at 128.
        int playerCount = Math.min(buffer.m_130242_(), MAX_PLAYERS);
        List<PlayerChoice> players = new ArrayList<>(playerCount);
        for (int i = 0; i < playerCount; i++) {
            players.add(new PlayerChoice(
                    buffer.m_130259_(),
                    buffer.m_130136_(TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH)
            ));
        }
        return new SpeakerTrackingSpotlightListPacket(speakerPos, spotlights, players);
    }

    public static void handle(SpeakerTrackingSpotlightListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleTrackingSpotlightList(packet));
        context.setPacketHandled(true);
    }

    public record SpotlightSnapshot(
            BlockPos pos,
            TrackingSpotlightSettings settings,
            UUID resolvedTargetUuid,
            String resolvedTargetName
    ) {
        public SpotlightSnapshot {
            pos = pos.m_7949_();
            // Runs whenever a snapshot is built: on the server before encoding, and again on the
            // client during decode.
            resolvedTargetName = TrackingSpotlightSettings.sanitizeTargetName(resolvedTargetName);
        }
    }

    public record PlayerChoice(UUID uuid, String name) {
        public PlayerChoice {
            // Sanitizes names for player choices the same way, on both sides of the connection.
            name = TrackingSpotlightSettings.sanitizeTargetName(name);
        }
    }
}
