package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerLedScreenListRequestPacket;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLightControlPacket;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<AbstractWidget> musicWidgets = new ArrayList<>();
    private final List<AbstractWidget> deviceSidebarWidgets = new ArrayList<>();
    private final List<AbstractWidget> lightWidgets = new ArrayList<>();
    private final List<AbstractWidget> ledWidgets = new ArrayList<>();
    private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
    private final List<AbstractWidget> djControllerWidgets = new ArrayList<>();
    private final List<AbstractWidget> managerWidgets = new ArrayList<>();

    private boolean hubDetail;

    private EditBox managerNameBox;

    private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
    private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();
    private EditBox searchBox;
    private Button ledPowerButton;
    private Button ledColorButton;
    private Button ledModeButton;
    private Button ledSyncButton;
    private EditBox ledTextBox;
    private LedScreenSlider ledSpeedSlider;
    private LedScreenSlider ledBrightnessSlider;
    private LedScreenSlider ledTextScaleSlider;

    private String browsePlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private int playlistScroll;
    private int songScroll;
    private int deviceTypeScroll;
    private int ledScreenScroll;
    private int ledScreenRows;
    /**
     * -1 means no LED screen is selected.
     */
    private int selectedLedScreenIndex = -1;
    /**
     * 0xFFFFFF, the editor's starting text color.
     */
    private int ledColorRgb = 16777215;
    private int ledMode = 2;
    private boolean ledScreenOn = true;
    private boolean ledSyncWithSpeaker;

    private int pixelListRefreshTicks;
    private int trackingSpotlightListRefreshTicks;
    private int smokeMachineListRefreshTicks;
    private int sparkFountainListRefreshTicks;
    private int djControllerListRefreshTicks;

    private int volumePercent = 100;
    private int displayPlaybackTicks;
    private int durationTicks;
    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    private ScreenTab selectedTab = ScreenTab.MUSIC;

    private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;

    private boolean musicMarkerOnSong;
    /**
     * A device chosen on the manager page that is waiting for the LED screen list; cleared once
     * matched or once the user picks a screen.
     */
    private StageBoxDeviceId hubDetailTarget;

    private enum ScreenTab {
        MUSIC,
        DEVICES,
        MANAGER
    }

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

        public String getId() { return id; }
    }

    /** Refresh LED editor labels and unfocused sliders from the current editor state */
    private void updateLedEditorMessages() {
        if (ledPowerButton != null) {
            ledPowerButton.m_93666_(Component.m_237115_(ledScreenOn
                    ? "gui.stagebox.led_screen_on"
                    : "gui.stagebox.led_screen_off"));
            // The power button follows f_93624_ but is held off while the LED screen syncs with
            // the speaker.
            ledPowerButton.f_93623_ = ledPowerButton.f_93624_ && !ledSyncWithSpeaker;
        }
        if (ledSyncButton != null) {
            ledSyncButton.m_93666_(Component.m_237115_(ledSyncWithSpeaker
                    ? "gui.stagebox.led_sync_on"
                    : "gui.stagebox.led_sync_off"));
        }
        if (ledColorButton != null) {
            ledColorButton.m_93666_(Component.m_237110_(
                    "gui.stagebox.led_color", getLedTextColorName(ledColorRgb)));
        }
        if (ledModeButton != null) {
            ledModeButton.m_93666_(Component.m_237110_(
                    "gui.stagebox.led_mode", getLedModeName(ledMode)));
        }
        // Sliders that report m_93696_ keep their position rather than being reset from the editor
        // state.
        if (ledSpeedSlider != null && !ledSpeedSlider.m_93696_()) {
            ledSpeedSlider.syncValue();
        }
        if (ledBrightnessSlider != null && !ledBrightnessSlider.m_93696_()) {
            ledBrightnessSlider.syncValue();
        }
        if (ledTextScaleSlider != null && !ledTextScaleSlider.m_93696_()) {
            ledTextScaleSlider.syncValue();
        }
    }

    /** Update visibility, availability and labels of one stage-light control group */
    private void updateLightGroup(boolean visible, boolean available, boolean enabled,
            boolean synced, int speedPercent, int colorRgb, int effectMode, int brightnessPercent,
            int beamSizePercent, int beamRangeBlocks, StageLightType lightType,
            Button toggle, Button sync, Button color, Button effect,
            StageLightSpeedSlider speed, StageLightBrightnessSlider brightness,
            StageLightBeamSizeSlider beamSize, StageLightBeamRangeSlider beamRange) {
        if (toggle != null) {
            toggle.f_93624_ = visible;
            // The power toggle is held off while the group is synced. The sync button stays usable
            // so sync can be turned off.
            toggle.f_93623_ = visible && available && !synced;
            toggle.m_93666_(Component.m_237115_(enabled
                    ? "gui.stagebox.light_power_on"
                    : "gui.stagebox.light_power_off"));
        }
        if (sync != null) {
            sync.f_93624_ = visible;
            sync.f_93623_ = visible && available;
            sync.m_93666_(Component.m_237115_(synced
                    ? "gui.stagebox.light_sync_on"
                    : "gui.stagebox.light_sync_off"));
        }
        if (color != null) {
            color.f_93624_ = visible;
            color.f_93623_ = visible && available;
            color.m_93666_(Component.m_237110_(
                    "gui.stagebox.light_color", getStageLightColorName(colorRgb)));
        }
        if (effect != null) {
            effect.f_93624_ = visible;
            effect.f_93623_ = visible && available;
            effect.m_93666_(Component.m_237110_(
                    "gui.stagebox.light_effect",
                    getStageLightEffectName(lightType, effectMode)));
        }
        if (speed != null) {
            speed.f_93624_ = visible;
            speed.f_93623_ = visible && available;
            // Sliders that report m_93696_ are not overwritten with the incoming value.
            if (!speed.m_93696_()) {
                speed.setSpeedPercent(speedPercent);
            }
        }
        if (brightness != null) {
            brightness.f_93624_ = visible;
            brightness.f_93623_ = visible && available;
            if (!brightness.m_93696_()) {
                brightness.setBrightnessPercent(brightnessPercent);
            }
        }
        if (beamSize != null) {
            beamSize.f_93624_ = visible;
            beamSize.f_93623_ = visible && available;
            if (!beamSize.m_93696_()) {
                beamSize.setBeamSizePercent(beamSizePercent);
            }
        }
        if (beamRange != null) {
            beamRange.f_93624_ = visible;
            beamRange.f_93623_ = visible && available;
            if (!beamRange.m_93696_()) {
                beamRange.setBeamRangeBlocks(beamRangeBlocks);
            }
        }
    }

    private void selectVisibleDeviceType(int visibleSlot) {
        // The slot is relative to the scrolled sidebar. Indexes outside the enum are ignored.
        int actualIndex = deviceTypeScroll + visibleSlot;
        DeviceType[] types = DeviceType.values();
        if (actualIndex < 0 || actualIndex >= types.length) {
            return;
        }

        DeviceType selected = types[actualIndex];
        selectDeviceType(selected);
    }

    /** Switch device families and fetch peripheral lists when needed */
    private void selectDeviceType(DeviceType selected) {
        // Reselecting the current type does nothing, so repeated clicks neither refetch lists nor
        // reset focus.
        if (selectedDeviceType == selected) {
            return;
        }

        // Focus is dropped before the page changes, for all three edit boxes whichever page owns
        // them.
        clearPageFocus();
        selectedDeviceType = selected;
        // Peripheral types reset their refresh counter and request their list right away. Stage
        // lights and LED screens request nothing here.
        if (selected == DeviceType.PIXEL_LIGHT) {
            pixelListRefreshTicks = 0;
            requestPixelLightList();
        } else if (selected == DeviceType.TRACKING_SPOTLIGHT) {
            trackingSpotlightListRefreshTicks = 0;
            requestTrackingSpotlightList();
        } else if (selected == DeviceType.SMOKE_MACHINE) {
            smokeMachineListRefreshTicks = 0;
            requestSmokeMachineList();
        } else if (selected == DeviceType.SPARK_FOUNTAIN) {
            sparkFountainListRefreshTicks = 0;
            requestSparkFountainList();
        } else if (selected == DeviceType.DJ_CONTROLLER) {
            djControllerListRefreshTicks = 0;
            requestDjControllerList();
        }
        rebuildPageWidgets();
        updateButtonState();
    }

    private void clearPageFocus() {
        if (searchBox != null) {
            searchBox.m_93692_(false);
        }
        if (ledTextBox != null) {
            ledTextBox.m_93692_(false);
        }
        if (managerNameBox != null) {
            managerNameBox.m_93692_(false);
        }
        m_7522_(null);
    }

    /**
     * Both flags take the same value, so a group is shown and usable together or not at all.
     */
    private static void setWidgetGroupVisible(List<AbstractWidget> widgets, boolean visible) {
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
    }

    private void rebuildPageWidgets() {
        // Every group is removed first, so only the groups mounted below stay on screen.
        clearPageWidgets();
        if (selectedTab == ScreenTab.MUSIC) {
            mountWidgetGroup(musicWidgets);
            return;
        }

        if (selectedTab == ScreenTab.MANAGER) {
            mountWidgetGroup(managerWidgets);
            return;
        }

        // The devices tab mounts managerWidgets too, below the page for the chosen device.
        mountWidgetGroup(managerWidgets);
        if (hubDetail) {
            if (selectedDeviceType == DeviceType.STAGE_LIGHTS) {
                mountWidgetGroup(lightWidgets);
            } else if (selectedDeviceType == DeviceType.LED_SCREEN) {
                mountWidgetGroup(ledWidgets);
            } else if (selectedDeviceType == DeviceType.PIXEL_LIGHT) {
                mountWidgetGroup(pixelWidgets);
            } else if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
                mountWidgetGroup(trackingSpotlightWidgets);
            } else if (selectedDeviceType == DeviceType.SMOKE_MACHINE) {
                mountWidgetGroup(smokeMachineWidgets);
            } else if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
                mountWidgetGroup(sparkFountainWidgets);
            } else {
                mountWidgetGroup(djControllerWidgets);
            }
            return;
        }

        // Outside hub detail, the page follows the kind of the selected manager device. Nothing
        // extra is mounted when no device is selected, when it is offline, or when its kind has no
        // page here.
        StageBoxDevicePackets.Device selected = selectedManagerDevice();
        if (selected == null || !selected.online()) {
            return;
        }
        switch (selected.id().kind()) {
            case LED_SCREEN -> mountWidgetGroup(ledWidgets);
            case PIXEL_LIGHT -> mountWidgetGroup(pixelWidgets);
            case SPOTLIGHT -> mountWidgetGroup(trackingSpotlightWidgets);
            case SMOKE -> mountWidgetGroup(smokeMachineWidgets);
            case SPARK -> mountWidgetGroup(sparkFountainWidgets);
            default -> { }
        }
    }

    /** Remove the widgets of every page before the active one is mounted again */
    private void clearPageWidgets() {
        removeWidgetGroup(musicWidgets);
        removeWidgetGroup(deviceSidebarWidgets);
        removeWidgetGroup(lightWidgets);
        removeWidgetGroup(ledWidgets);
        removeWidgetGroup(pixelWidgets);
        removeWidgetGroup(trackingSpotlightWidgets);
        removeWidgetGroup(smokeMachineWidgets);
        removeWidgetGroup(sparkFountainWidgets);
        removeWidgetGroup(djControllerWidgets);
        removeWidgetGroup(managerWidgets);
    }

    private void removeWidgetGroup(List<AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            m_169411_(widget);
        }
    }

    private void mountWidgetGroup(List<AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            m_142416_(widget);
        }
    }

    /**
     * Rows are 20 pixels high, with 2 pixels of slack, and there is always at least one. For
     * example, top 40 and bottom 118 give (78 + 2) / 20 = 4. Bottom above top gives 1.
     */
    private static int calculateVisibleRows(int top, int bottom) {
        return Math.max(1, (Math.max(0, bottom - top) + 2) / 20);
    }

    private void selectVisiblePlaylist(int visibleRow) {
        int index = playlistScroll + visibleRow;
        if (index < 0 || index >= visiblePlaylists.size()) {
            return;
        }
        musicMarkerOnSong = false;
        browsePlaylistName = visiblePlaylists.get(index).name();
        songScroll = 0;
        rebuildSongList();
        updateButtonState();
    }

    private void selectVisibleSong(int visibleRow) {
        int index = songScroll + visibleRow;
        if (index < 0 || index >= visibleSongs.size()) {
            return;
        }

        musicMarkerOnSong = true;
        StageBoxMusicLibrary.MusicSong song = visibleSongs.get(index);
        // While music plays, clicking a song switches playback to it. Otherwise the song is only
        // selected on the speaker.
        if (playbackState.isPlaying()) {
            playSong(song);
        } else {
            applyLocalSongSelection(song);
            sendSpeakerAction(SpeakerActionPacket.Action.SELECT, song, volumePercent);
        }
    }

    private void playSelectedSong() {
        StageBoxMusicLibrary.MusicSong selected = getSelectedSong();
        // With nothing selected, this falls back to the first visible song. With no songs,
        // playSong receives null and returns.
        if (selected == null && !visibleSongs.isEmpty()) {
            selected = visibleSongs.get(0);
        }
        playSong(selected);
    }

    private void playNextSong() {
        if (visibleSongs.isEmpty()) {
            return;
        }

        // The playing song is the anchor when there is one; otherwise the selection is used.
        String anchor = playingSongPath.isBlank() ? selectedSongPath : playingSongPath;
        int currentIndex = findSongIndex(visibleSongs, anchor);
        // Wraps to the first song after the last. An anchor missing from the list, such as a song
        // from another playlist, starts at index 0.
        int nextIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % visibleSongs.size();
        playSong(visibleSongs.get(nextIndex));
    }

    private void playPreviousSong() {
        if (visibleSongs.isEmpty()) {
            return;
        }

        String anchor = playingSongPath.isBlank() ? selectedSongPath : playingSongPath;
        int currentIndex = findSongIndex(visibleSongs, anchor);
        // Adding the size before the modulo keeps the index non-negative. For example, index 0 of
        // 5 songs gives (0 - 1 + 5) % 5 = 4.
        int previousIndex = currentIndex < 0
                ? 0
                : (currentIndex - 1 + visibleSongs.size()) % visibleSongs.size();
        playSong(visibleSongs.get(previousIndex));
    }

    private void togglePauseResume() {
        if (!f_97732_.hasConnectedSpeaker()) {
            return;
        }

        // A stopped speaker is neither playing nor paused, so nothing is sent.
        if (playbackState.isPlaying()) {
            StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                    SpeakerActionPacket.Action.PAUSE, "", "", volumePercent, displayPlaybackTicks,
                    durationTicks));
        } else if (playbackState.isPaused()) {
            StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                    SpeakerActionPacket.Action.RESUME, "", "", volumePercent, displayPlaybackTicks,
                    durationTicks));
        }
    }

    private void playSong(StageBoxMusicLibrary.MusicSong song) {
        if (song == null || !f_97732_.hasConnectedSpeaker()) {
            return;
        }

        // The browsed playlist switches to the song's own playlist, so the rebuilt list contains
        // the song before it is marked.
        browsePlaylistName = song.playlistName();
        rebuildSongList();
        applyLocalSongSelection(song);
        // Playback always starts at tick 0.
        sendSpeakerAction(SpeakerActionPacket.Action.PLAY, song, volumePercent, 0,
                resolveDurationTicks(0, song.relativePath()));
    }

    private void stopPlaying() {
        if (!f_97732_.hasConnectedSpeaker()) {
            return;
        }

        StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                SpeakerActionPacket.Action.STOP, "", "", volumePercent, 0, durationTicks));
    }

    /** Clamp and send a volume change to the connected speaker */
    private void sendVolumeUpdate(int volumePercent) {
        // Without a speaker, the local volume is left unchanged as well.
        if (!f_97732_.hasConnectedSpeaker()) {
            return;
        }

        // The volume is limited to 0..100; for example, 130 is sent as 100.
        this.volumePercent = Mth.m_14045_(volumePercent, 0, 100);
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                SpeakerActionPacket.Action.VOLUME, "", "", this.volumePercent,
                displayPlaybackTicks, durationTicks));
    }

    /** Clamp and send a seek position for the playing song */
    private void sendSeekUpdate(int ticks) {
        // Seeking needs a playing song path, because the packet names that song.
        if (playingSongPath.isBlank() || !f_97732_.hasConnectedSpeaker()) {
            return;
        }

        displayPlaybackTicks = clampPlaybackTicks(ticks);
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                SpeakerActionPacket.Action.SEEK, playingPlaylistName, playingSongPath, volumePercent,
                displayPlaybackTicks, durationTicks));
    }

    private void sendSpeakerAction(SpeakerActionPacket.Action action,
            StageBoxMusicLibrary.MusicSong song, int volumePercent) {
        // Sends tick 0, with the duration resolved for that song from tick 0.
        sendSpeakerAction(action, song, volumePercent, 0,
                resolveDurationTicks(0, song.relativePath()));
    }

    /** Send a speaker action for a song to the server */
    private void sendSpeakerAction(SpeakerActionPacket.Action action,
            StageBoxMusicLibrary.MusicSong song, int volumePercent, int playbackTicks,
            int durationTicks) {
        if (!f_97732_.hasConnectedSpeaker()) {
            return;
        }

        StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(), action,
                song.playlistName(), song.relativePath(), volumePercent, playbackTicks,
                durationTicks));
    }

    private void sendLightControl(StageLightType lightType,
            StageLightControlPacket.Action action, int value) {
        // LASER checks for laser lights; every other light type checks for disco ball lights.
        boolean connected = lightType == StageLightType.LASER
                ? f_97732_.hasLaserLights()
                : f_97732_.hasDiscoBallLights();
        // Nothing is sent unless the light tab is visible and the matching lights are connected.
        if (!isLightTabVisible() || !connected) {
            return;
        }

        StageBoxNetwork.sendToServer(new StageLightControlPacket(f_97732_.getBlockPos(),
                lightType, action, value));
    }

    public void handleLedScreenList(BlockPos speakerPos,
            List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens) {
        // Lists addressed to another speaker are ignored, because this screen edits only its own
        // block position.
        if (!f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }

        // A pending hub target's position takes precedence over the current selection, so an LED
        // screen picked on the manager page can be found again after the list is replaced. When
        // the target exists, previousRoot is its non-null position, which the equals check below
        // relies on.
        BlockPos previousRoot = hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.LED_SCREEN
                ? hubDetailTarget.pos()
                : getSelectedLedScreenRoot();
        this.ledScreens = List.copyOf(ledScreens);
        selectedLedScreenIndex = resolveSelectedLedScreenIndex(previousRoot);
        // If the pending target is not in the new list, the selection is cleared rather than left
        // on another screen. The target stays set, so a later list can still match it.
        if (hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.LED_SCREEN
                && !hubDetailTarget.pos().equals(getSelectedLedScreenRoot())) {
            selectedLedScreenIndex = -1;
        }
        // The scroll is clamped to the new list size. For example, 10 screens with 4 rows allow
        // 0..6, and a list shorter than the rows forces 0.
        ledScreenScroll = Mth.m_14045_(ledScreenScroll, 0,
                Math.max(0, this.ledScreens.size() - ledScreenRows));
        // The editor reloads only after the index is resolved, so it reflects the screen now
        // selected or the cleared state.
        syncLedEditorFromSelected();
        // The target is consumed only once it matched. The list then scrolls to it, clamped so the
        // last page stays full. For example, index 8 with 10 screens and 4 rows scrolls to 6.
        if (hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.LED_SCREEN
                && previousRoot.equals(getSelectedLedScreenRoot())) {
            ledScreenScroll = Mth.m_14045_(selectedLedScreenIndex, 0,
                    Math.max(0, this.ledScreens.size() - ledScreenRows));
            hubDetailTarget = null;
        }
        updateButtonState();
    }

    private void requestLedScreenList() {
        StageBoxNetwork.sendToServer(
                new SpeakerLedScreenListRequestPacket(f_97732_.getBlockPos()));
    }

    private void selectVisibleLedScreen(int visibleRow) {
        int index = ledScreenScroll + visibleRow;
        if (index < 0 || index >= ledScreens.size()) {
            return;
        }

        // Dropping the pending hub target keeps a later list refresh from moving the selection
        // back to it.
        hubDetailTarget = null;
        selectedLedScreenIndex = index;
        syncLedEditorFromSelected();
        updateButtonState();
    }
}
