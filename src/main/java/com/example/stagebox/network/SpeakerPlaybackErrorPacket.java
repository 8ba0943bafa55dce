package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * A client's report that a speaker's song could not be played (its file could not be opened or
 * decoded). Registered without a direction: only the server acts on it, by logging it.
 */
public record SpeakerPlaybackErrorPacket(BlockPos blockPos, String songPath) {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The same limit as SpeakerPlaybackEndedPacket's.
     */
    private static final int MAX_SONG_PATH_LENGTH = 1024;

    public static void encode(SpeakerPlaybackErrorPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.blockPos);
        buffer.m_130072_(packet.songPath, MAX_SONG_PATH_LENGTH);
    }

    public static SpeakerPlaybackErrorPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerPlaybackErrorPacket(buffer.m_130135_(), buffer.m_130136_(MAX_SONG_PATH_LENGTH));
    }

    public static void handle(SpeakerPlaybackErrorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // On the client the sender is null, and there is nothing to do.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    /**
     * Checked as SpeakerPlaybackEndedPacket checks its report: a loaded speaker and a song path
     * that normalizes to something.
     */
    private static void handleOnServer(SpeakerPlaybackErrorPacket packet, ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46805_(packet.blockPos)) {
            return;
        }
        String songPath = StageBoxMusicLibrary.normalizeSongPath(packet.songPath);
        if (songPath.isEmpty() || !(player.m_9236_().m_7702_(packet.blockPos) instanceof StageBoxSpeakerBlockEntity)) {
            return;
        }
        LOGGER.warn("{} could not play {} on the speaker at {}", player.m_36316_().getName(), songPath, packet.blockPos);
    }
}
