package com.example.stagebox.client.screen;
import com.example.stagebox.client.sound.StageBoxOggAudioCache;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerDjControllerListRequestPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineControlPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainControlPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListRequestPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    /**
     * Each type pairs a stable id with the translation key used for its tab label.
     */
    private enum DeviceType {
        STAGE_LIGHTS("stage_lights", "gui.stagebox.stage_lights"),
        LED_SCREEN("led_screen", "gui.stagebox.led_screens"),
        PIXEL_LIGHT("pixel_light", "gui.stagebox.pixel_lights"),
        TRACKING_SPOTLIGHT("tracking_spotlight", "gui.stagebox.tracking_spotlights"),
        SMOKE_MACHINE("smoke_machine", "gui.stagebox.smoke_machines"),
        SPARK_FOUNTAIN("spark_fountain", "gui.stagebox.spark_fountains"),
        DJ_CONTROLLER("dj_controller", "gui.stagebox.dj_controllers");

        private final String id;
        private final String translationKey;

        DeviceType(String id, String translationKey) {
            this.id = id;
            this.translationKey = translationKey;
        }

        public String getId() {
            return this.id;
        }

    }

    /**
     * Device that a hub view asked to open in detail. It is cleared once that device is found or
     * the user picks a row.
     */
    private StageBoxDeviceId hubDetailTarget;
    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
    private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingSongPath = "";
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
    private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();
    private int playlistScroll;
    private int songScroll;
    private int deviceTypeScroll;
    private int ledScreenScroll;
    private int pixelGroupScroll;
    private int trackingSpotlightScroll;
    private int smokeMachineScroll;
    private int sparkFountainScroll;
    private int djControllerScroll;
    private int playlistRows;
    private int songRows;
    private int deviceTypeRows;
    private int ledScreenRows;
    private int pixelGroupRows;
    private int trackingSpotlightRows;
    private int smokeMachineRows;
    private int sparkFountainRows;
    private int djControllerRows;
    /**
     * A selected index of -1 means no selection. The getters return null for any index outside the
     * current list.
     */
    private int selectedSmokeMachineIndex = -1;
    private int selectedSparkFountainIndex = -1;
    private int selectedDjControllerIndex = -1;
    private boolean smokeMachineActive;
    private boolean smokeMachineSync;
    /**
     * These defaults stay in the editor until a selected machine's settings are loaded.
     */
    private int smokeMachineMode = SmokeMachineMode.CONTINUOUS.ordinal();
    private int smokeMachineDensity = 100;
    private int smokeMachineOutputSpeed = 100;
    private int smokeMachineSpread = 75;
    private int smokeMachineRise = 60;
    private int smokeMachineLifetime = 120;
    private int smokeMachineFrequency = 100;
    private boolean smokeMachineEditorDirty;
    private boolean sparkFountainActive;
    private boolean sparkFountainSync;
    private int sparkFountainMode = SparkFountainMode.FOUNTAIN.ordinal();
    private int sparkFountainHeight = 7;
    private int sparkFountainWidth = 100;
    private int sparkFountainIntensity = 100;
    private int sparkFountainDensity = 100;
    private int sparkFountainDuration = 30;
    private int sparkFountainFrequency = 100;
    private int sparkFountainSparkle = 100;
    private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();
    private boolean sparkFountainEditorDirty;

    private int durationTicks;
    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    private boolean autoPaused;

    /**
     * The row is relative to the current scroll, and rows past the end of the list are ignored.
     * Clearing the hub target stops a pending hub jump from overriding this pick, and resetting
     * the dirty flag discards unsent edits.
     */
    private void selectVisibleSmokeMachine(int row) {
        int index = this.smokeMachineScroll + row;
        if (index < 0 || index >= this.smokeMachines.size()) {
            return;
        }

        this.hubDetailTarget = null;
        this.selectedSmokeMachineIndex = index;
        this.smokeMachineEditorDirty = false;
        this.syncSmokeMachineEditorFromSelected();
        this.updateButtonState();
    }

    /**
     * With no selection only active, sync and dirty are reset. The other editor fields keep their
     * last values and the messages are not refreshed.
     */
    private void syncSmokeMachineEditorFromSelected() {
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot machine = this.getSelectedSmokeMachine();
        if (machine == null) {
            this.smokeMachineActive = false;
            this.smokeMachineSync = false;
            this.smokeMachineEditorDirty = false;
            return;
        }

        SmokeMachineSettings settings = machine.settings();
        this.smokeMachineActive = settings.active();
        this.smokeMachineSync = settings.syncWithSpeaker();
        this.smokeMachineMode = settings.mode();
        this.smokeMachineDensity = settings.densityPercent();
        this.smokeMachineOutputSpeed = settings.outputSpeedPercent();
        this.smokeMachineSpread = settings.spreadPercent();
        this.smokeMachineRise = settings.risePercent();
        this.smokeMachineLifetime = settings.lifetimeTicks();
        this.smokeMachineFrequency = settings.frequencyPercent();
        this.smokeMachineEditorDirty = false;
        this.updateSmokeMachineEditorMessages();
    }

    /**
     * Settings are built from the editor fields in constructor order; changing that order sends
     * values into the wrong slots. The packet carries both the speaker position and the machine
     * position.
     */
    private void sendSmokeMachineControl() {
        if (!this.isSmokeMachineTabVisible()) {
            return;
        }
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot machine = this.getSelectedSmokeMachine();
        if (machine == null) {
            return;
        }

        SmokeMachineSettings settings = new SmokeMachineSettings(
                this.smokeMachineActive,
                this.smokeMachineSync,
                this.smokeMachineMode,
                this.smokeMachineDensity,
                this.smokeMachineOutputSpeed,
                this.smokeMachineSpread,
                this.smokeMachineRise,
                this.smokeMachineLifetime,
                this.smokeMachineFrequency);
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineControlPacket(
                this.f_97732_.getBlockPos(),
                machine.pos(),
                settings));
        // Clearing the dirty flag after sending lets the next list refresh overwrite the editor
        // again.
        this.smokeMachineEditorDirty = false;
    }

    /**
     * Power cannot be toggled while the machine follows the speaker. The toggle is sent at once,
     * unlike the sync toggle.
     */
    private void toggleSmokeMachinePower() {
        if (!this.isSmokeMachineTabVisible() || this.getSelectedSmokeMachine() == null || this.smokeMachineSync) {
            return;
        }

        this.smokeMachineActive = !this.smokeMachineActive;
        this.smokeMachineEditorDirty = true;
        this.updateSmokeMachineEditorMessages();
        this.sendSmokeMachineControl();
    }

    private void toggleSmokeMachineSync() {
        if (!this.isSmokeMachineTabVisible() || this.getSelectedSmokeMachine() == null) {
            return;
        }

        // This only marks the editor dirty; nothing is sent here, so the change stays local until
        // a control packet goes out.
        this.smokeMachineSync = !this.smokeMachineSync;
        this.smokeMachineEditorDirty = true;
        this.updateSmokeMachineEditorMessages();
    }

    private SpeakerSmokeMachineListPacket.SmokeMachineSnapshot getSelectedSmokeMachine() {
        if (this.selectedSmokeMachineIndex < 0 || this.selectedSmokeMachineIndex >= this.smokeMachines.size()) {
            return null;
        }
        return this.smokeMachines.get(this.selectedSmokeMachineIndex);
    }

    private BlockPos getSelectedSmokeMachinePos() {
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot machine = this.getSelectedSmokeMachine();
        return machine == null ? null : machine.pos();
    }

    /**
     * Same resolution as for spark fountains: an empty list gives -1, a position match wins, and
     * otherwise the old index falls back between 0 and size - 1.
     */
    private int resolveSelectedSmokeMachineIndex(BlockPos previousPos) {
        if (this.smokeMachines.isEmpty()) {
            return -1;
        }

        if (previousPos != null) {
            for (int i = 0; i < this.smokeMachines.size(); i++) {
                if (this.smokeMachines.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }

        return Mth.m_14045_(this.selectedSmokeMachineIndex, 0, this.smokeMachines.size() - 1);
    }

    public void handleSparkFountainList(BlockPos speakerPos, List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> fountains) {
        // Lists addressed to another speaker are ignored, so a late reply cannot overwrite this
        // screen.
        if (!this.f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }

        // While a spark-kind hub detail target is pending, its position takes precedence over the
        // current selection, so the refreshed list settles on the device picked from the hub.
        BlockPos previousPos = this.hubDetailTarget != null
                && this.hubDetailTarget.kind() == StageBoxDeviceId.Kind.SPARK ? this.hubDetailTarget.pos()
                : this.getSelectedSparkFountainPos();
        // Unsent local edits survive a refresh only when no hub target is pending, the editor is
        // dirty and a fountain was selected before the refresh.
        boolean preserveEditor = this.hubDetailTarget == null && this.sparkFountainEditorDirty && previousPos != null;
        // The incoming list is copied, so later changes by the caller cannot alter what this
        // screen shows; List.copyOf also rejects null elements.
        this.sparkFountains = List.copyOf(fountains);
        this.selectedSparkFountainIndex = this.resolveSelectedSparkFountainIndex(previousPos);
        // If the hub target is absent from the new list, the selection is cleared instead of
        // keeping the fallback index, so the editor never shows a different fountain.
        if (this.hubDetailTarget != null && this.hubDetailTarget.kind() == StageBoxDeviceId.Kind.SPARK
                && !this.hubDetailTarget.pos().equals(this.getSelectedSparkFountainPos())) {
            this.selectedSparkFountainIndex = -1;
        }
        // Scroll is re-bounded because the list may have shrunk. Math.max keeps the upper bound at
        // 0 when the list is shorter than the visible rows; 10 fountains in 4 rows give 6, 3
        // fountains give 0.
        this.sparkFountainScroll = Mth.m_14045_(this.sparkFountainScroll, 0, Math.max(0, this.sparkFountains.size() - this.sparkFountainRows));
        SpeakerSparkFountainListPacket.SparkFountainSnapshot selected = this.getSelectedSparkFountain();
        // The editor reloads from the snapshot unless edits are being kept and the same fountain,
        // matched by position, is still selected; an index shift alone does not discard edits.
        if (!preserveEditor || selected == null || !selected.pos().equals(previousPos)) {
            this.syncSparkFountainEditorFromSelected();
        }
        // Once the hub target is found, its row is scrolled to the top and the target is cleared.
        // If it is not found, selected is null, the target stays set and each later refresh tries
        // again.
        if (this.hubDetailTarget != null && selected != null && selected.pos().equals(this.hubDetailTarget.pos())) {
            this.sparkFountainScroll = Mth.m_14045_(this.selectedSparkFountainIndex, 0,
                    Math.max(0, this.sparkFountains.size() - this.sparkFountainRows));
            this.hubDetailTarget = null;
        }
        this.updateButtonState();
    }

    /**
     * Sent without checking for a connected speaker, unlike requestDjControllerList.
     */
    private void requestSparkFountainList() {
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainListRequestPacket(this.f_97732_.getBlockPos()));
    }

    /**
     * Same rules as selectVisibleSmokeMachine: the row is relative to the scroll, any pending hub
     * jump is cancelled and unsent edits are dropped.
     */
    private void selectVisibleSparkFountain(int row) {
        int index = this.sparkFountainScroll + row;
        if (index < 0 || index >= this.sparkFountains.size()) {
            return;
        }

        this.hubDetailTarget = null;
        this.selectedSparkFountainIndex = index;
        this.sparkFountainEditorDirty = false;
        this.syncSparkFountainEditorFromSelected();
        this.updateButtonState();
    }

    /**
     * With no selection only active, sync and dirty are reset. The other fields keep their last
     * values.
     */
    private void syncSparkFountainEditorFromSelected() {
        SpeakerSparkFountainListPacket.SparkFountainSnapshot fountain = this.getSelectedSparkFountain();
        if (fountain == null) {
            this.sparkFountainActive = false;
            this.sparkFountainSync = false;
            this.sparkFountainEditorDirty = false;
            return;
        }

        SparkFountainSettings settings = fountain.settings();
        this.sparkFountainActive = settings.active();
        this.sparkFountainSync = settings.syncWithSpeaker();
        this.sparkFountainMode = settings.mode();
        this.sparkFountainHeight = settings.heightBlocks();
        this.sparkFountainWidth = settings.widthPercent();
        this.sparkFountainIntensity = settings.intensityPercent();
        this.sparkFountainDensity = settings.densityPercent();
        this.sparkFountainDuration = settings.durationTicks();
        this.sparkFountainFrequency = settings.frequencyPercent();
        this.sparkFountainSparkle = settings.sparklePercent();
        this.sparkFountainColor = settings.color();
        this.sparkFountainEditorDirty = false;
        this.updateSparkFountainEditorMessages();
    }

    private void sendSparkFountainControl() {
        if (!this.isSparkFountainTabVisible()) {
            return;
        }
        SpeakerSparkFountainListPacket.SparkFountainSnapshot fountain = this.getSelectedSparkFountain();
        if (fountain == null) {
            return;
        }

        SparkFountainSettings settings = new SparkFountainSettings(
                this.sparkFountainActive,
                this.sparkFountainSync,
                this.sparkFountainMode,
                this.sparkFountainHeight,
                this.sparkFountainWidth,
                this.sparkFountainIntensity,
                this.sparkFountainDensity,
                this.sparkFountainDuration,
                this.sparkFountainFrequency,
                this.sparkFountainSparkle,
                this.sparkFountainColor);
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainControlPacket(
                this.f_97732_.getBlockPos(),
                fountain.pos(),
                settings));
        this.sparkFountainEditorDirty = false;
    }

    /**
     * Ignored while sync with the speaker is on; the toggle is sent immediately.
     */
    private void toggleSparkFountainPower() {
        if (!this.isSparkFountainTabVisible() || this.getSelectedSparkFountain() == null || this.sparkFountainSync) {
            return;
        }

        this.sparkFountainActive = !this.sparkFountainActive;
        this.sparkFountainEditorDirty = true;
        this.updateSparkFountainEditorMessages();
        this.sendSparkFountainControl();
    }

    private void toggleSparkFountainSync() {
        if (!this.isSparkFountainTabVisible() || this.getSelectedSparkFountain() == null) {
            return;
        }

        // Local change only; nothing is sent from here.
        this.sparkFountainSync = !this.sparkFountainSync;
        this.sparkFountainEditorDirty = true;
        this.updateSparkFountainEditorMessages();
    }

    private SpeakerSparkFountainListPacket.SparkFountainSnapshot getSelectedSparkFountain() {
        if (this.selectedSparkFountainIndex < 0 || this.selectedSparkFountainIndex >= this.sparkFountains.size()) {
            return null;
        }
        return this.sparkFountains.get(this.selectedSparkFountainIndex);
    }

    private BlockPos getSelectedSparkFountainPos() {
        SpeakerSparkFountainListPacket.SparkFountainSnapshot fountain = this.getSelectedSparkFountain();
        return fountain == null ? null : fountain.pos();
    }

    /**
     * Returns -1 for an empty list. Otherwise it returns the row matching the previous position,
     * or it falls back to the old index with bounds 0 and size - 1; with 3 fountains the bounds
     * are 0 and 2.
     */
    private int resolveSelectedSparkFountainIndex(BlockPos previousPos) {
        if (this.sparkFountains.isEmpty()) {
            return -1;
        }

        if (previousPos != null) {
            for (int i = 0; i < this.sparkFountains.size(); i++) {
                if (this.sparkFountains.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }

        return Mth.m_14045_(this.selectedSparkFountainIndex, 0, this.sparkFountains.size() - 1);
    }

    public void handleDjControllerList(BlockPos speakerPos, List<SpeakerDjControllerListPacket.DjControllerSnapshot> controllers) {
        if (!this.f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }

        // DJ controllers keep their selection by position only; there is no hub target or editor
        // to preserve.
        BlockPos previousPos = this.getSelectedDjControllerPos();
        this.djControllers = List.copyOf(controllers);
        this.selectedDjControllerIndex = this.resolveSelectedDjControllerIndex(previousPos);
        this.djControllerScroll = Mth.m_14045_(this.djControllerScroll, 0, Math.max(0, this.djControllers.size() - this.djControllerRows));
        this.updateButtonState();
    }

    private void requestDjControllerList() {
        // No request is sent unless the menu reports a connected speaker.
        if (!this.f_97732_.hasConnectedSpeaker()) {
            return;
        }

        StageBoxNetwork.sendToServer(new SpeakerDjControllerListRequestPacket(this.f_97732_.getBlockPos()));
    }

    private void selectVisibleDjController(int row) {
        int index = this.djControllerScroll + row;
        if (index < 0 || index >= this.djControllers.size()) {
            return;
        }

        this.selectedDjControllerIndex = index;
        this.updateButtonState();
    }

    private SpeakerDjControllerListPacket.DjControllerSnapshot getSelectedDjController() {
        if (this.selectedDjControllerIndex < 0 || this.selectedDjControllerIndex >= this.djControllers.size()) {
            return null;
        }
        return this.djControllers.get(this.selectedDjControllerIndex);
    }

    private BlockPos getSelectedDjControllerPos() {
        SpeakerDjControllerListPacket.DjControllerSnapshot dj = this.getSelectedDjController();
        return dj == null ? null : dj.pos();
    }

    /**
     * Same resolution as for spark fountains, by position first and then by the old index.
     */
    private int resolveSelectedDjControllerIndex(BlockPos previousPos) {
        if (this.djControllers.isEmpty()) {
            return -1;
        }

        if (previousPos != null) {
            for (int i = 0; i < this.djControllers.size(); i++) {
                if (this.djControllers.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }

        return Mth.m_14045_(this.selectedDjControllerIndex, 0, this.djControllers.size() - 1);
    }

    private void applyLocalSongSelection(StageBoxMusicLibrary.MusicSong song) {
        this.selectedPlaylistName = song.playlistName();
        this.selectedSongPath = song.relativePath();
    }

    /**
     * Falls back to the first visible song when the stored path is not in the library. Returns
     * null only when no songs are visible.
     */
    private StageBoxMusicLibrary.MusicSong getSelectedSong() {
        StageBoxMusicLibrary.MusicSong selectedSong = this.musicLibrary.findSong(this.selectedSongPath);
        if (selectedSong != null) {
            return selectedSong;
        }
        return this.visibleSongs.isEmpty() ? null : this.visibleSongs.get(0);
    }

    private static int findSongIndex(List<StageBoxMusicLibrary.MusicSong> songs, String songPath) {
        for (int i = 0; i < songs.size(); i++) {
            // Paths match case-insensitively; no match gives -1.
            if (songs.get(i).relativePath().equalsIgnoreCase(songPath)) {
                return i;
            }
        }
        return -1;
    }

    private void scrollPlaylists(int delta) {
        this.playlistScroll = Mth.m_14045_(this.playlistScroll + delta, 0, Math.max(0, this.visiblePlaylists.size() - this.playlistRows));
        this.updateButtonState();
    }

    private void scrollSongs(int delta) {
        this.songScroll = Mth.m_14045_(this.songScroll + delta, 0, Math.max(0, this.visibleSongs.size() - this.songRows));
        this.updateButtonState();
    }

    private void scrollDeviceTypes(int delta) {
        // The bound comes from the number of enum constants, so adding a DeviceType lengthens this
        // scroll range.
        this.deviceTypeScroll = Mth.m_14045_(this.deviceTypeScroll + delta, 0, Math.max(0, DeviceType.values().length - this.deviceTypeRows));
        this.updateButtonState();
    }

    private void scrollLedScreens(int delta) {
        this.ledScreenScroll = Mth.m_14045_(this.ledScreenScroll + delta, 0, Math.max(0, this.ledScreens.size() - this.ledScreenRows));
        this.updateButtonState();
    }

    private void scrollPixelGroups(int delta) {
        this.pixelGroupScroll = Mth.m_14045_(this.pixelGroupScroll + delta, 0, Math.max(0, this.pixelLightGroups.size() - this.pixelGroupRows));
        this.updateButtonState();
    }

    private void scrollTrackingSpotlights(int delta) {
        this.trackingSpotlightScroll = Mth.m_14045_(this.trackingSpotlightScroll + delta, 0, Math.max(0, this.trackingSpotlights.size() - this.trackingSpotlightRows));
        this.updateButtonState();
    }

    private void scrollSmokeMachines(int delta) {
        this.smokeMachineScroll = Mth.m_14045_(this.smokeMachineScroll + delta, 0, Math.max(0, this.smokeMachines.size() - this.smokeMachineRows));
        this.updateButtonState();
    }

    private void scrollSparkFountains(int delta) {
        this.sparkFountainScroll = Mth.m_14045_(this.sparkFountainScroll + delta, 0, Math.max(0, this.sparkFountains.size() - this.sparkFountainRows));
        this.updateButtonState();
    }

    private void scrollDjControllers(int delta) {
        this.djControllerScroll = Mth.m_14045_(this.djControllerScroll + delta, 0, Math.max(0, this.djControllers.size() - this.djControllerRows));
        this.updateButtonState();
    }

    private String getPlayingSongLabel() {
        if (this.playingSongPath.isBlank()) {
            return "-";
        }
        // An automatic pause shows the same marker as a real pause; a blank path shows "-".
        String prefix = this.playbackState.isPaused() || this.autoPaused ? "|| " : this.playbackState.isPlaying() ? "> " : "[] ";
        // A 15-character name becomes its first 9 characters plus "...", 12 in total.
        return prefix + trimText(StageBoxMusicLibrary.getSongDisplayName(this.playingSongPath), 12);
    }

    private int getPlayingTextColor() {
        // Auto-pause uses the paused colour, the same value used for PAUSED in
        // getPlaybackStateColor.
        if (this.playbackState.isPaused() || this.autoPaused) {
            return 0xFFD966;
        }
        return this.playbackState.isPlaying() ? 0x59FF8F : 0xBBBBBB;
    }

    private String getPlaybackStateTranslationKey() {
        // The switch expression has no default, so adding a playback state breaks compilation
        // until a case is added here and in getPlaybackStateColor.
        return switch (this.playbackState) {
            case PLAYING -> "gui.stagebox.playback_playing";
            case PAUSED -> "gui.stagebox.playback_paused";
            case STOPPED -> "gui.stagebox.playback_stopped";
        };
    }

    private int getPlaybackStateColor() {
        return switch (this.playbackState) {
            case PLAYING -> -10289254;
            case PAUSED -> 0xFFD966;
            case STOPPED -> -6443585;
        };
    }

    private int resolveDurationTicks(int syncedDurationTicks, String songPath) {
        // A positive synced duration wins; otherwise the duration comes from the local audio cache
        // for the path.
        if (syncedDurationTicks > 0) {
            return syncedDurationTicks;
        }
        return StageBoxOggAudioCache.getDurationTicks(songPath);
    }

    private int clampPlaybackTicks(int playbackTicks) {
        // With a known duration the bounds are 0 and duration - 1 (2400 ticks give 2399). An
        // unknown duration of 0 or less only keeps the value non-negative.
        if (this.durationTicks > 0) {
            return Mth.m_14045_(playbackTicks, 0, Math.max(0, this.durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    private static String trimText(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        // Below a maxLength of 3 the result is just "...", which is longer than maxLength; "abcd"
        // with 2 gives "...".
        return text.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    private Component fitComponentToWidth(Component component, int maxWidth) {
        if (this.f_96547_.m_92852_(component) <= maxWidth) {
            return component;
        }

        String ellipsis = "...";
        // The ellipsis width is reserved before cutting the text. Math.max keeps the available
        // width at 0 when maxWidth is narrower than the ellipsis.
        int availableWidth = Math.max(0, maxWidth - this.f_96547_.m_92895_(ellipsis));
        return Component.m_237113_(this.f_96547_.m_92834_(component.getString(), availableWidth) + ellipsis);
    }

}
