/*
 * Applies a player's edited tracking-spotlight settings sent from a speaker menu, after the same
 * menu, block entity and wiring checks the spark fountain control packet makes. The selected
 * target is re-checked on the server when its UUID differs from the spotlight's current one. If it
 * passes, the stored name comes from the target's server-side profile. If it fails, the
 * spotlight's existing target is kept. Afterward the sender receives a fresh spotlight list and
 * open menus in the level are refreshed.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerTrackingSpotlightControlPacket(
        BlockPos speakerPos,
        BlockPos spotlightPos,
        TrackingSpotlightSettings settings
) {
    public static void encode(SpeakerTrackingSpotlightControlPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        buffer.m_130064_(packet.spotlightPos);
        TrackingSpotlightPacketCodec.writeSettings(buffer, packet.settings);
    }

    public static SpeakerTrackingSpotlightControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerTrackingSpotlightControlPacket(
                buffer.m_130135_(),
                buffer.m_130135_(),
                TrackingSpotlightPacketCodec.readSettings(buffer)
        );
    }

    public static void handle(SpeakerTrackingSpotlightControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerTrackingSpotlightControlPacket packet, ServerPlayer player) {
        if (player == null
                || !(player.f_36096_ instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.m_9236_().m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)
                || !(player.m_9236_().m_7702_(packet.spotlightPos) instanceof TrackingSpotlightBlockEntity spotlight)) {
            return;
        }

        // Only spotlights in the speaker's connected set may be changed, matched by position; any
        // other spotlight is ignored without a reply.
        boolean connected = StageBoxSpeakerWireNetwork.findConnectedTrackingSpotlights(speaker).stream()
                .anyMatch(connectedSpotlight -> connectedSpotlight.m_58899_().equals(packet.spotlightPos));
        if (!connected) {
            return;
        }

        TrackingSpotlightSettings requested = packet.settings;
        UUID requestedTarget = requested.selectedTargetUuid();
        // Starts from the UUID and name in the packet; both may be replaced below.
        String authoritativeName = requested.selectedTargetName();

        // A newly chosen target must be a living, non-spectating player in the same level; otherwise keep the current one.
        if (requestedTarget != null && !requestedTarget.equals(spotlight.getSettings().selectedTargetUuid())) {
            // Looks the UUID up among the server's players; a null result fails the check that
            // follows.
            ServerPlayer target = player.m_20194_().m_6846_().m_11259_(requestedTarget);
            if (target == null
                    || target.m_284548_() != player.m_284548_()
                    || !target.m_6084_()
                    || target.m_5833_()) {
                // Falls back to the spotlight's stored target and name, so a rejected choice
                // leaves the target unchanged while the rest of the requested settings still
                // apply.
                requestedTarget = spotlight.getSettings().selectedTargetUuid();
                authoritativeName = spotlight.getSettings().selectedTargetName();
            } else {
                // The name comes from the target's own m_36316_().getName(), replacing whatever
                // name the client sent.
                authoritativeName = target.m_36316_().getName();
            }
        }

        // withSelectedTarget puts the checked UUID and name into the requested settings. When the
        // requested UUID was null or equal to the current target, the check is skipped, and the
        // packet's own name is what gets passed on.
        TrackingSpotlightSettings validated = requested.withSelectedTarget(requestedTarget, authoritativeName);
        spotlight.applySettings(validated, packet.speakerPos, speaker.isActive());
        // The reply is built from the spotlight after applySettings, so the sender sees the
        // server's result, including a target choice that was rejected.
        SpeakerTrackingSpotlightListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
        StageBoxDevicePackets.broadcastOpenMenus(player.m_284548_());
    }
}
