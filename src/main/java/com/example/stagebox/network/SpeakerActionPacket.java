/*
 * Carries one speaker control action from the client, together with every field any action might
 * need. On the server it is applied only when the sender's open StageBoxSpeakerMenu is for the
 * same position and a StageBoxSpeakerBlockEntity is there. Each action then goes to the speaker's
 * connected-network method. Actions that change playback state also refresh open menus through
 * StageBoxDevicePackets.broadcastOpenMenus.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Every field is always sent, even those the chosen action ignores. For example, STOP still
 * carries both strings and all three ints.
 */
public record SpeakerActionPacket(
        BlockPos blockPos,
        Action action,
        String playlistName,
        String songPath,
        int volumePercent,
        int playbackTicks,
        int durationTicks
) {
    /**
     * encode and decode use the same string limits: 256 for the playlist name and 1024 for the
     * song path.
     */
    private static final int MAX_PLAYLIST_LENGTH = 256;
    private static final int MAX_SONG_PATH_LENGTH = 1024;

    public static void encode(SpeakerActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.blockPos);
        buffer.m_130068_(packet.action);
        buffer.m_130072_(packet.playlistName, MAX_PLAYLIST_LENGTH);
        buffer.m_130072_(packet.songPath, MAX_SONG_PATH_LENGTH);
        buffer.m_130130_(packet.volumePercent);
        buffer.m_130130_(packet.playbackTicks);
        buffer.m_130130_(packet.durationTicks);
    }

    public static SpeakerActionPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerActionPacket(
                buffer.m_130135_(),
                buffer.m_130066_(Action.class),
                buffer.m_130136_(MAX_PLAYLIST_LENGTH),
                buffer.m_130136_(MAX_SONG_PATH_LENGTH),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_()
        );
    }

    /**
     * The sender is read inside the queued task, and handleOnServer returns early when it is null.
     */
    public static void handle(SpeakerActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerActionPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (!(player.f_36096_ instanceof StageBoxSpeakerMenu speakerMenu)) {
            return;
        }

        // Matching the open menu's position ties each action to the speaker the player actually
        // has open, not just any position the packet names.
        if (!speakerMenu.getBlockPos().equals(packet.blockPos)) {
            return;
        }

        if (!(player.m_9236_().m_7702_(packet.blockPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        switch (packet.action) {
            case SELECT -> speaker.setSelectedSongForConnectedNetwork(packet.playlistName, packet.songPath);
            // PLAY passes durationTicks before playbackTicks, which is the reverse of their order
            // in the record.
            case PLAY -> speaker.playSelectionForConnectedNetwork(packet.playlistName, packet.songPath, packet.durationTicks, packet.playbackTicks, packet.volumePercent);
            case STOP -> speaker.stopPlaybackForConnectedNetwork();
            case PAUSE -> speaker.pausePlaybackForConnectedNetwork();
            case RESUME -> speaker.resumePlaybackForConnectedNetwork();
            case VOLUME -> speaker.setVolumePercentForConnectedNetwork(packet.volumePercent);
            case SEEK -> speaker.seekPlaybackForConnectedNetwork(packet.playbackTicks, packet.durationTicks);
        }

        // Only PLAY, STOP, PAUSE and RESUME trigger the broadcast. SELECT, VOLUME and SEEK change
        // the speaker without refreshing other open menus.
        if (packet.action == Action.PLAY || packet.action == Action.STOP || packet.action == Action.PAUSE || packet.action == Action.RESUME) {
            StageBoxDevicePackets.broadcastOpenMenus(player.m_284548_());
        }
    }

    public enum Action {
        SELECT,
        PLAY,
        STOP,
        VOLUME,
        SEEK,
        PAUSE,
        RESUME
    }
}
