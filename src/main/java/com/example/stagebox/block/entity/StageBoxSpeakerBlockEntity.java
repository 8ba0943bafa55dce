/*
 * Keeps the playback state of a wired speaker block and drives the stage devices wired to it. Each
 * speaker stores its selected song, playing song, volume, position, play state and a playback
 * revision, and speakers joined by StageBoxSpeakerWireNetwork are kept on one shared state.
 * Network commands merge the speakers' states into a NetworkPlaybackState and push it to each
 * present speaker through applyNetworkPlaybackStateToNetwork. The speaker at the lowest position
 * (by y, then x, then z) acts as master: it supplies the audio network id, picks the next song and
 * refreshes the connected devices. serverTick derives the position from the game time at which
 * play started, advances the track at its end and sets the ACTIVE block state from whether a
 * player is within range. When the network's playing flags change, a device sync is queued per
 * level and applied one tick later by processPendingDevicePlaybackSyncs, and per-speaker topology
 * caches keyed by network revisions spare repeated network walks.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.light.StageBoxEmitterLighting;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxOggDurationCache;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Serves as both the speaker's state holder and the MenuProvider for its screen; most network-wide
 * methods return early when f_58857_ is null or its f_46443_ flag is set, and
 * setSelectedSongForConnectedNetwork and setVolumePercentForConnectedNetwork are the exceptions
 * that run without that check.
 */
