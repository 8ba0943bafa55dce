/*
 * Tells the server that a song finished playing on a speaker at the client, so the speaker can act
 * on it. The packet carries the speaker position, the song path capped at MAX_SONG_PATH_LENGTH on
 * both sides, and a playback revision. handleOnServer checks that the position passes m_46805_,
 * that the path normalizes to something non-empty, that a speaker is there and that the sender is
 * in range. It then passes the path and the revision to handleNaturalPlaybackEnd.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxMusicLibrary;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerPlaybackEndedPacket(BlockPos blockPos, String songPath, int playbackRevision) {
    private static final int MAX_SONG_PATH_LENGTH = 1024;

    public static void encode(SpeakerPlaybackEndedPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.blockPos);
        buffer.m_130072_(packet.songPath, MAX_SONG_PATH_LENGTH);
        buffer.m_130130_(packet.playbackRevision);
    }

    public static SpeakerPlaybackEndedPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerPlaybackEndedPacket(
            buffer.m_130135_(),
            buffer.m_130136_(MAX_SONG_PATH_LENGTH),
            buffer.m_130242_()
        );
    }

    public static void handle(SpeakerPlaybackEndedPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerPlaybackEndedPacket packet, ServerPlayer player) {
        // The m_46805_ check comes before m_7702_, so a position that fails it is rejected before
        // its block entity is looked up.
        if (player == null || !player.m_9236_().m_46805_(packet.blockPos)) {
            return;
        }

        String songPath = StageBoxMusicLibrary.normalizeSongPath(packet.songPath);
        // A path that normalizes to an empty string is dropped.
        if (songPath.isEmpty()) {
            return;
        }
        if (!(player.m_9236_().m_7702_(packet.blockPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        // The m_20238_ result is compared with maxDistance squared, 144 × 144 = 20736: a value of
        // 20000 passes, and 21000 ends the handler.
        double maxDistance = 144.0;
        if (player.m_20238_(Vec3.m_82512_(packet.blockPos)) > maxDistance * maxDistance) {
            return;
        }

        // The normalized path is passed, not the raw packet string, together with the revision
        // unchanged.
        speaker.handleNaturalPlaybackEnd(songPath, packet.playbackRevision);
    }
}