public class StageBoxSpeakerBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Range in blocks that hasNearbyPlayers squares (128 * 128 = 16384) and compares with each
     * player's squared distance; with no player inside it, a playing speaker is auto-paused and
     * its block goes inactive.
     */
    public static final int SPEAKER_RANGE_BLOCKS = 128;
    /**
     * Slot count reported by dataAccess; the read switch uses indexes 0 to 26, so this must stay
     * one above the highest case.
     */
    public static final int DATA_SLOT_COUNT = 27;
    /**
     * Registry filled in onLoad and emptied in m_7651_ and clearLevelState. Weak keys let an
     * entity that is no longer referenced elsewhere drop out even if it was never removed, and the
     * synchronized wrapper still needs an explicit lock while iterating, which getLoadedSpeakers
     * and clearLevelState take.
     */
    private static final Set<StageBoxSpeakerBlockEntity> LOADED_SPEAKERS = Collections.synchronizedSet(
        Collections.newSetFromMap(new WeakHashMap<>())
    );
    /**
     * Position period for the periodic sync in serverTick: with 20, an update is sent whenever
     * playbackTicks is 0, 20, 40 and so on while the block is active.
     */
    private static final int SERVER_SYNC_INTERVAL_TICKS = 20;
    /**
     * Delay between scheduling and running the load resync, and also the minimum spacing
     * claimLoadResync requires per network; with 1, a second claim in the same game tick is
     * refused.
     */
    private static final int LOAD_RESYNC_DEBOUNCE_TICKS = 1;
    /**
     * Marks that no start time is recorded; the position is then taken from the stored
     * playbackTicks instead of from the game clock.
     */
    private static final long PLAY_START_UNSET = Long.MIN_VALUE;
    /**
     * Marks that no audio network id was assigned; getAudioNetworkId then falls back to this
     * speaker's own position key.
     */
    private static final long AUDIO_NETWORK_UNSET = Long.MIN_VALUE;
    /**
     * Per level, maps the master's position key to the game time of its last load resync, so that
     * after a chunk load only one speaker of a network replays the merged state in a given tick.
     */
    private static final Map<Level, Map<Long, Long>> LAST_LOAD_RESYNC_TICKS = Collections.synchronizedMap(
        new WeakHashMap<>()
    );
    /**
     * Per level, holds at most one pending device sync per audio network id; queuing again for the
     * same id replaces the older entry, so only the latest state reaches the devices.
     */
    private static final Map<Level, Map<Long, PendingDevicePlaybackSync>> PENDING_DEVICE_PLAYBACK_SYNCS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The selected song is what the menu shows; it becomes the playing song only through
     * playSelectedTrack or a network play. Paths are kept after normalizeSongPath, and blank
     * playlist names are rebuilt from the path with extractPlaylistName.
     */
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    /**
     * Kept in 0..100 by clampVolume on every write path; getVolumeScale turns it into 0.0..1.0.
     */
    private int volumePercent = 100;
    /**
     * While playing this is recomputed from playStartGameTime each tick, so it is the
     * authoritative position only when paused, stopped or when no start time is set.
     */
    private int playbackTicks;
    /**
     * Zero means the length is unknown: clampPlaybackTicks then only floors the position at zero,
     * and serverTick never ends the track by itself.
     */
    private int playingDurationTicks;
    /**
     * Raised on play, stop, playing seeks and track changes; speakers compare it to tell sessions
     * apart, isNewerPlaybackState ranks by it, and handleNaturalPlaybackEnd ignores reports
     * carrying a different value.
     */
    private int playbackRevision;
    /**
     * Game time at which position 0 would have been reached, so the position is currentGameTime
     * minus this value. Example: a play at game time 1000 with start 200 stores 800, and at game
     * time 1100 the position reads 300.
     */
    private long playStartGameTime = PLAY_START_UNSET;
    /**
     * Shared by all speakers of one wired network: the m_121878_ value of the master's position,
     * written by assignAudioNetworkIds and saved with the entity.
     */
    private long audioNetworkId = AUDIO_NETWORK_UNSET;
    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    /**
     * True while the state is PLAYING but the block is held inactive because no player is in
     * range; it is cleared whenever playback leaves PLAYING and in load when the state is not
     * PLAYING.
     */
    private boolean autoPaused;
    /**
     * Set in onLoad when the speaker loads active while the level has no players, so serverTick
     * does not auto-pause it before anyone joins; cleared once players appear or when
     * setActiveState deactivates the block.
     */
    private boolean preserveLoadedActiveUntilPlayer;
    /**
     * This flag and loadNetworkResyncGameTime arm one resync after load; Long.MAX_VALUE means none
     * was ever scheduled, which serverTick checks to schedule one itself.
     */
    private boolean queuedLoadNetworkResync;
    private long loadNetworkResyncGameTime = Long.MAX_VALUE;
    /**
     * Revisions at which the cached topology and membership were taken; onLoad resets them to
     * Long.MIN_VALUE so the first lookup after load rebuilds the caches.
     */
    private long cachedSpeakerNetworkRevision = Long.MIN_VALUE;
    private long cachedTopologyNetworkRevision = Long.MIN_VALUE;
    private long cachedRuntimeTopologyRevision = Long.MIN_VALUE;
    private long cachedMembershipNetworkRevision = Long.MIN_VALUE;
    private long cachedMembershipRuntimeRevision = Long.MIN_VALUE;
    /**
     * Last stage light snapshot served to dataAccess; getStageLightSnapshot rebuilds it only when
     * the global stage light state revision differs from cachedStageLightStateRevision.
     */
    private StageBoxSpeakerWireNetwork.StageLightNetworkSnapshot cachedStageLightSnapshot =
        StageBoxSpeakerWireNetwork.StageLightNetworkSnapshot.empty();
    private long cachedStageLightStateRevision = Long.MIN_VALUE;
    /**
     * Device positions found at the last refresh. refreshConnectedDevices compares new walks
     * against them to tell new devices from ones already connected, and getPlaybackNetworkContext
     * rebuilds its lists from them without walking the wires.
     */
    private Set<BlockPos> cachedConnectedSpeakerPositions = Set.of();
    private Set<BlockPos> cachedConnectedStageLightPositions = Set.of();
    private Set<BlockPos> cachedConnectedLedScreenRoots = Set.of();
    private Set<BlockPos> cachedConnectedPixelLightRoots = Set.of();
    private Set<BlockPos> cachedConnectedTrackingSpotlightPositions = Set.of();
    private Set<BlockPos> cachedConnectedFloodlightPositions = Set.of();
    private Set<BlockPos> cachedConnectedSmokeMachinePositions = Set.of();
    private Set<BlockPos> cachedConnectedSparkFountainPositions = Set.of();
    private Set<BlockPos> cachedConnectedDjControllerPositions = Set.of();
    /**
     * Last known laser and disco ball control states; they are kept when every light of that type
     * leaves the network, so lights attached later can copy them.
     */
    @Nullable
    private StageBoxSpeakerWireNetwork.StageLightControlState cachedLaserControlState;
    @Nullable
    private StageBoxSpeakerWireNetwork.StageLightControlState cachedDiscoBallControlState;
    /**
     * networkTopologyInitialized turns true in cacheConnectedTopology, and until then a refresh
     * counts as bootstrap and never reconciles playback; playbackMembershipInitialized gates the
     * cached path of getPlaybackNetworkContext.
     */
    private boolean networkTopologyInitialized;
    private boolean playbackMembershipInitialized;

    /**
     * Slot view handed to StageBoxSpeakerMenu; reads are computed live from this entity on each
     * call, and only slots 1 to 3 accept writes.
     */
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            // Booleans travel as 0 or 1, and stage light slots read the cached snapshot, so many
            // reads in one pass trigger at most one network walk per stage light revision.
            return switch (index) {
                case 0 -> isActive() ? 1 : 0;
                case 1 -> volumePercent;
                case 2 -> playbackTicks;
                case 3 -> playingDurationTicks;
                case 4 -> playbackState.isPlaying() ? 1 : 0;
                case 5 -> autoPaused ? 1 : 0;
                case 6 -> playbackRevision;
                // Slot 7 carries two bits from packStageLightAvailability: 1 when a laser is
                // connected, 2 when a disco ball is, 3 for both.
                case 7 -> packStageLightAvailability(getStageLightSnapshot());
                case 8 -> packStageLightFlags(getStageLightSnapshot().laserState());
                case 9 -> getStageLightSnapshot().laserState().speedPercent();
                // A color is split over two slots of 16 bits: slots 10 and 25 for lasers, 17 and
                // 26 for disco balls. Example: 0xFF8800 puts 0x8800 here and 0x00FF in slot 25.
                case 10 -> getStageLightSnapshot().laserState().colorRgb() & 0xFFFF;
                case 11 -> getStageLightSnapshot().laserState().effectMode();
                case 12 -> getStageLightSnapshot().laserState().brightnessPercent();
                case 13 -> getStageLightSnapshot().laserState().beamSizePercent();
                case 14 -> getStageLightSnapshot().laserCount();
                case 15 -> packStageLightFlags(getStageLightSnapshot().discoBallState());
                case 16 -> getStageLightSnapshot().discoBallState().speedPercent();
                case 17 -> getStageLightSnapshot().discoBallState().colorRgb() & 0xFFFF;
                case 18 -> getStageLightSnapshot().discoBallState().effectMode();
                case 19 -> getStageLightSnapshot().discoBallState().brightnessPercent();
                case 20 -> getStageLightSnapshot().discoBallState().beamSizePercent();
                case 21 -> getStageLightSnapshot().discoBallCount();
                case 22 -> getStageLightSnapshot().laserState().beamRangeBlocks();
                case 23 -> getStageLightSnapshot().discoBallState().beamRangeBlocks();
                // Depends on the declaration order of StageBoxPlaybackState, so reordering that
                // enum changes what this slot means.
                case 24 -> playbackState.ordinal();
                case 25 -> getStageLightSnapshot().laserState().colorRgb() >>> 16 & 0xFFFF;
                case 26 -> getStageLightSnapshot().discoBallState().colorRgb() >>> 16 & 0xFFFF;
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int index, int value) {
            // Writes clamp like the server setters, volume to 0..100 and times to at least 0, but
            // only set fields and never call syncState, so nothing is saved or sent from here.
            if (index == 1) {
                volumePercent = clampVolume(value);
            } else if (index == 2) {
                playbackTicks = Math.max(0, value);
            } else if (index == 3) {
                playingDurationTicks = Math.max(0, value);
            }
            // Other slots are read-only.
        }

        @Override
        public int m_6499_() {
            return DATA_SLOT_COUNT;
        }
    };

    public StageBoxSpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.STAGEBOX_SPEAKER_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_).m_82377_(1.5D, 1.0D, 1.5D);
    }

    /**
     * Registers the speaker and drops every cached topology and revision so the first serverTick
     * rebuilds them. When f_58857_ is set and f_46443_ is false it also marks the wire network
     * loaded and queues emitter lighting, then arms the network resync.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        LOADED_SPEAKERS.add(this);
        cachedSpeakerNetworkRevision = Long.MIN_VALUE;
        cachedTopologyNetworkRevision = Long.MIN_VALUE;
        cachedRuntimeTopologyRevision = Long.MIN_VALUE;
        cachedMembershipNetworkRevision = Long.MIN_VALUE;
        cachedMembershipRuntimeRevision = Long.MIN_VALUE;
        cachedStageLightStateRevision = Long.MIN_VALUE;
        cachedConnectedSpeakerPositions = Set.of();
        cachedConnectedStageLightPositions = Set.of();
        cachedConnectedLedScreenRoots = Set.of();
        cachedConnectedPixelLightRoots = Set.of();
        cachedConnectedTrackingSpotlightPositions = Set.of();
        cachedConnectedFloodlightPositions = Set.of();
        cachedConnectedSmokeMachinePositions = Set.of();
        cachedConnectedSparkFountainPositions = Set.of();
        cachedConnectedDjControllerPositions = Set.of();
        networkTopologyInitialized = false;
        playbackMembershipInitialized = false;
        // Taken before any player is known, so a speaker saved active keeps its ACTIVE state while
        // the player list from m_6907_ is empty; serverTick reads it through
        // preserveLoadedActiveBeforeFirstPlayer.
        preserveLoadedActiveUntilPlayer = f_58857_ != null
            && f_58857_.m_6907_().isEmpty()
            && isActive();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            StageBoxSpeakerWireNetwork.markNetworkLoaded(f_58857_, f_58858_);
            StageBoxEmitterLighting.queue(f_58857_, f_58858_);
        }
        scheduleLoadNetworkResync();
    }

    @Override
    public void m_7651_() {
        // Leaves the registry before the superclass handles removal, so getLoadedSpeakers stops
        // returning this speaker.
        LOADED_SPEAKERS.remove(this);
        super.m_7651_();
    }

    /**
     * Writes every persisted field; WantsPlayback duplicates playbackState.isPlaying(), and the
     * load method below uses it only when PlaybackState is absent or not recognised.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("SelectedPlaylist", selectedPlaylistName);
        tag.m_128359_("SelectedSongPath", selectedSongPath);
        tag.m_128359_("PlayingPlaylist", playingPlaylistName);
        tag.m_128359_("PlayingSongPath", playingSongPath);
        tag.m_128405_("VolumePercent", volumePercent);
        tag.m_128405_("PlaybackTicks", playbackTicks);
        tag.m_128405_("PlayingDurationTicks", playingDurationTicks);
        tag.m_128405_("PlaybackRevision", playbackRevision);
        tag.m_128356_("PlayStartGameTime", playStartGameTime);
        tag.m_128356_("AudioNetworkId", audioNetworkId);
        tag.m_128379_("WantsPlayback", playbackState.isPlaying());
        tag.m_128359_("PlaybackState", playbackState.name());
        tag.m_128379_("AutoPaused", autoPaused);
    }

    /**
     * Restores the fields and then forces a consistent combination of song, state, start time,
     * auto-pause and position, so a damaged or partial tag cannot leave a speaker playing nothing.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        selectedPlaylistName = tag.m_128461_("SelectedPlaylist");
        selectedSongPath = StageBoxMusicLibrary.normalizeSongPath(tag.m_128461_("SelectedSongPath"));
        playingPlaylistName = tag.m_128461_("PlayingPlaylist");
        playingSongPath = StageBoxMusicLibrary.normalizeSongPath(tag.m_128461_("PlayingSongPath"));
        // A missing volume key means 100, so a tag without it does not mute the speaker; a present
        // value is clamped to 0..100.
        volumePercent = tag.m_128441_("VolumePercent") ? clampVolume(tag.m_128451_("VolumePercent")) : 100;
        playbackTicks = Math.max(0, tag.m_128451_("PlaybackTicks"));
        playingDurationTicks = Math.max(0, tag.m_128451_("PlayingDurationTicks"));
        playbackRevision = tag.m_128441_("PlaybackRevision") ? Math.max(0, tag.m_128451_("PlaybackRevision")) : 0;
        playStartGameTime = tag.m_128441_("PlayStartGameTime")
            ? tag.m_128454_("PlayStartGameTime")
            : PLAY_START_UNSET;
        audioNetworkId = tag.m_128441_("AudioNetworkId")
            ? tag.m_128454_("AudioNetworkId")
            : AUDIO_NETWORK_UNSET;
        // Fallback state when PlaybackState is missing or byName does not match: WantsPlayback
        // true gives PLAYING, otherwise a song with a position above zero gives PAUSED, otherwise
        // STOPPED. Example: no flags, a song and PlaybackTicks 340 give PAUSED.
        boolean legacyWantsPlayback = tag.m_128441_("WantsPlayback") && tag.m_128471_("WantsPlayback");
        StageBoxPlaybackState legacyState = legacyWantsPlayback
            ? StageBoxPlaybackState.PLAYING
            : (!playingSongPath.isEmpty() && playbackTicks > 0
                ? StageBoxPlaybackState.PAUSED
                : StageBoxPlaybackState.STOPPED);
        playbackState = tag.m_128441_("PlaybackState")
            ? StageBoxPlaybackState.byName(tag.m_128461_("PlaybackState"), legacyState)
            : legacyState;
        autoPaused = tag.m_128441_("AutoPaused") && tag.m_128471_("AutoPaused");

        // Blank playlist names are rebuilt from the matching song path.
        if (selectedPlaylistName.isBlank()) {
            selectedPlaylistName = StageBoxMusicLibrary.extractPlaylistName(selectedSongPath);
        }
        if (playingPlaylistName.isBlank()) {
            playingPlaylistName = StageBoxMusicLibrary.extractPlaylistName(playingSongPath);
        }
        // No playing song always means STOPPED, which then also clears the start time and
        // auto-pause below and resets the position to 0.
        if (playingSongPath.isEmpty()) {
            playbackState = StageBoxPlaybackState.STOPPED;
        }
        // A saved start time is only meaningful while playing; paused speakers resume from
        // playbackTicks instead.
        if (!playbackState.isPlaying()) {
            playStartGameTime = PLAY_START_UNSET;
            autoPaused = false;
        }
        if (playbackState.isStopped()) {
            playbackTicks = 0;
        }
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("screen.stagebox.stagebox_speaker");
    }

    @Nullable
    public StageBoxSpeakerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new StageBoxSpeakerMenu(containerId, playerInventory, this, dataAccess);
    }

    /**
     * Same menu opened through a DJ controller, whose position is passed on to the menu.
     */
    public StageBoxSpeakerMenu createDjMenu(int containerId, Inventory playerInventory, BlockPos djControllerPos) {
        return new StageBoxSpeakerMenu(containerId, playerInventory, this, dataAccess, djControllerPos);
    }

    /**
     * Returns a new list, built under the registry lock, of registered speakers whose m_58904_ is
     * the given level and for which m_58901_ is false; callers can iterate it without the lock. A
     * null level matches only speakers whose m_58904_ is also null.
     */
    public static List<StageBoxSpeakerBlockEntity> getLoadedSpeakers(@Nullable Level level) {
        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        synchronized (LOADED_SPEAKERS) {
            for (StageBoxSpeakerBlockEntity speaker : LOADED_SPEAKERS) {
                if (speaker != null && !speaker.m_58901_() && speaker.m_58904_() == level) {
                    speakers.add(speaker);
                }
            }
        }
        return speakers;
    }

    public String getSelectedPlaylistName() {
        return selectedPlaylistName;
    }

    public String getSelectedSongPath() {
        return selectedSongPath;
    }

    public String getPlayingPlaylistName() {
        return playingPlaylistName;
    }

    public String getPlayingSongPath() {
        return playingSongPath;
    }

    public int getVolumePercent() {
        return volumePercent;
    }

    /**
     * Example: 75 percent gives 0.75.
     */
    public float getVolumeScale() {
        return volumePercent / 100F;
    }

    public int getPlaybackTicks() {
        return playbackTicks;
    }

    /**
     * While playing a song, computes the position from the start time at the current game time
     * instead of returning the field, which serverTick refreshes only once per tick; in any other
     * case returns the stored field.
     */
    public int getSynchronizedPlaybackTicks() {
        if (f_58857_ == null || !playbackState.isPlaying() || playingSongPath.isEmpty()) {
            return playbackTicks;
        }
        return getPlaybackTicksAt(f_58857_.m_46467_());
    }

    public long getPlayStartGameTime() {
        return playStartGameTime;
    }

    public boolean hasPlayStartGameTime() {
        return playStartGameTime != PLAY_START_UNSET;
    }

    public boolean hasAudioNetworkId() {
        return audioNetworkId != AUDIO_NETWORK_UNSET;
    }

    /**
     * A lone speaker with no assigned id still has a stable key: its own position through
     * m_121878_, which is also what the master of a network hands out.
     */
    public long getAudioNetworkId() {
        return hasAudioNetworkId() ? audioNetworkId : f_58858_.m_121878_();
    }

    public int getPlayingDurationTicks() {
        return playingDurationTicks;
    }

    public int getPlaybackRevision() {
        return playbackRevision;
    }

    public boolean wantsPlayback() {
        return playbackState.isPlaying();
    }

    public StageBoxPlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isAutoPaused() {
        return autoPaused;
    }

    /**
     * A block state without the ACTIVE property counts as inactive instead of failing.
     */
    public boolean isActive() {
        return m_58900_().m_61138_(StageBoxSpeakerBlock.ACTIVE) && m_58900_().m_61143_(StageBoxSpeakerBlock.ACTIVE);
    }

    /**
     * A non-empty path decides the playlist name by itself; playlistName is used, trimmed, only
     * when the path normalises to empty, and null becomes an empty name. Only this speaker changes
     * and syncs.
     */
    public void setSelectedSong(String playlistName, String songPath) {
        String normalizedSongPath = StageBoxMusicLibrary.normalizeSongPath(songPath);
        selectedSongPath = normalizedSongPath;
        if (!normalizedSongPath.isEmpty()) {
            selectedPlaylistName = StageBoxMusicLibrary.extractPlaylistName(normalizedSongPath);
        } else {
            selectedPlaylistName = playlistName == null ? "" : playlistName.trim();
        }
        syncState();
    }

    /**
     * Plays on this speaker alone; network peers are not touched.
     */
    public void playSelection(String playlistName, String songPath, int durationTicks, int startTicks) {
        setSelectedSong(playlistName, songPath);
        playSelectedTrack(durationTicks, startTicks);
    }

    /**
     * Starts the selected song on this speaker only. With nothing selected it clears the playing
     * song and stops instead, still raising the revision so the old session is recognised as
     * finished.
     */
    public void playSelectedTrack(int durationTicks, int startTicks) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        if (selectedSongPath.isEmpty()) {
            playingSongPath = "";
            playingPlaylistName = "";
            playbackState = StageBoxPlaybackState.STOPPED;
            autoPaused = false;
            playStartGameTime = PLAY_START_UNSET;
            playbackRevision++;
            setActiveState(false);
            syncState();
            return;
        }
        playingSongPath = selectedSongPath;
        // A selected playlist name wins over one derived from the path.
        playingPlaylistName = selectedPlaylistName.isBlank()
            ? StageBoxMusicLibrary.extractPlaylistName(playingSongPath)
            : selectedPlaylistName;
        playingDurationTicks = Math.max(0, durationTicks);
        // The requested start is clamped into the track: with duration 1200 a start of 1500
        // becomes 1199, and a negative start becomes 0.
        playbackTicks = clampPlaybackTicks(startTicks, playingDurationTicks);
        // The start is the current game time moved back by the requested start ticks.
        playStartGameTime = f_58857_.m_46467_() - playbackTicks;
        playbackState = StageBoxPlaybackState.PLAYING;
        // Play begins auto-paused when no player is in range, and the block goes ACTIVE only when
        // someone is near.
        autoPaused = !hasNearbyPlayers();
        playbackRevision++;
        setActiveState(!autoPaused);
        syncState();
    }

    /**
     * Stops this speaker only, without touching peers or queuing a device sync; the revision bump
     * marks the old session finished.
     */
    public void stopPlayback() {
        playbackState = StageBoxPlaybackState.STOPPED;
        autoPaused = false;
        playbackTicks = 0;
        playStartGameTime = PLAY_START_UNSET;
        playbackRevision++;
        setActiveState(false);
        syncState();
    }

    /**
     * Keeps the play state: a playing track is re-anchored at the new position with a new
     * revision, a paused track only stores the position with no start time, and a stopped track
     * stays at 0. Without a playing song nothing happens.
     */
    public void seekPlayback(int playbackTicks, int durationTicks) {
        if (f_58857_ == null || f_58857_.f_46443_ || playingSongPath.isEmpty()) {
            return;
        }

        StageBoxPlaybackState stateBeforeSeek = playbackState;
        playingDurationTicks = Math.max(0, durationTicks);
        // this.playbackTicks is the field; the plain name is the requested position passed in.
        this.playbackTicks = stateBeforeSeek.isStopped()
            ? 0
            : clampPlaybackTicks(playbackTicks, playingDurationTicks);
        if (stateBeforeSeek.isPlaying()) {
            playStartGameTime = f_58857_.m_46467_() - this.playbackTicks;
            autoPaused = !hasNearbyPlayers();
            playbackRevision++;
            setActiveState(!autoPaused);
        } else {
            playStartGameTime = PLAY_START_UNSET;
            autoPaused = false;
            setActiveState(false);
        }
        syncState();
    }

    /**
     * Syncs only when the clamped value differs, so repeated requests at the same value send
     * nothing.
     */
    public void setVolumePercent(int volumePercent) {
        int clampedVolume = clampVolume(volumePercent);
        if (this.volumePercent != clampedVolume) {
            this.volumePercent = clampedVolume;
            syncState();
        }
    }

    /**
     * Assigns the master's audio id to the peers first, then updates each speaker's selection;
     * each setSelectedSong call syncs its speaker separately, and the playing song is left alone.
     */
    public void setSelectedSongForConnectedNetwork(String playlistName, String songPath) {
        List<StageBoxSpeakerBlockEntity> speakers = getPlaybackNetworkContext().speakers();
        assignAudioNetworkIds(speakers, StageBoxSpeakerWireNetwork.getNetworkRevision(), false);
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            speaker.setSelectedSong(playlistName, songPath);
        }
    }

    /**
     * Builds one shared state from the request and pushes it to every present speaker in the
     * network. A duration known to StageBoxOggDurationCache replaces the durationTicks passed in,
     * and an empty song path produces a STOPPED state with an unset start time and position 0.
     */
    public void playSelectionForConnectedNetwork(String playlistName, String songPath, int durationTicks, int startTicks, int volumePercent) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        int clampedVolume = clampVolume(volumePercent);
        int clampedDuration = resolveDurationTicks(songPath, durationTicks);
        String normalizedSongPath = StageBoxMusicLibrary.normalizeSongPath(songPath);
        String selectedPlaylist = normalizedSongPath.isEmpty()
            ? (playlistName == null ? "" : playlistName.trim())
            : StageBoxMusicLibrary.extractPlaylistName(normalizedSongPath);
        // One above the highest revision in the network, so every speaker adopts this state as the
        // newest.
        int nextRevision = nextNetworkPlaybackRevision(speakers);
        long currentGameTime = f_58857_.m_46467_();
        int startPlaybackTicks = normalizedSongPath.isEmpty() ? 0 : clampPlaybackTicks(startTicks, clampedDuration);
        NetworkPlaybackState networkState = new NetworkPlaybackState(
            selectedPlaylist,
            normalizedSongPath,
            normalizedSongPath.isEmpty() ? "" : selectedPlaylist,
            normalizedSongPath,
            normalizedSongPath.isEmpty() ? StageBoxPlaybackState.STOPPED : StageBoxPlaybackState.PLAYING,
            nextRevision,
            startPlaybackTicks,
            clampedDuration,
            clampedVolume,
            normalizedSongPath.isEmpty() ? PLAY_START_UNSET : currentGameTime - startPlaybackTicks
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, networkState);
    }

    public void stopPlaybackForConnectedNetwork() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        // Uses the merged network state so a stop from any speaker reaches all of them; if no
        // speaker resolves, this speaker's own fields marked STOPPED are used, which then ends the
        // method at the check below.
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, f_58857_.m_46467_());
        if (currentState == null) {
            currentState = new NetworkPlaybackState(
                selectedPlaylistName,
                selectedSongPath,
                playingPlaylistName,
                playingSongPath,
                StageBoxPlaybackState.STOPPED,
                playbackRevision,
                0,
                playingDurationTicks,
                volumePercent,
                PLAY_START_UNSET
            );
        }
        // Already stopped: nothing is pushed and the revision stays as it is.
        if (currentState.playbackState().isStopped()) {
            return;
        }
        NetworkPlaybackState stoppedState = new NetworkPlaybackState(
            currentState.selectedPlaylistName(),
            currentState.selectedSongPath(),
            currentState.playingPlaylistName(),
            currentState.playingSongPath(),
            StageBoxPlaybackState.STOPPED,
            nextNetworkPlaybackRevision(speakers),
            0,
            currentState.durationTicks(),
            currentState.volumePercent(),
            PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, stoppedState);
    }

    /**
     * Only a network that is PLAYING a song pauses. The position captured is the live one at the
     * current game time, and the start time is cleared, which freezes the position.
     */
    public void pausePlaybackForConnectedNetwork() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        NetworkPlaybackState current = resolveNetworkPlaybackState(speakers, f_58857_.m_46467_());
        if (current == null
            || current.playingSongPath().isEmpty()
            || !current.playbackState().isPlaying()) {
            return;
        }

        NetworkPlaybackState paused = new NetworkPlaybackState(
            current.selectedPlaylistName(),
            current.selectedSongPath(),
            current.playingPlaylistName(),
            current.playingSongPath(),
            StageBoxPlaybackState.PAUSED,
            nextNetworkPlaybackRevision(speakers),
            current.playbackTicks(),
            current.durationTicks(),
            current.volumePercent(),
            PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, paused);
    }

    public void resumePlaybackForConnectedNetwork() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        NetworkPlaybackState current = resolveNetworkPlaybackState(speakers, f_58857_.m_46467_());
        if (current == null
            || current.playingSongPath().isEmpty()
            || !current.playbackState().isPaused()) {
            return;
        }

        // Resume re-anchors the start time at the frozen position: paused at 600 and resumed at
        // game time 5000 gives start 4400.
        int ticks = clampPlaybackTicks(current.playbackTicks(), current.durationTicks());
        NetworkPlaybackState resumed = new NetworkPlaybackState(
            current.selectedPlaylistName(),
            current.selectedSongPath(),
            current.playingPlaylistName(),
            current.playingSongPath(),
            StageBoxPlaybackState.PLAYING,
            nextNetworkPlaybackRevision(speakers),
            ticks,
            current.durationTicks(),
            current.volumePercent(),
            f_58857_.m_46467_() - ticks
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, resumed);
    }

    /**
     * Changes the position but not the play state; a playing network gets a new start time, while
     * a paused one keeps its start unset so the position stays frozen at the seek target. A
     * stopped network or one without a song is left alone.
     */
    public void seekPlaybackForConnectedNetwork(int playbackTicks, int durationTicks) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, f_58857_.m_46467_());
        if (currentState == null
            || currentState.playingSongPath().isEmpty()
            || currentState.playbackState().isStopped()) {
            return;
        }

        // The cached server duration replaces the passed duration when positive, so the clamp uses
        // the real track length.
        int clampedDuration = resolveDurationTicks(currentState.playingSongPath(), durationTicks);
        int clampedPlaybackTicks = clampPlaybackTicks(playbackTicks, clampedDuration);
        NetworkPlaybackState seekState = new NetworkPlaybackState(
            currentState.selectedPlaylistName(),
            currentState.selectedSongPath(),
            currentState.playingPlaylistName(),
            currentState.playingSongPath(),
            currentState.playbackState(),
            nextNetworkPlaybackRevision(speakers),
            clampedPlaybackTicks,
            clampedDuration,
            currentState.volumePercent(),
            currentState.playbackState().isPlaying()
                ? f_58857_.m_46467_() - clampedPlaybackTicks
                : PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, seekState);
    }

    /**
     * Volume changes without a new revision; ids are assigned first so the peers share the
     * master's audio id.
     */
    public void setVolumePercentForConnectedNetwork(int volumePercent) {
        List<StageBoxSpeakerBlockEntity> speakers = getPlaybackNetworkContext().speakers();
        assignAudioNetworkIds(speakers, StageBoxSpeakerWireNetwork.getNetworkRevision(), false);
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            speaker.setVolumePercent(volumePercent);
        }
    }

    /**
     * LED screen roots sorted by y, then x, then z, the same order as compareBlockPos, returned as
     * an unmodifiable copy so callers see a stable order.
     */
    public List<BlockPos> getConnectedLedScreenRootsForControl() {
        List<BlockPos> roots = new ArrayList<>(getPlaybackNetworkContext().membership().ledScreenRoots());
        roots.sort((first, second) -> {
            int yCompare = Integer.compare(first.m_123342_(), second.m_123342_());
            if (yCompare != 0) {
                return yCompare;
            }

            int xCompare = Integer.compare(first.m_123341_(), second.m_123341_());
            return xCompare != 0 ? xCompare : Integer.compare(first.m_123343_(), second.m_123343_());
        });
        return List.copyOf(roots);
    }

    /**
     * A null root counts as not connected.
     */
    public boolean isConnectedLedScreenRootForControl(BlockPos rootPos) {
        return rootPos != null && getPlaybackNetworkContext().membership().ledScreenRoots().contains(rootPos);
    }

    /**
     * The controller is the network master, or this speaker when none resolves; the playing flag
     * is the logical one, which ignores whether any block is ACTIVE.
     */
    public StageLightDeviceContext getStageLightDeviceContext() {
        PlaybackNetworkContext context = getPlaybackNetworkContext();
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(context.speakers());
        return new StageLightDeviceContext(
            controller == null ? f_58858_ : controller.m_58899_(),
            isNetworkLogicallyPlaying(context.speakers())
        );
    }

    /**
     * Switches only lights of the given type that are not in sync mode, since synced lights follow
     * playback instead. Afterwards the type's state is remembered on every connected speaker and
     * the snapshot cache is cleared so dataAccess reads fresh values.
     */
    public void setStageLightsActiveForConnectedNetwork(StageLightType lightType, boolean active) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        PlaybackNetworkContext context = getPlaybackNetworkContext();
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(context.speakers());
        BlockPos controllerPos = controller == null ? f_58858_ : controller.m_58899_();
        for (BlockPos pos : context.membership().stageLights()) {
            if (f_58857_.m_46805_(pos)
                && f_58857_.m_7702_(pos) instanceof StageLightBlockEntity light
                && light.getLightType() == lightType
                && !light.isSyncWithSpeaker()) {
                light.setManualActive(active, controllerPos);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    /**
     * Changes sync mode for every light of the type, passing the logical play state so a light
     * entering sync can match playback at once.
     */
    public void setStageLightsSyncForConnectedNetwork(StageLightType lightType, boolean syncWithSpeaker) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        PlaybackNetworkContext context = getPlaybackNetworkContext();
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(context.speakers());
        BlockPos controllerPos = controller == null ? f_58858_ : controller.m_58899_();
        boolean stageLightsPlaying = isNetworkLogicallyPlaying(context.speakers());
        for (BlockPos pos : context.membership().stageLights()) {
            if (f_58857_.m_46805_(pos)
                && f_58857_.m_7702_(pos) instanceof StageLightBlockEntity light
                && light.getLightType() == lightType) {
                light.setSyncWithSpeaker(syncWithSpeaker, controllerPos, stageLightsPlaying);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    /**
     * This setter and the ones after it walk the network with findConnectedStageLights rather than
     * the cached membership and pass this speaker's own position, not the master's, before
     * remembering the state and clearing the snapshot cache.
     */
    public void setStageLightsSpeedForConnectedNetwork(StageLightType lightType, int speedPercent) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setSpeedPercent(speedPercent, f_58858_);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsBrightnessForConnectedNetwork(StageLightType lightType, int brightnessPercent) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBrightnessPercent(brightnessPercent, f_58858_);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsBeamSizeForConnectedNetwork(StageLightType lightType, int beamSizePercent) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBeamSizePercent(beamSizePercent, f_58858_);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsBeamRangeForConnectedNetwork(StageLightType lightType, int beamRangeBlocks) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBeamRangeBlocks(beamRangeBlocks, f_58858_);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsColorForConnectedNetwork(StageLightType lightType, int colorRgb) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setColorRgb(colorRgb, f_58858_);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsEffectForConnectedNetwork(StageLightType lightType, int effectMode) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setEffectMode(effectMode, f_58858_);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    /**
     * Only disco balls carry the wide spread setting; the remembered disco ball state picks it up
     * afterwards.
     */
    public void setDiscoBallWideSpreadForConnectedNetwork(boolean wideSpread) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == StageLightType.DISCO_BALL) {
                light.setDiscoWideSpread(wideSpread, f_58858_);
            }
        }
        rememberStageLightStateForConnectedNetwork(StageLightType.DISCO_BALL);
        invalidateStageLightSnapshot();
    }

    /**
     * Per-tick server logic in a fixed order: refresh the cached topology when the network
     * revision moved, advance the position and handle the end of the track, run a pending load
     * resync, then keep ACTIVE and autoPaused in line with play state and player presence.
     */
    public void serverTick() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        long currentGameTime = f_58857_.m_46467_();
        refreshSpeakerNetworkStateIfNeeded(currentGameTime);
        // Covers speakers that onLoad never armed: loadNetworkResyncGameTime stays Long.MAX_VALUE
        // until the first scheduling, after which it never returns to that value.
        if (!queuedLoadNetworkResync && loadNetworkResyncGameTime == Long.MAX_VALUE) {
            scheduleLoadNetworkResync();
        }

        // The position is derived from the start time each tick; reaching the duration hands over
        // to the master's track advance and skips the rest of this tick.
        if (playbackState.isPlaying() && !playingSongPath.isEmpty()) {
            ensurePlayStartGameTime(currentGameTime);
            playbackTicks = getPlaybackTicksAt(currentGameTime);
            // Uses the unclamped elapsed count because the clamped position stops at duration - 1
            // and would never reach the duration. Example: duration 2400, start at 1000, game time
            // 3400 gives 2400 elapsed and the track ends.
            if (playingDurationTicks > 0 && getElapsedPlaybackTicks(currentGameTime) >= playingDurationTicks) {
                advancePlaybackAtEnd();
                return;
            }
        }

        processQueuedLoadNetworkResync(currentGameTime);

        // Not playing: only make sure the block is inactive and let devices follow.
        if (!playbackState.isPlaying() || playingSongPath.isEmpty()) {
            if (isActive()) {
                syncActiveStateAndDevices(false);
            }
            return;
        }

        // With no player in range the block goes inactive while the state stays PLAYING and the
        // start time is unchanged, so the position keeps moving with the clock while nobody is
        // near.
        boolean hasNearbyPlayers = preserveLoadedActiveBeforeFirstPlayer() || hasNearbyPlayers();
        if (!hasNearbyPlayers) {
            if (!autoPaused || isActive()) {
                autoPaused = true;
                syncActiveStateAndDevices(false);
            }
            return;
        }

        // A player came back into range, or the block was inactive for another reason: reactivate
        // and let devices follow.
        if (autoPaused || !isActive()) {
            autoPaused = false;
            syncActiveStateAndDevices(true);
        }

        if (isActive()) {
            playbackTicks = getPlaybackTicksAt(currentGameTime);
            // Periodic sync while audible: each position that is a multiple of 20 sends a block
            // update carrying the current position.
            if (playbackTicks % SERVER_SYNC_INTERVAL_TICKS == 0) {
                syncState();
            }
        }
    }

    /**
     * Writes the ACTIVE property only when it differs and returns whether it wrote. Deactivating
     * also clears the load-time preserve flag, so a later tick without players auto-pauses
     * normally.
     */
    private boolean setActiveState(boolean active) {
        if (f_58857_ == null) {
            return false;
        }
        if (!active) {
            preserveLoadedActiveUntilPlayer = false;
        }

        BlockState state = m_58900_();
        if (state.m_61138_(StageBoxSpeakerBlock.ACTIVE)
            && state.m_61143_(StageBoxSpeakerBlock.ACTIVE) != active) {
            f_58857_.m_7731_(f_58858_, state.m_61124_(StageBoxSpeakerBlock.ACTIVE, active), 3);
            return true;
        }
        return false;
    }

    /**
     * The network context and play flags are read before the write only when ACTIVE is about to
     * flip, since only a flip can change whether the network is effectively playing. A device sync
     * is queued only if that flag changed, for example when the last active speaker turns off.
     */
    private void syncActiveStateAndDevices(boolean active) {
        PlaybackNetworkContext context = null;
        boolean wasEffectivelyPlaying = false;
        boolean stageLightsPlaying = false;
        if (isActive() != active) {
            context = getPlaybackNetworkContext();
            wasEffectivelyPlaying = isNetworkEffectivelyPlaying(context.speakers());
            stageLightsPlaying = isNetworkLogicallyPlaying(context.speakers());
        }
        boolean activeChanged = setActiveState(active);
        syncState();
        if (activeChanged && context != null) {
            boolean isEffectivelyPlaying = isNetworkEffectivelyPlaying(context.speakers());
            if (wasEffectivelyPlaying != isEffectivelyPlaying) {
                queueDevicePlaybackSync(
                    context,
                    resolveNetworkPlaybackState(context.speakers()),
                    stageLightsPlaying,
                    isEffectivelyPlaying,
                    false
                );
            }
        }
    }

    /**
     * Marks the entity through m_6596_ and, when f_58857_ is set, sends a block update with the
     * unchanged state so the new field values go out.
     */
    private void syncState() {
        m_6596_();
        if (f_58857_ != null) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * When f_58857_ is null or f_46443_ is set, returns whatever was cached last, which starts as
     * the empty snapshot; otherwise rebuilds only when the global stage light revision changed.
     */
    private StageBoxSpeakerWireNetwork.StageLightNetworkSnapshot getStageLightSnapshot() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return cachedStageLightSnapshot;
        }

        long revision = StageBoxSpeakerWireNetwork.getStageLightStateRevision();
        if (cachedStageLightStateRevision != revision) {
            cachedStageLightSnapshot = StageBoxSpeakerWireNetwork.findConnectedStageLightSnapshot(this);
            cachedStageLightStateRevision = revision;
        }
        return cachedStageLightSnapshot;
    }

    /**
     * Forces a rebuild on the next snapshot read unless the global revision itself equals
     * Long.MIN_VALUE.
     */
    private void invalidateStageLightSnapshot() {
        cachedStageLightStateRevision = Long.MIN_VALUE;
    }

    /**
     * Applies one queued sync to each device position in the captured membership that is loaded
     * (m_46805_) and still holds the expected entity type. Stage lights receive the logical play
     * flag; screens, pixel lights, spotlights, floodlights, smoke machines and spark fountains
     * receive the effective flag; a djControllersOnly sync skips all of those.
     */
    private static void applyDevicePlaybackSync(Level level, PendingDevicePlaybackSync pending) {
        if (level == null || level.f_46443_) {
            return;
        }

        BlockPos controllerPos = pending.controllerPos();
        boolean stageLightsPlaying = pending.stageLightsPlaying();
        boolean effectivelyPlaying = pending.effectivelyPlaying();
        DeviceMembership membership = pending.membership();

        if (!pending.djControllersOnly()) {
            for (BlockPos pos : membership.stageLights()) {
                if (level.m_46805_(pos)
                    && level.m_7702_(pos) instanceof StageLightBlockEntity light) {
                    light.applySpeakerSync(controllerPos, stageLightsPlaying);
                }
            }

            for (BlockPos root : membership.ledScreenRoots()) {
                if (level.m_46805_(root)
                    && level.m_7702_(root) instanceof StageLedScreenBlockEntity screen) {
                    StageLedScreenBlockEntity.applySpeakerSyncForGroup(screen, controllerPos, effectivelyPlaying);
                }
            }

            for (BlockPos root : membership.pixelLightRoots()) {
                if (level.m_46805_(root)
                    && level.m_7702_(root) instanceof PixelLightBlockEntity pixelLight) {
                    PixelLightBlockEntity.applySpeakerSyncForGroup(pixelLight, controllerPos, effectivelyPlaying);
                }
            }

            for (BlockPos pos : membership.trackingSpotlights()) {
                if (level.m_46805_(pos)
                    && level.m_7702_(pos) instanceof TrackingSpotlightBlockEntity spotlight) {
                    spotlight.applySpeakerSync(controllerPos, effectivelyPlaying);
                }
            }

            for (BlockPos pos : membership.floodlights()) {
                if (level.m_46805_(pos)
                    && level.m_7702_(pos) instanceof StageFloodlightBlockEntity light) {
                    light.applySpeakerSync(controllerPos, effectivelyPlaying);
                }
            }

            for (BlockPos pos : membership.smokeMachines()) {
                if (level.m_46805_(pos)
                    && level.m_7702_(pos) instanceof SmokeMachineBlockEntity machine) {
                    machine.applySpeakerSync(controllerPos, effectivelyPlaying);
                }
            }

            for (BlockPos pos : membership.sparkFountains()) {
                if (level.m_46805_(pos)
                    && level.m_7702_(pos) instanceof SparkFountainBlockEntity fountain) {
                    fountain.applySpeakerSync(controllerPos, effectivelyPlaying);
                }
            }
        }

        // DJ controllers are updated for every sync, full or DJ-only, and also receive the
        // master's play state.
        for (BlockPos pos : membership.djControllers()) {
            if (level.m_46805_(pos)
                && level.m_7702_(pos) instanceof DjControllerBlockEntity controller) {
                controller.applyNetworkPlaybackState(controllerPos, pending.playbackState(), effectivelyPlaying);
            }
        }
    }

    /**
     * Bit 0 marks a laser, bit 1 a disco ball; 3 means both are connected.
     */
    private static int packStageLightAvailability(StageBoxSpeakerWireNetwork.StageLightNetworkSnapshot snapshot) {
        int flags = 0;
        if (snapshot.hasLaser()) {
            flags |= 0b01;
        }
        if (snapshot.hasDiscoBall()) {
            flags |= 0b10;
        }
        return flags;
    }

    /**
     * Bit 0 active, bit 1 synced with the speaker, bit 2 wide spread. Example: active and synced
     * without wide spread gives 0b011 = 3.
     */
    private static int packStageLightFlags(StageBoxSpeakerWireNetwork.StageLightControlState state) {
        int flags = 0;
        if (state.active()) {
            flags |= 0b001;
        }
        if (state.syncWithSpeaker()) {
            flags |= 0b010;
        }
        if (state.discoWideSpread()) {
            flags |= 0b100;
        }
        return flags;
    }

    /**
     * Arms the resync LOAD_RESYNC_DEBOUNCE_TICKS ahead, so it runs from serverTick rather than
     * during onLoad.
     */
    private void scheduleLoadNetworkResync() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        queuedLoadNetworkResync = true;
        loadNetworkResyncGameTime = f_58857_.m_46467_() + LOAD_RESYNC_DEBOUNCE_TICKS;
    }

    /**
     * After a load, realigns a network of two or more speakers that is playing or paused to one
     * merged state. claimLoadResync lets only one speaker of the network push it per tick, and the
     * revision is kept while position and start time are re-derived from the current game time.
     */
    private void processQueuedLoadNetworkResync(long currentGameTime) {
        if (!queuedLoadNetworkResync || currentGameTime < loadNetworkResyncGameTime) {
            return;
        }
        queuedLoadNetworkResync = false;

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        if (speakers.size() <= 1) {
            return;
        }

        NetworkPlaybackState networkState = resolveNetworkPlaybackState(speakers, currentGameTime);
        if (networkState == null || networkState.playbackState().isStopped() || networkState.playingSongPath().isEmpty()) {
            return;
        }

        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        // The claim is keyed by the master's position, so several speakers of one network loading
        // together share one entry.
        if (master == null || !claimLoadResync(f_58857_, master.m_58899_().m_121878_(), currentGameTime)) {
            return;
        }

        int playbackTicks = clampPlaybackTicks(networkState.playbackTicks(), networkState.durationTicks());
        NetworkPlaybackState syncedState = new NetworkPlaybackState(
            networkState.selectedPlaylistName(),
            networkState.selectedSongPath(),
            networkState.playingPlaylistName(),
            networkState.playingSongPath(),
            networkState.playbackState(),
            networkState.playbackRevision(),
            playbackTicks,
            networkState.durationTicks(),
            networkState.volumePercent(),
            networkState.playbackState().isPlaying() ? currentGameTime - playbackTicks : PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, syncedState);
    }

    /**
     * Refuses a claim when the last one for the same key is less than LOAD_RESYNC_DEBOUNCE_TICKS
     * old. Example with 1: a claim at game time 500 succeeds, a second at 500 fails, one at 501
     * succeeds again.
     */
    private static boolean claimLoadResync(Level level, long networkKey, long currentGameTime) {
        synchronized (LAST_LOAD_RESYNC_TICKS) {
            Map<Long, Long> levelResyncs = LAST_LOAD_RESYNC_TICKS.computeIfAbsent(level, ignored -> new HashMap<>());
            Long lastResync = levelResyncs.get(networkKey);
            if (lastResync != null && currentGameTime - lastResync < LOAD_RESYNC_DEBOUNCE_TICKS) {
                return false;
            }
            levelResyncs.put(networkKey, currentGameTime);
            return true;
        }
    }

    /**
     * Does work only when the global network revision differs from the one seen last. Non-masters
     * just record the revisions; the master assigns audio ids, reconciles playback when speakers
     * joined or left at runtime, and stores the new topology on every speaker.
     */
    private void refreshSpeakerNetworkStateIfNeeded(long currentGameTime) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        long networkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        if (cachedTopologyNetworkRevision == networkRevision) {
            return;
        }
        long runtimeTopologyRevision = StageBoxSpeakerWireNetwork.getRuntimeTopologyRevision(f_58857_);

        StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot connectedNetwork =
            StageBoxSpeakerWireNetwork.findConnectedNetwork(this);
        // An empty walk still counts this speaker as a network of one.
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers().isEmpty()
            ? List.of(this)
            : connectedNetwork.speakers();
        Set<BlockPos> currentSpeakerPositions = speakerPositions(speakers);
        boolean initialBootstrap = !networkTopologyInitialized;
        boolean runtimeTopologyChanged = cachedRuntimeTopologyRevision != runtimeTopologyRevision;
        // Reconciles only on real runtime changes to the speaker set: the first refresh after load
        // and revision changes that leave the speaker positions as they were are skipped.
        boolean speakerMembershipChanged =
            !initialBootstrap
                && runtimeTopologyChanged
                && !cachedConnectedSpeakerPositions.equals(currentSpeakerPositions);
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        // Only the master refreshes; its cacheConnectedTopology later overwrites the other
        // speakers' caches as well.
        if (master != this) {
            cachedTopologyNetworkRevision = networkRevision;
            cachedRuntimeTopologyRevision = runtimeTopologyRevision;
            return;
        }

        boolean networkIdChanged = assignAudioNetworkIds(speakers, networkRevision, false);
        boolean playbackReconciled = false;

        // A merged state is pushed only when more than one speaker remains, so a speaker split off
        // alone keeps its own state.
        NetworkPlaybackState networkState =
            speakerMembershipChanged && speakers.size() > 1
                ? resolveNetworkPlaybackState(speakers, currentGameTime)
                : null;
        if (networkState != null) {
            applyNetworkPlaybackStateToNetwork(PlaybackNetworkContext.from(connectedNetwork), networkState);
            playbackReconciled = true;
        }

        // When ids changed but no state was pushed, each speaker still syncs so its new audio id
        // is sent out.
        if (networkIdChanged && !playbackReconciled) {
            for (StageBoxSpeakerBlockEntity speaker : speakers) {
                speaker.syncState();
            }
        }
        refreshConnectedDevices(
            speakers,
            currentSpeakerPositions,
            connectedNetwork.stageLights(),
            connectedNetwork.ledScreenRoots(),
            connectedNetwork.pixelLightRoots(),
            connectedNetwork.trackingSpotlights(),
            connectedNetwork.smokeMachines(),
            connectedNetwork.sparkFountains(),
            connectedNetwork.djControllers(),
            connectedNetwork.floodlights(),
            runtimeTopologyRevision
        );
    }

    /**
     * Moves newly connected or out-of-step devices onto this master, then stores the new topology
     * on every speaker of the network. A non-light device is refreshed only when it follows the
     * speaker and is new, points at another controller, or has an active flag that disagrees with
     * the network.
     */
    private void refreshConnectedDevices(
        List<StageBoxSpeakerBlockEntity> speakers,
        Set<BlockPos> currentSpeakerPositions,
        List<StageLightBlockEntity> lights,
        List<BlockPos> ledScreenRoots,
        List<BlockPos> pixelLightRoots,
        List<TrackingSpotlightBlockEntity> trackingSpotlights,
        List<SmokeMachineBlockEntity> smokeMachines,
        List<SparkFountainBlockEntity> sparkFountains,
        List<DjControllerBlockEntity> djControllers,
        List<StageFloodlightBlockEntity> floodlights,
        long runtimeTopologyRevision
    ) {
        // Two different flags: screens and effect devices use effective playing, which needs an
        // ACTIVE speaker, while stage lights use logical playing, which does not.
        boolean networkPlaying = isNetworkEffectivelyPlaying(speakers);
        boolean stageLightsPlaying = isNetworkLogicallyPlaying(speakers);
        // These states are read from lights that were already part of this network before the
        // refresh, or else remembered from earlier. Lights new to the network take them, and they
        // are kept when the refreshed network contains no light of that type.
        StageBoxSpeakerWireNetwork.StageLightControlState laserState = resolveHotConnectLightState(
            StageLightType.LASER,
            lights
        );
        StageBoxSpeakerWireNetwork.StageLightControlState discoBallState = resolveHotConnectLightState(
            StageLightType.DISCO_BALL,
            lights
        );

        for (StageLightBlockEntity light : lights) {
            StageBoxSpeakerWireNetwork.StageLightControlState networkState =
                light.getLightType() == StageLightType.DISCO_BALL ? discoBallState : laserState;
            // Lights absent from the previous set take the network's light state. Right after load
            // the cached sets are empty, so every light looks new, but a newly created entity also
            // has no remembered states, so nothing is applied then.
            if (networkState != null && !cachedConnectedStageLightPositions.contains(light.m_58899_())) {
                light.applyNetworkControlState(networkState, f_58858_, stageLightsPlaying);
            }
            // Synced lights are re-pointed at this master on each refresh, whether new or not.
            if (light.isSyncWithSpeaker()) {
                light.refreshSpeakerConnection(f_58858_, stageLightsPlaying);
            }
        }

        if (f_58857_ != null) {
            for (BlockPos root : ledScreenRoots) {
                // LED screens and pixel lights are handled per group root, and a group counts as
                // new when its root was absent from the last cached set.
                if (f_58857_.m_7702_(root)
                    instanceof StageLedScreenBlockEntity screen
                    && screen.isSyncWithSpeaker()
                    && (!cachedConnectedLedScreenRoots.contains(root)
                        || !f_58858_.equals(screen.getSyncControllerPos())
                        || screen.isScreenOn() != networkPlaying)) {
                    StageLedScreenBlockEntity.refreshSpeakerConnectionForGroup(screen, f_58858_, networkPlaying);
                }
            }
            for (BlockPos root : pixelLightRoots) {
                if (f_58857_.m_7702_(root)
                    instanceof PixelLightBlockEntity pixelLight) {
                    // Pixel light settings and controller live on the network component from
                    // PixelLightNetworkManager, not on the block entity; a root without a
                    // component is skipped.
                    PixelLightNetworkManager.PixelLightComponent component =
                        PixelLightNetworkManager.findComponent(f_58857_, root);
                    if (component != null
                        && component.settings(f_58857_).syncWithSpeaker()
                        && (!cachedConnectedPixelLightRoots.contains(root)
                            || !f_58858_.equals(component.controllerPos(f_58857_))
                            || component.settings(f_58857_).active() != networkPlaying)) {
                        PixelLightBlockEntity.refreshSpeakerConnectionForGroup(pixelLight, f_58858_, networkPlaying);
                    }
                }
            }
            for (TrackingSpotlightBlockEntity spotlight : trackingSpotlights) {
                BlockPos spotlightPos = spotlight.m_58899_();
                if (spotlight.getSettings().syncWithSpeaker()
                    && (!cachedConnectedTrackingSpotlightPositions.contains(spotlightPos)
                        || !f_58858_.equals(spotlight.getSyncControllerPos())
                        || spotlight.getSettings().active() != networkPlaying)) {
                    spotlight.refreshSpeakerConnection(f_58858_, networkPlaying);
                }
            }
            for (StageFloodlightBlockEntity light : floodlights) {
                if (light.getSettings().syncWithSpeaker()
                    && (!cachedConnectedFloodlightPositions.contains(light.m_58899_())
                        || !f_58858_.equals(light.getSyncControllerPos())
                        || light.getSettings().active() != networkPlaying)) {
                    light.refreshSpeakerConnection(f_58858_, networkPlaying);
                }
            }
            for (SmokeMachineBlockEntity machine : smokeMachines) {
                BlockPos machinePos = machine.m_58899_();
                if (machine.getSettings().syncWithSpeaker()
                    && (!cachedConnectedSmokeMachinePositions.contains(machinePos)
                        || !f_58858_.equals(machine.getSyncControllerPos())
                        || machine.getSettings().active() != networkPlaying)) {
                    machine.refreshSpeakerConnection(f_58858_, networkPlaying);
                }
            }
            for (SparkFountainBlockEntity fountain : sparkFountains) {
                BlockPos fountainPos = fountain.m_58899_();
                if (fountain.getSettings().syncWithSpeaker()
                    && (!cachedConnectedSparkFountainPositions.contains(fountainPos)
                        || !f_58858_.equals(fountain.getSyncControllerPos())
                        || fountain.getSettings().active() != networkPlaying)) {
                    fountain.refreshSpeakerConnection(f_58858_, networkPlaying);
                }
            }
        }

        Set<BlockPos> currentLightPositions = lightPositions(lights);
        Set<BlockPos> currentLedScreenRoots = immutablePositions(ledScreenRoots);
        Set<BlockPos> currentPixelLightRoots = immutablePositions(pixelLightRoots);
        Set<BlockPos> currentTrackingSpotlightPositions = trackingSpotlightPositions(trackingSpotlights);
        Set<BlockPos> currentSmokeMachinePositions = smokeMachinePositions(smokeMachines);
        Set<BlockPos> currentSparkFountainPositions = sparkFountainPositions(sparkFountains);
        Set<BlockPos> currentDjControllerPositions = djControllerPositions(djControllers);
        // The recorded light states prefer the first light of each type now in the network and
        // fall back to the hot-connect state when the type is absent, so the remembered value
        // outlives the lights.
        StageBoxSpeakerWireNetwork.StageLightControlState currentLaserState =
            firstLightState(StageLightType.LASER, lights);
        StageBoxSpeakerWireNetwork.StageLightControlState currentDiscoBallState =
            firstLightState(StageLightType.DISCO_BALL, lights);
        if (currentLaserState == null) {
            currentLaserState = laserState;
        }
        if (currentDiscoBallState == null) {
            currentDiscoBallState = discoBallState;
        }
        // Every speaker, master included, gets the same sets, so any of them can answer
        // getPlaybackNetworkContext from cache.
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            speaker.cacheConnectedTopology(
                currentSpeakerPositions,
                currentLightPositions,
                currentLedScreenRoots,
                currentPixelLightRoots,
                currentTrackingSpotlightPositions,
                currentSmokeMachinePositions,
                currentSparkFountainPositions,
                currentDjControllerPositions,
                immutablePositions(floodlights.stream().map(BlockEntity::m_58899_).toList()),
                currentLaserState,
                currentDiscoBallState,
                runtimeTopologyRevision
            );
        }
    }

    /**
     * Takes the state of the first light of the type that was already connected at the last
     * refresh, so existing lights decide what new ones copy; with none, falls back to the
     * remembered state, which may be null.
     */
    @Nullable
    private StageBoxSpeakerWireNetwork.StageLightControlState resolveHotConnectLightState(
        StageLightType lightType,
        List<StageLightBlockEntity> lights
    ) {
        for (StageLightBlockEntity light : lights) {
            if (light.getLightType() == lightType
                && cachedConnectedStageLightPositions.contains(light.m_58899_())) {
                return StageBoxSpeakerWireNetwork.StageLightControlState.from(light);
            }
        }
        return lightType == StageLightType.DISCO_BALL
            ? cachedDiscoBallControlState
            : cachedLaserControlState;
    }

    /**
     * Copies the sets and stamps both topology and membership revisions; null light states leave
     * the remembered ones untouched.
     */
    private void cacheConnectedTopology(
        Set<BlockPos> speakerPositions,
        Set<BlockPos> lightPositions,
        Set<BlockPos> ledScreenRoots,
        Set<BlockPos> pixelLightRoots,
        Set<BlockPos> trackingSpotlightPositions,
        Set<BlockPos> smokeMachinePositions,
        Set<BlockPos> sparkFountainPositions,
        Set<BlockPos> djControllerPositions,
        Set<BlockPos> floodlightPositions,
        @Nullable StageBoxSpeakerWireNetwork.StageLightControlState laserState,
        @Nullable StageBoxSpeakerWireNetwork.StageLightControlState discoBallState,
        long runtimeTopologyRevision
    ) {
        cachedConnectedSpeakerPositions = Set.copyOf(speakerPositions);
        cachedConnectedStageLightPositions = Set.copyOf(lightPositions);
        cachedConnectedLedScreenRoots = Set.copyOf(ledScreenRoots);
        cachedConnectedPixelLightRoots = Set.copyOf(pixelLightRoots);
        cachedConnectedTrackingSpotlightPositions = Set.copyOf(trackingSpotlightPositions);
        cachedConnectedSmokeMachinePositions = Set.copyOf(smokeMachinePositions);
        cachedConnectedSparkFountainPositions = Set.copyOf(sparkFountainPositions);
        cachedConnectedDjControllerPositions = Set.copyOf(djControllerPositions);
        cachedConnectedFloodlightPositions = Set.copyOf(floodlightPositions);
        if (laserState != null) {
            cachedLaserControlState = laserState;
        }
        if (discoBallState != null) {
            cachedDiscoBallControlState = discoBallState;
        }
        cachedRuntimeTopologyRevision = runtimeTopologyRevision;
        // Stamps the live global revision rather than a value passed in, so a revision bump during
        // the refresh is seen as already handled.
        cachedTopologyNetworkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        networkTopologyInitialized = true;
        cachedMembershipNetworkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        cachedMembershipRuntimeRevision = runtimeTopologyRevision;
        playbackMembershipInitialized = true;
    }

    /**
     * Copies the first connected light's state of the type onto every connected speaker, so the
     * value survives that light's removal; does nothing when the network has no light of that
     * type.
     */
    private void rememberStageLightStateForConnectedNetwork(StageLightType lightType) {
        StageBoxSpeakerWireNetwork.StageLightControlState state = firstLightState(
            lightType,
            StageBoxSpeakerWireNetwork.findConnectedStageLights(this)
        );
        if (state == null) {
            return;
        }
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerWireNetwork.findConnectedSpeakers(this)) {
            if (lightType == StageLightType.DISCO_BALL) {
                speaker.cachedDiscoBallControlState = state;
            } else {
                speaker.cachedLaserControlState = state;
            }
        }
    }

    /**
     * The list order decides which light counts as first.
     */
    @Nullable
    private static StageBoxSpeakerWireNetwork.StageLightControlState firstLightState(
        StageLightType lightType,
        List<StageLightBlockEntity> lights
    ) {
        for (StageLightBlockEntity light : lights) {
            if (light.getLightType() == lightType) {
                return StageBoxSpeakerWireNetwork.StageLightControlState.from(light);
            }
        }
        return null;
    }

    /**
     * Skips null entries and those for which m_58901_ is true, passes positions through m_7949_
     * before storing them and returns an unmodifiable set; the helpers below for other device
     * types follow the same steps.
     */
    private static Set<BlockPos> speakerPositions(List<StageBoxSpeakerBlockEntity> speakers) {
        Set<BlockPos> positions = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null && !speaker.m_58901_()) {
                positions.add(speaker.m_58899_().m_7949_());
            }
        }
        return Set.copyOf(positions);
    }

    private static Set<BlockPos> lightPositions(List<StageLightBlockEntity> lights) {
        Set<BlockPos> positions = new HashSet<>();
        for (StageLightBlockEntity light : lights) {
            if (light != null && !light.m_58901_()) {
                positions.add(light.m_58899_().m_7949_());
            }
        }
        return Set.copyOf(positions);
    }

    /**
     * Unlike the entity helpers, this one has no null or removal check because it takes plain
     * positions.
     */
    private static Set<BlockPos> immutablePositions(List<BlockPos> positions) {
        Set<BlockPos> immutablePositions = new HashSet<>();
        for (BlockPos position : positions) {
            immutablePositions.add(position.m_7949_());
        }
        return Set.copyOf(immutablePositions);
    }

    private static Set<BlockPos> trackingSpotlightPositions(
        List<TrackingSpotlightBlockEntity> spotlights
    ) {
        Set<BlockPos> positions = new HashSet<>();
        for (TrackingSpotlightBlockEntity spotlight : spotlights) {
            if (spotlight != null && !spotlight.m_58901_()) {
                positions.add(spotlight.m_58899_().m_7949_());
            }
        }
        return Set.copyOf(positions);
    }

    private static Set<BlockPos> smokeMachinePositions(List<SmokeMachineBlockEntity> machines) {
        Set<BlockPos> positions = new HashSet<>();
        for (SmokeMachineBlockEntity machine : machines) {
            if (machine != null && !machine.m_58901_()) {
                positions.add(machine.m_58899_().m_7949_());
            }
        }
        return Set.copyOf(positions);
    }

    private static Set<BlockPos> sparkFountainPositions(List<SparkFountainBlockEntity> fountains) {
        Set<BlockPos> positions = new HashSet<>();
        for (SparkFountainBlockEntity fountain : fountains) {
            if (fountain != null && !fountain.m_58901_()) {
                positions.add(fountain.m_58899_().m_7949_());
            }
        }
        return Set.copyOf(positions);
    }

    private static Set<BlockPos> djControllerPositions(List<DjControllerBlockEntity> controllers) {
        Set<BlockPos> positions = new HashSet<>();
        for (DjControllerBlockEntity controller : controllers) {
            if (controller != null && !controller.m_58901_()) {
                positions.add(controller.m_58899_().m_7949_());
            }
        }
        return Set.copyOf(positions);
    }

    /**
     * When f_58857_ is null or f_46443_ is set, returns this speaker alone with no devices.
     * Otherwise reuses the cached membership while both the global and per-level runtime revisions
     * match, rebuilding the speaker list from cached positions, and in any other case walks the
     * network and caches the result on every speaker found.
     */
    private PlaybackNetworkContext getPlaybackNetworkContext() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return new PlaybackNetworkContext(List.of(this), DeviceMembership.empty());
        }

        long networkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        long runtimeRevision = StageBoxSpeakerWireNetwork.getRuntimeTopologyRevision(f_58857_);
        if (playbackMembershipInitialized
            && cachedMembershipNetworkRevision == networkRevision
            && cachedMembershipRuntimeRevision == runtimeRevision) {
            List<StageBoxSpeakerBlockEntity> speakers = loadedEntities(
                f_58857_,
                cachedConnectedSpeakerPositions,
                StageBoxSpeakerBlockEntity.class
            );
            // If no cached speaker position is loaded, this speaker still forms a network of one
            // while m_58901_ is false.
            if (speakers.isEmpty() && !m_58901_()) {
                speakers = List.of(this);
            }
            return new PlaybackNetworkContext(
                speakers,
                new DeviceMembership(
                    cachedConnectedStageLightPositions,
                    cachedConnectedLedScreenRoots,
                    cachedConnectedPixelLightRoots,
                    cachedConnectedTrackingSpotlightPositions,
                    cachedConnectedSmokeMachinePositions,
                    cachedConnectedSparkFountainPositions,
                    cachedConnectedDjControllerPositions,
                    cachedConnectedFloodlightPositions
                )
            );
        }

        StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot snapshot =
            StageBoxSpeakerWireNetwork.findConnectedNetwork(this);
        cachePlaybackMembership(snapshot, networkRevision, runtimeRevision);
        return PlaybackNetworkContext.from(snapshot);
    }

    /**
     * Positions that are not loaded, hold another type, or hold an entity for which m_58901_ is
     * true are dropped without notice; the result is unmodifiable.
     */
    private static <T extends BlockEntity> List<T> loadedEntities(
        Level level,
        Set<BlockPos> positions,
        Class<T> type
    ) {
        List<T> result = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            if (level.m_46805_(pos)) {
                BlockEntity blockEntity = level.m_7702_(pos);
                if (type.isInstance(blockEntity) && !blockEntity.m_58901_()) {
                    result.add(type.cast(blockEntity));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Static so one walk fills the caches of every speaker in the snapshot, all sharing the same
     * set instances. Only membership is stored here; the topology revision and remembered light
     * states stay as they were.
     */
    private static void cachePlaybackMembership(
        StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot snapshot,
        long networkRevision,
        long runtimeRevision
    ) {
        Set<BlockPos> speakers = speakerPositions(snapshot.speakers());
        Set<BlockPos> lights = lightPositions(snapshot.stageLights());
        Set<BlockPos> ledRoots = immutablePositions(snapshot.ledScreenRoots());
        Set<BlockPos> pixelRoots = immutablePositions(snapshot.pixelLightRoots());
        Set<BlockPos> spotlights = trackingSpotlightPositions(snapshot.trackingSpotlights());
        Set<BlockPos> smokeMachines = smokeMachinePositions(snapshot.smokeMachines());
        Set<BlockPos> sparkFountains = sparkFountainPositions(snapshot.sparkFountains());
        Set<BlockPos> djControllers = djControllerPositions(snapshot.djControllers());
        Set<BlockPos> floodlights = immutablePositions(
            snapshot.floodlights().stream().map(BlockEntity::m_58899_).toList()
        );

        for (StageBoxSpeakerBlockEntity speaker : snapshot.speakers()) {
            if (speaker != null && !speaker.m_58901_()) {
                speaker.cachedConnectedSpeakerPositions = speakers;
                speaker.cachedConnectedStageLightPositions = lights;
                speaker.cachedConnectedLedScreenRoots = ledRoots;
                speaker.cachedConnectedPixelLightRoots = pixelRoots;
                speaker.cachedConnectedTrackingSpotlightPositions = spotlights;
                speaker.cachedConnectedSmokeMachinePositions = smokeMachines;
                speaker.cachedConnectedSparkFountainPositions = sparkFountains;
                speaker.cachedConnectedDjControllerPositions = djControllers;
                speaker.cachedConnectedFloodlightPositions = floodlights;
                speaker.cachedMembershipNetworkRevision = networkRevision;
                speaker.cachedMembershipRuntimeRevision = runtimeRevision;
                speaker.playbackMembershipInitialized = true;
            }
        }
    }

    /**
     * Accepts an end-of-track report only if it names this speaker's playing song and revision and
     * the clock agrees the track is within 4 ticks of its end. Example: duration 2400 accepts from
     * elapsed 2396 on and refuses at 2395. The master then advances the network, and only if it is
     * on the same session.
     */
    public void handleNaturalPlaybackEnd(String songPath, int reportedRevision) {
        if (f_58857_ == null
            || f_58857_.f_46443_
            || !playbackState.isPlaying()
            || playingDurationTicks <= 0
            || playbackRevision != reportedRevision
            || !playingSongPath.equals(StageBoxMusicLibrary.normalizeSongPath(songPath))) {
            return;
        }

        long currentGameTime = f_58857_.m_46467_();
        if (getElapsedPlaybackTicks(currentGameTime) + 4L < playingDurationTicks) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(connectedNetwork.speakers());
        if (master != null
            && master.playbackState.isPlaying()
            && master.playbackRevision == reportedRevision
            && master.playingSongPath.equals(playingSongPath)) {
            master.playNextForConnectedNetworkOrStop(connectedNetwork);
        }
    }

    /**
     * End detected by serverTick's own clock; the master picks the next song so the whole network
     * advances once.
     */
    private void advancePlaybackAtEnd() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master != null) {
            master.playNextForConnectedNetworkOrStop(connectedNetwork);
        }
    }

    /**
     * Merges speaker states: picks the newest by isNewerPlaybackState, prefers the master when it
     * matches that speaker's revision and state, derives the shared position from that speaker's
     * clock, and takes the longest duration reported within the same playing session. Returns null
     * only for an empty list.
     */
    private static NetworkPlaybackState resolveNetworkPlaybackState(List<StageBoxSpeakerBlockEntity> speakers, long currentGameTime) {
        StageBoxSpeakerBlockEntity canonical = null;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (canonical == null || isNewerPlaybackState(speaker, canonical)) {
                canonical = speaker;
            }
        }
        if (canonical == null) {
            return null;
        }
        canonical = resolveCanonicalPlaybackSpeaker(speakers, canonical);
        int sharedPlaybackTicks = canonical.playbackState.isPlaying()
            ? canonical.getPlaybackTicksAt(currentGameTime)
            : canonical.playbackTicks;
        int sharedDurationTicks = canonical.playingDurationTicks;
        long sharedPlayStartGameTime = canonical.playbackState.isPlaying()
            ? canonical.resolvePlayStartGameTime(currentGameTime)
            : PLAY_START_UNSET;
        // Example: durations 0, 2400 and 2400 in one session give 2400, so one speaker's unknown
        // duration does not disable end detection for the network.
        if (canonical.playbackState.isPlaying() && !canonical.playingSongPath.isEmpty()) {
            for (StageBoxSpeakerBlockEntity speaker : speakers) {
                if (isSamePlaybackSession(speaker, canonical)) {
                    sharedDurationTicks = Math.max(sharedDurationTicks, speaker.playingDurationTicks);
                }
            }
        }
        return new NetworkPlaybackState(
            canonical.selectedPlaylistName,
            canonical.selectedSongPath,
            canonical.playingPlaylistName,
            canonical.playingSongPath,
            canonical.playbackState,
            canonical.playbackRevision,
            sharedPlaybackTicks,
            sharedDurationTicks,
            canonical.volumePercent,
            sharedPlayStartGameTime
        );
    }

    /**
     * Returns the master only when its revision and state equal the newest candidate's, so merged
     * fields come from one predictable speaker whenever the speakers agree.
     */
    private static StageBoxSpeakerBlockEntity resolveCanonicalPlaybackSpeaker(
        List<StageBoxSpeakerBlockEntity> speakers,
        StageBoxSpeakerBlockEntity newest
    ) {
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master == null) {
            return newest;
        }
        if (master.playbackRevision == newest.playbackRevision
            && master.playbackState == newest.playbackState) {
            return master;
        }
        return newest;
    }

    /**
     * The master is the lowest position by compareBlockPos among entries that are non-null and for
     * which m_58901_ is false; the result is null only when no such speaker exists.
     */
    @Nullable
    private static StageBoxSpeakerBlockEntity resolveNetworkMaster(List<StageBoxSpeakerBlockEntity> speakers) {
        StageBoxSpeakerBlockEntity master = null;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.m_58901_()) {
                continue;
            }
            if (master == null || compareBlockPos(speaker.m_58899_(), master.m_58899_()) < 0) {
                master = speaker;
            }
        }
        return master;
    }

    /**
     * Highest revision in the network plus one, restarting at 1 instead of overflowing at
     * Integer.MAX_VALUE. Example: revisions 4, 7 and 7 give 8.
     */
    private static int nextNetworkPlaybackRevision(List<StageBoxSpeakerBlockEntity> speakers) {
        int maxRevision = 0;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker == null) {
                continue;
            }
            maxRevision = Math.max(maxRevision, speaker.playbackRevision);
        }
        return maxRevision == Integer.MAX_VALUE ? 1 : maxRevision + 1;
    }

    /**
     * Ranking: higher mergePriority of the state wins, then the higher revision, then a non-empty
     * playing song over an empty one, then the lower position; with two different non-empty songs
     * the current candidate is kept.
     */
    private static boolean isNewerPlaybackState(StageBoxSpeakerBlockEntity candidate, StageBoxSpeakerBlockEntity current) {
        if (candidate.playbackState != current.playbackState) {
            return candidate.playbackState.mergePriority() > current.playbackState.mergePriority();
        }
        if (candidate.playbackRevision != current.playbackRevision) {
            return candidate.playbackRevision > current.playbackRevision;
        }
        if (!candidate.playingSongPath.equals(current.playingSongPath)) {
            return !candidate.playingSongPath.isEmpty() && current.playingSongPath.isEmpty();
        }
        return compareBlockPos(candidate.m_58899_(), current.m_58899_()) < 0;
    }

    /**
     * Same session means the speaker is playing with the canonical speaker's revision and song
     * path.
     */
    private static boolean isSamePlaybackSession(StageBoxSpeakerBlockEntity speaker, StageBoxSpeakerBlockEntity canonical) {
        return speaker.playbackState.isPlaying()
            && speaker.playbackRevision == canonical.playbackRevision
            && speaker.playingSongPath.equals(canonical.playingSongPath);
    }

    /**
     * Orders by y first, then x, then z; used both to choose the master and to sort LED screen
     * roots.
     */
    private static int compareBlockPos(BlockPos first, BlockPos second) {
        int yCompare = Integer.compare(first.m_123342_(), second.m_123342_());
        if (yCompare != 0) {
            return yCompare;
        }
        int xCompare = Integer.compare(first.m_123341_(), second.m_123341_());
        if (xCompare != 0) {
            return xCompare;
        }
        return Integer.compare(first.m_123343_(), second.m_123343_());
    }

    /**
     * Copies a network state onto this speaker, returning early without forceSync when nothing
     * differs. A state that is not playing deactivates the block; a playing one re-checks player
     * range, so each speaker auto-pauses on its own.
     */
    private void applyNetworkPlaybackState(NetworkPlaybackState networkState, boolean forceSync) {
        // The position is clamped against the state's duration, and the start time is kept only
        // for PLAYING, so a paused state always freezes the position.
        int targetPlaybackTicks = clampPlaybackTicks(networkState.playbackTicks(), networkState.durationTicks());
        long targetPlayStartGameTime = networkState.playbackState().isPlaying()
            ? networkState.playStartGameTime()
            : PLAY_START_UNSET;
        int targetVolumePercent = clampVolume(networkState.volumePercent());

        boolean playbackStateChanged = playbackRevision != networkState.playbackRevision()
            || playbackState != networkState.playbackState()
            || !selectedPlaylistName.equals(networkState.selectedPlaylistName())
            || !selectedSongPath.equals(networkState.selectedSongPath())
            || !playingPlaylistName.equals(networkState.playingPlaylistName())
            || !playingSongPath.equals(networkState.playingSongPath())
            || playStartGameTime != targetPlayStartGameTime;
        boolean playbackTimeChanged = playbackTicks != targetPlaybackTicks
            || playingDurationTicks != Math.max(0, networkState.durationTicks());
        boolean volumeChanged = volumePercent != targetVolumePercent;

        if (!forceSync && !playbackStateChanged && !playbackTimeChanged && !volumeChanged) {
            return;
        }

        selectedPlaylistName = networkState.selectedPlaylistName();
        selectedSongPath = networkState.selectedSongPath();
        playingPlaylistName = networkState.playingPlaylistName();
        playingSongPath = networkState.playingSongPath();
        playbackState = networkState.playbackState();
        playbackRevision = networkState.playbackRevision();
        playingDurationTicks = Math.max(0, networkState.durationTicks());
        playbackTicks = targetPlaybackTicks;
        playStartGameTime = targetPlayStartGameTime;
        volumePercent = targetVolumePercent;
        if (!playbackState.isPlaying() || playingSongPath.isEmpty()) {
            autoPaused = false;
            setActiveState(false);
            syncState();
            return;
        }

        if (!forceSync && !playbackStateChanged && !playbackTimeChanged && !volumeChanged) {
            m_6596_();
            return;
        }

        // ACTIVE follows player range per speaker, so one network can hold audible speakers and
        // auto-paused ones at the same time.
        boolean hasNearbyPlayers = preserveLoadedActiveBeforeFirstPlayer() || hasNearbyPlayers();
        autoPaused = !hasNearbyPlayers;
        setActiveState(hasNearbyPlayers);
        syncState();
    }

    /**
     * Pushes one state with forceSync to every present speaker, then queues a device sync. A
     * change in logical or effective playing queues a full sync; when only the master's play state
     * changed, for example PAUSED to STOPPED, a DJ-controller-only sync is queued.
     */
    private static void applyNetworkPlaybackStateToNetwork(
        PlaybackNetworkContext connectedNetwork,
        NetworkPlaybackState networkState
    ) {
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        boolean wereStageLightsPlaying = isNetworkLogicallyPlaying(speakers);
        boolean wasEffectivelyPlaying = isNetworkEffectivelyPlaying(speakers);
        StageBoxPlaybackState previousPlaybackState = resolveNetworkPlaybackState(speakers);
        // Ids are assigned before the push, so the update each speaker sends already carries the
        // shared audio id.
        assignAudioNetworkIds(speakers, StageBoxSpeakerWireNetwork.getNetworkRevision(), false);
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null && !speaker.m_58901_()) {
                speaker.applyNetworkPlaybackState(networkState, true);
            }
        }
        boolean areStageLightsPlaying = isNetworkLogicallyPlaying(speakers);
        boolean isEffectivelyPlaying = isNetworkEffectivelyPlaying(speakers);
        StageBoxPlaybackState currentPlaybackState = resolveNetworkPlaybackState(speakers);
        if (wereStageLightsPlaying != areStageLightsPlaying
            || wasEffectivelyPlaying != isEffectivelyPlaying) {
            queueDevicePlaybackSync(
                connectedNetwork,
                currentPlaybackState,
                areStageLightsPlaying,
                isEffectivelyPlaying,
                false
            );
        } else if (previousPlaybackState != currentPlaybackState) {
            queueDevicePlaybackSync(
                connectedNetwork,
                currentPlaybackState,
                areStageLightsPlaying,
                isEffectivelyPlaying,
                true
            );
        }
    }

    /**
     * Records the sync under the master's audio network id, due one tick later, together with the
     * revisions and device membership at this moment. Nothing is queued when there is no master or
     * its f_58857_ is null or has f_46443_ set.
     */
    private static void queueDevicePlaybackSync(
        PlaybackNetworkContext connectedNetwork,
        StageBoxPlaybackState playbackState,
        boolean stageLightsPlaying,
        boolean effectivelyPlaying,
        boolean djControllersOnly
    ) {
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(connectedNetwork.speakers());
        if (controller == null || controller.f_58857_ == null || controller.f_58857_.f_46443_) {
            return;
        }
        long networkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        long runtimeTopologyRevision = StageBoxSpeakerWireNetwork.getRuntimeTopologyRevision(controller.f_58857_);
        PendingDevicePlaybackSync pending = new PendingDevicePlaybackSync(
            controller.m_58899_().m_7949_(),
            playbackState,
            stageLightsPlaying,
            effectivelyPlaying,
            djControllersOnly,
            controller.f_58857_.m_46467_() + 1L,
            networkRevision,
            runtimeTopologyRevision,
            connectedNetwork.membership()
        );
        synchronized (PENDING_DEVICE_PLAYBACK_SYNCS) {
            Map<Long, PendingDevicePlaybackSync> pendingForLevel = PENDING_DEVICE_PLAYBACK_SYNCS.computeIfAbsent(
                controller.f_58857_,
                ignored -> new HashMap<>()
            );
            PendingDevicePlaybackSync previous = pendingForLevel.get(controller.getAudioNetworkId());
            // A DJ-only entry never downgrades a full entry still waiting, so a full sync followed
            // by a DJ-only one before they run still reaches every device.
            if (previous != null && !previous.djControllersOnly() && pending.djControllersOnly()) {
                pending = new PendingDevicePlaybackSync(
                    pending.controllerPos(),
                    pending.playbackState(),
                    pending.stageLightsPlaying(),
                    pending.effectivelyPlaying(),
                    false,
                    pending.applyAfterGameTime(),
                    pending.networkRevision(),
                    pending.runtimeTopologyRevision(),
                    pending.membership()
                );
            }
            pendingForLevel.put(controller.getAudioNetworkId(), pending);
        }
    }

    /**
     * Effective playing needs a PLAYING speaker that is also ACTIVE, so a network whose speakers
     * are all auto-paused counts as not playing.
     */
    private static boolean isNetworkEffectivelyPlaying(List<StageBoxSpeakerBlockEntity> speakers) {
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null
                && !speaker.m_58901_()
                && speaker.playbackState.isPlaying()
                && speaker.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The master's play state, or STOPPED for a network without a present speaker.
     */
    private static StageBoxPlaybackState resolveNetworkPlaybackState(List<StageBoxSpeakerBlockEntity> speakers) {
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(speakers);
        return controller == null ? StageBoxPlaybackState.STOPPED : controller.getPlaybackState();
    }

    /**
     * Logical playing ignores ACTIVE: any PLAYING speaker with a song counts, even while
     * auto-paused.
     */
    private static boolean isNetworkLogicallyPlaying(List<StageBoxSpeakerBlockEntity> speakers) {
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null
                && !speaker.m_58901_()
                && speaker.playbackState.isPlaying()
                && !speaker.playingSongPath.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops all per-level static state kept for the level, including the speakers registered in it
     * and null registry entries.
     */
    public static void clearLevelState(Level level) {
        synchronized (LAST_LOAD_RESYNC_TICKS) {
            LAST_LOAD_RESYNC_TICKS.remove(level);
        }
        synchronized (PENDING_DEVICE_PLAYBACK_SYNCS) {
            PENDING_DEVICE_PLAYBACK_SYNCS.remove(level);
        }
        synchronized (LOADED_SPEAKERS) {
            LOADED_SPEAKERS.removeIf(speaker -> speaker == null || speaker.m_58904_() == level);
        }
    }

    /**
     * Moves due entries out under the lock and applies them only after releasing it, so device
     * code never runs while PENDING_DEVICE_PLAYBACK_SYNCS is held; an emptied per-level map is
     * removed.
     */
    public static void processPendingDevicePlaybackSyncs(Level level) {
        if (level == null || level.f_46443_) {
            return;
        }
        List<PendingDevicePlaybackSync> ready = new ArrayList<>();
        synchronized (PENDING_DEVICE_PLAYBACK_SYNCS) {
            Map<Long, PendingDevicePlaybackSync> pendingForLevel = PENDING_DEVICE_PLAYBACK_SYNCS.get(level);
            if (pendingForLevel != null) {
                var iterator = pendingForLevel.entrySet().iterator();
                while (iterator.hasNext()) {
                    PendingDevicePlaybackSync pending = iterator.next().getValue();
                    // Queued at game time T, an entry is due at T + 1, so it runs on the next
                    // processing pass at or after that time.
                    if (level.m_46467_() >= pending.applyAfterGameTime()) {
                        ready.add(pending);
                        iterator.remove();
                    }
                }
                if (pendingForLevel.isEmpty()) {
                    PENDING_DEVICE_PLAYBACK_SYNCS.remove(level);
                }
            }
        }
        for (PendingDevicePlaybackSync pending : ready) {
            PendingDevicePlaybackSync current = refreshPendingDevicePlaybackSync(level, pending);
            if (current != null) {
                applyDevicePlaybackSync(level, current);
            }
        }
    }

    /**
     * Keeps the queued sync when neither revision moved since queuing. Otherwise rebuilds it from
     * the current network around the recorded controller position, dropping it when that position
     * is not loaded or holds no speaker; the rebuilt entry keeps only the DJ-only flag of the
     * original.
     */
    @Nullable
    private static PendingDevicePlaybackSync refreshPendingDevicePlaybackSync(
        Level level,
        PendingDevicePlaybackSync pending
    ) {
        long networkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        long runtimeTopologyRevision = StageBoxSpeakerWireNetwork.getRuntimeTopologyRevision(level);
        if (pending.networkRevision() == networkRevision
            && pending.runtimeTopologyRevision() == runtimeTopologyRevision) {
            return pending;
        }

        if (!level.m_46805_(pending.controllerPos())
            || !(level.m_7702_(pending.controllerPos())
            instanceof StageBoxSpeakerBlockEntity controller)) {
            return null;
        }

        PlaybackNetworkContext context = controller.getPlaybackNetworkContext();
        StageBoxSpeakerBlockEntity currentController = resolveNetworkMaster(context.speakers());
        if (currentController == null) {
            return null;
        }
        return new PendingDevicePlaybackSync(
            currentController.m_58899_().m_7949_(),
            currentController.getPlaybackState(),
            isNetworkLogicallyPlaying(context.speakers()),
            isNetworkEffectivelyPlaying(context.speakers()),
            pending.djControllersOnly(),
            level.m_46467_(),
            networkRevision,
            runtimeTopologyRevision,
            context.membership()
        );
    }

    /**
     * Gives every present speaker the master's id, stamps the network revision, and reports
     * whether any id changed. syncImmediately decides whether changed speakers sync here; every
     * call in this class passes false and leaves syncing to the caller.
     */
    private static boolean assignAudioNetworkIds(
        List<StageBoxSpeakerBlockEntity> speakers,
        long networkRevision,
        boolean syncImmediately
    ) {
        long audioNetworkId = resolveAudioNetworkId(speakers);
        boolean changed = false;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.m_58901_()) {
                continue;
            }
            boolean speakerChanged = speaker.audioNetworkId != audioNetworkId;
            speaker.audioNetworkId = audioNetworkId;
            speaker.cachedSpeakerNetworkRevision = networkRevision;
            changed |= speakerChanged;
            if (speakerChanged && syncImmediately) {
                speaker.syncState();
            }
        }
        return changed;
    }

    /**
     * AUDIO_NETWORK_UNSET for a network without a present speaker.
     */
    private static long resolveAudioNetworkId(List<StageBoxSpeakerBlockEntity> speakers) {
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        return master == null ? AUDIO_NETWORK_UNSET : master.m_58899_().m_121878_();
    }

    private static int clampVolume(int volumePercent) {
        return Mth.m_14045_(volumePercent, 0, 100);
    }

    /**
     * The cached server duration wins when positive; otherwise the caller's value floored at 0,
     * which means unknown.
     */
    private static int resolveDurationTicks(String songPath, int fallbackDurationTicks) {
        int serverDurationTicks = StageBoxOggDurationCache.getDurationTicks(songPath);
        return serverDurationTicks > 0 ? serverDurationTicks : Math.max(0, fallbackDurationTicks);
    }

    /**
     * With a known duration, clamps into 0..duration-1: duration 1200 turns 1500 into 1199 and -5
     * into 0, and duration 1 allows only 0. With duration 0 only negatives are floored.
     */
    private static int clampPlaybackTicks(int playbackTicks, int durationTicks) {
        if (durationTicks > 0) {
            return Mth.m_14045_(playbackTicks, 0, Math.max(0, durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    private int getPlaybackTicksAt(long currentGameTime) {
        return clampPlaybackTicks(getElapsedPlaybackTicks(currentGameTime), playingDurationTicks);
    }

    /**
     * Without a start time the stored position is used, floored at 0.
     */
    private int getElapsedPlaybackTicks(long currentGameTime) {
        if (playStartGameTime == PLAY_START_UNSET) {
            return Math.max(0, playbackTicks);
        }
        return safeTickCount(currentGameTime - playStartGameTime);
    }

    /**
     * Back-dates the start by the stored position: a track at 300 gets start 700 at game time
     * 1000.
     */
    private void ensurePlayStartGameTime(long currentGameTime) {
        if (playStartGameTime == PLAY_START_UNSET) {
            playStartGameTime = currentGameTime - Math.max(0, playbackTicks);
        }
    }

    /**
     * Same computation as ensurePlayStartGameTime without writing the field, for read-only
     * merging.
     */
    private long resolvePlayStartGameTime(long currentGameTime) {
        return playStartGameTime == PLAY_START_UNSET
            ? currentGameTime - Math.max(0, playbackTicks)
            : playStartGameTime;
    }

    /**
     * Fits a long tick difference into int: negative differences, as with a start time in the
     * future, count as 0, and very large ones stop at Integer.MAX_VALUE.
     */
    private static int safeTickCount(long ticks) {
        if (ticks <= 0L) {
            return 0;
        }
        return ticks >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ticks;
    }

    /**
     * True only while the flag is set and the level still has no players; the first call that sees
     * players clears the flag for good.
     */
    private boolean preserveLoadedActiveBeforeFirstPlayer() {
        if (!preserveLoadedActiveUntilPlayer) {
            return false;
        }
        if (f_58857_ != null && f_58857_.m_6907_().isEmpty()) {
            return true;
        }

        preserveLoadedActiveUntilPlayer = false;
        return false;
    }

    /**
     * Compares squared distances from the point getSpeakerCenter computes for this position and
     * facing, so no square root is taken; any player of the level within 128 blocks counts, and a
     * missing f_58857_ means none.
     */
    private boolean hasNearbyPlayers() {
        if (f_58857_ == null) {
            return false;
        }

        Vec3 speakerCenter = StageBoxSpeakerBlock.getSpeakerCenter(f_58858_, getFacing());
        double rangeSqr = (double) SPEAKER_RANGE_BLOCKS * SPEAKER_RANGE_BLOCKS;
        for (Player player : f_58857_.m_6907_()) {
            if (player.m_20238_(speakerCenter) <= rangeSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * NORTH when the block state lacks the FACING property.
     */
    private Direction getFacing() {
        BlockState state = m_58900_();
        if (state.m_61138_(StageBoxSpeakerBlock.FACING)) {
            return state.m_61143_(StageBoxSpeakerBlock.FACING);
        }
        return Direction.NORTH;
    }

    /**
     * Meant to run on the master: picks the next song of the current playlist from a fresh library
     * scan and pushes it with a new revision. A playlist with one song or none stops the network
     * instead, keeping the song and duration but resetting the position.
     */
    private void playNextForConnectedNetworkOrStop(PlaybackNetworkContext connectedNetwork) {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, f_58857_.m_46467_());
        if (currentState == null || !currentState.playbackState().isPlaying() || currentState.playingSongPath().isEmpty()) {
            return;
        }

        int nextRevision = nextNetworkPlaybackRevision(speakers);
        StageBoxMusicLibrary.MusicLibrarySnapshot librarySnapshot = StageBoxMusicLibrary.scanLibrary();
        List<StageBoxMusicLibrary.MusicSong> songs = librarySnapshot.songsForPlaylist(currentState.playingPlaylistName());
        if (songs.size() <= 1) {
            NetworkPlaybackState stoppedState = new NetworkPlaybackState(
                currentState.selectedPlaylistName(),
                currentState.selectedSongPath(),
                currentState.playingPlaylistName(),
                currentState.playingSongPath(),
                StageBoxPlaybackState.STOPPED,
                nextRevision,
                0,
                currentState.durationTicks(),
                currentState.volumePercent(),
                PLAY_START_UNSET
            );
            applyNetworkPlaybackStateToNetwork(connectedNetwork, stoppedState);
            return;
        }

        int currentIndex = -1;
        for (int i = 0; i < songs.size(); i++) {
            // Matching ignores case against the stored song path.
            if (songs.get(i).relativePath().equalsIgnoreCase(currentState.playingSongPath())) {
                currentIndex = i;
                break;
            }
        }

        // Example with 4 songs: index 3 wraps to 0, index 1 goes to 2, and a song not found (-1)
        // restarts at 0.
        StageBoxMusicLibrary.MusicSong nextSong = songs.get(currentIndex < 0 ? 0 : (currentIndex + 1) % songs.size());
        // A fallback of 0 means an unknown duration when the cache has none, which turns off end
        // detection in serverTick for that song.
        int nextDurationTicks = resolveDurationTicks(nextSong.relativePath(), 0);
        NetworkPlaybackState nextState = new NetworkPlaybackState(
            nextSong.playlistName(),
            nextSong.relativePath(),
            nextSong.playlistName(),
            nextSong.relativePath(),
            StageBoxPlaybackState.PLAYING,
            nextRevision,
            0,
            nextDurationTicks,
            currentState.volumePercent(),
            f_58857_.m_46467_()
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, nextState);
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // Delegates to createMenu with the same arguments.
        return createMenu(containerId, playerInventory, player);
    }

    /**
     * Which controller position a stage light follows and whether the network is logically
     * playing.
     */
    public record StageLightDeviceContext(
        BlockPos controllerPos,
        boolean logicallyPlaying
    ) {
    }

    /**
     * Full playback fields shared across a network; every construction in this class leaves
     * playStartGameTime at PLAY_START_UNSET unless the state is PLAYING, and
     * applyNetworkPlaybackState enforces the same.
     */
    private record NetworkPlaybackState(
        String selectedPlaylistName,
        String selectedSongPath,
        String playingPlaylistName,
        String playingSongPath,
        StageBoxPlaybackState playbackState,
        int playbackRevision,
        int playbackTicks,
        int durationTicks,
        int volumePercent,
        long playStartGameTime
    ) {
    }

    /**
     * Snapshot taken when a sync is queued: controller, play flags, due time and the revisions
     * refreshPendingDevicePlaybackSync compares to detect a changed topology.
     */
    private record PendingDevicePlaybackSync(
        BlockPos controllerPos,
        StageBoxPlaybackState playbackState,
        boolean stageLightsPlaying,
        boolean effectivelyPlaying,
        boolean djControllersOnly,
        long applyAfterGameTime,
        long networkRevision,
        long runtimeTopologyRevision,
        DeviceMembership membership
    ) {
    }

    /**
     * Speakers of one network plus the positions of the devices connected to it.
     */
    private record PlaybackNetworkContext(
        List<StageBoxSpeakerBlockEntity> speakers,
        DeviceMembership membership
    ) {
        private static PlaybackNetworkContext from(StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot snapshot) {
            return new PlaybackNetworkContext(
                snapshot.speakers(),
                DeviceMembership.from(snapshot)
            );
        }
    }

    /**
     * Position sets per device kind; LED screens and pixel lights are listed by group root.
     */
    private record DeviceMembership(
        Set<BlockPos> stageLights,
        Set<BlockPos> ledScreenRoots,
        Set<BlockPos> pixelLightRoots,
        Set<BlockPos> trackingSpotlights,
        Set<BlockPos> smokeMachines,
        Set<BlockPos> sparkFountains,
        Set<BlockPos> djControllers,
        Set<BlockPos> floodlights
    ) {
        /**
         * Used when f_58857_ is null or f_46443_ is set, where no devices are reported.
         */
        private static DeviceMembership empty() {
            return new DeviceMembership(
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of()
            );
        }

        /**
         * Same conversions as cachePlaybackMembership, without storing anything on the speakers.
         */
        private static DeviceMembership from(StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot snapshot) {
            return new DeviceMembership(
                StageBoxSpeakerBlockEntity.lightPositions(snapshot.stageLights()),
                StageBoxSpeakerBlockEntity.immutablePositions(snapshot.ledScreenRoots()),
                StageBoxSpeakerBlockEntity.immutablePositions(snapshot.pixelLightRoots()),
                StageBoxSpeakerBlockEntity.trackingSpotlightPositions(snapshot.trackingSpotlights()),
                StageBoxSpeakerBlockEntity.smokeMachinePositions(snapshot.smokeMachines()),
                StageBoxSpeakerBlockEntity.sparkFountainPositions(snapshot.sparkFountains()),
                StageBoxSpeakerBlockEntity.djControllerPositions(snapshot.djControllers()),
                StageBoxSpeakerBlockEntity.immutablePositions(
                    snapshot.floodlights().stream().map(BlockEntity::m_58899_).toList()
                )
            );
        }
    }
}
