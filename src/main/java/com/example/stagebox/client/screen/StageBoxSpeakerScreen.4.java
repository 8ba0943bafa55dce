package com.example.stagebox.client.screen;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import org.lwjgl.glfw.GLFW;

/**
 * Menu screen for a speaker, with music, device hub and manager tabs. While a speaker is
 * connected, it polls its device lists on per-call countdowns and keeps a local estimate of the
 * playback position between server updates.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private static final ResourceLocation GUIDE_POINT_DOWN = new ResourceLocation(
            "stagebox",
            "textures/gui/guide_point_down.png"
    );

    private final List<Button> playlistButtons = new ArrayList<>();
    private final List<Button> songButtons = new ArrayList<>();
    private final List<Button> djControllerButtons = new ArrayList<>();
    private final List<Button> hubTypeButtons = new ArrayList<>();
    private final List<Button> hubDeviceButtons = new ArrayList<>();
    private final List<Button> hubGroupButtons = new ArrayList<>();
    private StageBoxDeviceId managerSelectedDevice;
    private int hubControlScroll;
    private int hubControlTotal;
    private boolean hubQuick;
    private boolean hubDetail;
    private boolean hubRenameDevice;
    private boolean musicMarkerOnSong;
    private boolean deviceMarkerOnType;
    /**
     * Starts at 40, so the first hub list request is sent after 40 countdown steps. The per-device
     * counters start at 0 and request on the first call instead.
     */
    private int hubListRefreshTicks = 40;
    private EditBox managerNameBox;
    private EditBox managerGroupNameBox;
    private final RandomSource random = RandomSource.m_216327_();

    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
    private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();

    private EditBox searchBox;
    private VolumeSlider volumeSlider;
    private ProgressSlider progressSlider;
    private EditBox ledTextBox;

    private String browsePlaylistName = "";
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
    private int playlistScroll;
    private int songScroll;
    private int playlistRows;
    private int songRows;
    /**
     * Holds -1 while no spark fountain is selected.
     */
    private int selectedSparkFountainIndex = -1;
    private int pixelListRefreshTicks;
    private int trackingSpotlightListRefreshTicks;
    private int smokeMachineListRefreshTicks;
    private int sparkFountainListRefreshTicks;
    private int djControllerListRefreshTicks;
    private int volumePercent = 100;
    private int displayPlaybackTicks;
    private int durationTicks;
    /**
     * Holds -1 until the first sync, as a value no real position can have.
     */
    private int lastSyncedPlaybackTicks = -1;
    /**
     * These start values can never equal a synced revision paired with a real tick count, so the
     * first block entity sync always takes over the position.
     */
    private int lastSyncedPlaybackRevision = Integer.MIN_VALUE;
    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    private boolean autoPaused;
    private boolean shuffleSongs;
    private ScreenTab selectedTab = ScreenTab.MUSIC;
    private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;
    private boolean draggingHubScrollbar;
    private int hubScrollbarGrabY;

    /**
     * Draws the spark fountain header, the count and either an empty hint or the selected
     * fountain's name and coordinates. It returns early on an empty list, so no selection text is
     * drawn then.
     */
    private void renderSparkFountainLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.spark_fountains"), 130, 38, -13437185, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.spark_fountain_count", this.sparkFountains.size()), 130, 48, -6443585, false);
        if (this.sparkFountains.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.spark_fountains_empty"), 130, 82, 96, 16756912);
            return;
        }
        var selected = getSelectedSparkFountain();
        if (selected != null) {
            guiGraphics.m_280614_(
                    this.f_96547_,
                    fitComponentToWidth(hubDetailName(StageBoxDeviceId.Kind.SPARK, selected.pos(), Component.m_237110_("gui.stagebox.spark_fountain_entry", this.selectedSparkFountainIndex + 1)), 160),
                    244,
                    38,
                    -45149,
                    false
            );
            guiGraphics.m_280614_(
                    this.f_96547_,
                    Component.m_237110_("gui.stagebox.spark_fountain_position", selected.pos().m_123341_(), selected.pos().m_123342_(), selected.pos().m_123343_()),
                    244,
                    48,
                    -6443585,
                    false
            );
        }
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        syncStateFromBlockEntity();
        if (this.ledTextBox != null && this.ledTextBox.f_93624_) {
            this.ledTextBox.m_94120_();
        }
        if (this.managerNameBox != null && this.managerNameBox.f_93624_) {
            this.managerNameBox.m_94120_();
        }
        if (this.managerGroupNameBox != null && this.managerGroupNameBox.f_93624_) {
            this.managerGroupNameBox.m_94120_();
        }
        tickDisplayProgress();
        // With no connected speaker, no list requests go out, but button state is still refreshed.
        if (!this.f_97732_.hasConnectedSpeaker()) {
            updateButtonState();
            return;
        }
        // The hub list is not polled while a detail view is open. The counter counts 40 down to 0
        // and then requests, so a request goes out every 41 calls.
        if ((selectedTab == ScreenTab.DEVICES || selectedTab == ScreenTab.MANAGER) && !this.hubDetail) {
            if (this.hubListRefreshTicks <= 0) {
                requestManagerList();
                this.hubListRefreshTicks = 40;
            } else {
                this.hubListRefreshTicks--;
            }
        }
        // Each visible device tab polls on its own counter: a request at 0, then a reset to 20, so
        // one request every 21 calls.
        if (isPixelLightTabVisible()) {
            if (this.pixelListRefreshTicks <= 0) {
                requestPixelLightList();
                this.pixelListRefreshTicks = 20;
            } else {
                this.pixelListRefreshTicks--;
            }
        }
        if (isTrackingSpotlightTabVisible()) {
            if (this.trackingSpotlightListRefreshTicks <= 0) {
                requestTrackingSpotlightList();
                this.trackingSpotlightListRefreshTicks = 20;
            } else {
                this.trackingSpotlightListRefreshTicks--;
            }
        }
        if (isSmokeMachineTabVisible()) {
            if (this.smokeMachineListRefreshTicks <= 0) {
                requestSmokeMachineList();
                this.smokeMachineListRefreshTicks = 20;
            } else {
                this.smokeMachineListRefreshTicks--;
            }
        }
        if (isSparkFountainTabVisible()) {
            if (this.sparkFountainListRefreshTicks <= 0) {
                requestSparkFountainList();
                this.sparkFountainListRefreshTicks = 20;
            } else {
                this.sparkFountainListRefreshTicks--;
            }
        }
        if (isDjControllerTabVisible()) {
            if (this.djControllerListRefreshTicks <= 0) {
                requestDjControllerList();
                this.djControllerListRefreshTicks = 20;
            } else {
                this.djControllerListRefreshTicks--;
            }
        }
        updateButtonState();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        renderGuidanceSticker(guiGraphics);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    /**
     * Picks the list whose selected row gets the pointer sticker. Each list's viewport starts at a
     * different height, so rows scrolled above it get no marker.
     */
    private void renderGuidanceSticker(GuiGraphics graphics) {
        if (this.selectedTab == ScreenTab.MUSIC) {
            renderSelectedMarker(graphics, this.musicMarkerOnSong ? this.songButtons : this.playlistButtons, this.f_97736_ + (this.musicMarkerOnSong ? 68 : 54));
        } else if (this.selectedTab == ScreenTab.DEVICES && !this.hubQuick && !this.hubDetail) {
            renderSelectedMarker(graphics, this.deviceMarkerOnType || managerSelectedDevice == null ? hubTypeButtons : hubDeviceButtons, this.f_97736_ + 53);
        } else if (isDjControllerTabVisible()) {
            renderSelectedMarker(graphics, djControllerButtons, this.f_97736_ + 62);
        } else if (this.selectedTab == ScreenTab.MANAGER && !this.hubQuick) {
            renderSelectedMarker(graphics, hubGroupButtons, this.f_97736_ + 53);
        }
    }

    /**
     * Marks only the first visible, selected row that lies fully between viewportTop and the
     * content bottom. The sticker sits 18 pixels above the row but never higher than f_97736_ +
     * 40.
     */
    private void renderSelectedMarker(GuiGraphics graphics, List<Button> buttons, int viewportTop) {
        int viewportBottom = this.f_97736_ + contentBottom();
        for (Button button : buttons) {
            if (button.f_93624_
                    && button instanceof StageBoxButton row
                    && row.selected
                    && button.m_252907_() >= viewportTop
                    && button.m_252907_() + button.m_93694_() <= viewportBottom) {
                graphics.m_280411_(GUIDE_POINT_DOWN, button.m_252754_() + 6, Math.max(button.m_252907_() - 18, this.f_97736_ + 40), 30, 30, 0.0F, 0.0F, 512, 512, 512, 512);
                return;
            }
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape always reaches the superclass. Any other key matched by f_92092_ is consumed
        // here, so the superclass never acts on it.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Shown only in the device list view, and only when there are more control rows than fit. This
     * is what keeps the divisors in the scrollbar math above zero.
     */
    private boolean hasHubScrollbar() {
        return selectedTab == ScreenTab.DEVICES && !hubQuick && !hubDetail && !hubRenameDevice
                && hubControlTotal > hubControlRows();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && hasHubScrollbar()
                && isInside(mouseX, mouseY, this.f_97735_ + this.f_97726_ - 18, this.f_97736_ + 53, 4, hubScrollbarTrackHeight())) {
            // Commits the focused slider's value before the control rows move under it.
            if (this.m_7222_() instanceof HubDeviceSlider slider) {
                slider.commit();
            }
            int trackY = this.f_97736_ + 53;
            int travel = hubScrollbarTrackHeight() - hubScrollbarThumbHeight();
            // The divisor is positive here because hasHubScrollbar() requires hubControlTotal >
            // hubControlRows().
            int thumbY = trackY + travel * hubControlScroll / (hubControlTotal - hubControlRows());
            // A press on the thumb keeps the cursor's offset into it, so the thumb does not jump.
            // A press elsewhere on the track centres the thumb on the cursor: with a thumb height
            // of 20 the grab offset is 10.
            hubScrollbarGrabY = (int) mouseY - thumbY;
            if (mouseY < thumbY || mouseY >= thumbY + hubScrollbarThumbHeight()) {
                hubScrollbarGrabY = hubScrollbarThumbHeight() / 2;
            }
            draggingHubScrollbar = true;
            dragHubScrollbar(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Once a drag starts, it follows the pointer anywhere until the button is released, even
        // off the track.
        if (button == 0 && draggingHubScrollbar) {
            dragHubScrollbar(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingHubScrollbar) {
            draggingHubScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void dragHubScrollbar(double mouseY) {
        // Maps the thumb position back to a row offset. With travel 100, maxScroll 7 and
        // thumbOffset 50: 350 / 100 = 3.5, which rounds to 4.
        int travel = hubScrollbarTrackHeight() - hubScrollbarThumbHeight();
        int maxScroll = hubControlTotal - hubControlRows();
        // Guards the division below when the thumb fills the track or all rows fit.
        if (travel <= 0 || maxScroll <= 0) {
            return;
        }
        int thumbOffset = Mth.m_14045_((int) mouseY - this.f_97736_ - 53 - hubScrollbarGrabY, 0, travel);
        int scroll = Math.round((float) (thumbOffset * maxScroll) / travel);
        // Buttons are rebuilt only when the row offset really changes.
        if (scroll != hubControlScroll) {
            hubControlScroll = scroll;
            updateButtonState();
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Positive delta moves toward the start of a list, any other value toward the end. Only
        // the direction is used, never the size.
        int step = delta > 0 ? -1 : 1;
        int legacyContentHeight = 184;
        boolean insideHub = isInside(mouseX, mouseY, this.f_97735_ + 8, this.f_97736_ + 32, this.f_97726_ - 16, contentBottom() - 32);
        // Quick hub: each column scrolls its own list.
        if ((selectedTab == ScreenTab.MANAGER || selectedTab == ScreenTab.DEVICES) && hubQuick) {
            if (!insideHub) {
                return super.m_6050_(mouseX, mouseY, delta);
            }
            // Column borders in the quick hub are at x offsets 143 and 276 from f_97735_.
            if (mouseX < this.f_97735_ + 143) {
                scrollQuickAvailable(step);
            } else if (mouseX < this.f_97735_ + 276) {
                scrollQuickSelected(step);
            } else {
                scrollQuickSettings(step);
            }
            return true;
        }
        // Manager: groups, available devices and members scroll separately.
        if (selectedTab == ScreenTab.MANAGER) {
            if (!insideHub) {
                return super.m_6050_(mouseX, mouseY, delta);
            }
            if (mouseX < this.f_97735_ + 120) {
                scrollHubGroups(step);
            } else if (mouseX < this.f_97735_ + 258) {
                scrollHubAvailable(step);
            } else {
                scrollHubMembers(step);
            }
            return true;
        }
        // Device hub: the middle column scrolls the device list, the right
        // column scrolls the control rows.
        if (selectedTab == ScreenTab.DEVICES) {
            if (!hubDetail) {
                if (!insideHub) {
                    return super.m_6050_(mouseX, mouseY, delta);
                }
                // Inside the hub, a wheel event is consumed even when it falls in no scrollable
                // column.
                if (mouseX >= this.f_97735_ + 120 && mouseX < this.f_97735_ + 258) {
                    scrollHubDevices(step);
                } else if (mouseX >= this.f_97735_ + 258 && mouseY >= this.f_97736_ + 53
                        && mouseY < this.f_97736_ + 53 + hubControlRows() * 20
                        && !hubRenameDevice) {
                    if (this.m_7222_() instanceof HubDeviceSlider slider) {
                        slider.commit();
                    }
                    // Math.max keeps the upper bound at 0 when all rows fit, so the scroll stays
                    // at 0.
                    hubControlScroll = Mth.m_14045_(hubControlScroll + step, 0, Math.max(0, hubControlTotal - hubControlRows()));
                    updateButtonState();
                }
                return true;
            }
            // The detail view keeps the older fixed layout with a content height of 184.
            if (isInside(mouseX, mouseY, this.f_97735_ + 8, this.f_97736_ + 32, 112, legacyContentHeight)) {
                scrollDeviceTypes(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.LED_SCREEN
                    && isInside(mouseX, mouseY, this.f_97735_ + 124, this.f_97736_ + 32, 108, legacyContentHeight)) {
                scrollLedScreens(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.PIXEL_LIGHT
                    && isInside(mouseX, mouseY, this.f_97735_ + 124, this.f_97736_ + 32, 108, legacyContentHeight)) {
                scrollPixelGroups(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT
                    && isInside(mouseX, mouseY, this.f_97735_ + 124, this.f_97736_ + 32, 108, legacyContentHeight)) {
                scrollTrackingSpotlights(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.SMOKE_MACHINE
                    && isInside(mouseX, mouseY, this.f_97735_ + 124, this.f_97736_ + 32, 108, legacyContentHeight)) {
                scrollSmokeMachines(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN
                    && isInside(mouseX, mouseY, this.f_97735_ + 124, this.f_97736_ + 32, 108, legacyContentHeight)) {
                scrollSparkFountains(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.DJ_CONTROLLER
                    && isInside(mouseX, mouseY, this.f_97735_ + 124, this.f_97736_ + 32, 108, legacyContentHeight)) {
                scrollDjControllers(delta > 0 ? -1 : 1);
                return true;
            }
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Only the music tab reaches this point: playlists on the left, songs to the right.
        if (isInside(mouseX, mouseY, this.f_97735_ + 8, this.f_97736_ + 32, 122, contentBottom() - 32)) {
            scrollPlaylists(delta > 0 ? -1 : 1);
            return true;
        }
        if (isInside(mouseX, mouseY, this.f_97735_ + 132, this.f_97736_ + 32, 174 + musicMiddleExtra(), contentBottom() - 32)) {
            scrollSongs(delta > 0 ? -1 : 1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void reloadLibrary() {
        this.musicLibrary = StageBoxMusicLibrary.scanLibrary();
    }

    private void syncStateFromBlockEntity() {
        // The menu's values come first. If the block entity is found at the menu's position, its
        // volume replaces this one.
        this.volumePercent = this.f_97732_.getVolumePercent();
        this.playbackState = this.f_97732_.getPlaybackState();
        if (this.volumeSlider != null && !this.volumeSlider.m_93696_()) {
            this.volumeSlider.setVolumePercent(this.volumePercent);
        }

        if (this.f_96541_ != null
                && this.f_96541_.f_91073_ != null
                && this.f_96541_.f_91073_.m_7702_(this.f_97732_.getBlockPos()) instanceof StageBoxSpeakerBlockEntity blockEntity) {
            this.selectedPlaylistName = blockEntity.getSelectedPlaylistName();
            this.selectedSongPath = blockEntity.getSelectedSongPath();
            this.playingPlaylistName = blockEntity.getPlayingPlaylistName();
            this.playingSongPath = blockEntity.getPlayingSongPath();
            this.volumePercent = blockEntity.getVolumePercent();
            this.autoPaused = blockEntity.isAutoPaused();
            this.durationTicks = resolveDurationTicks(blockEntity.getPlayingDurationTicks(), this.playingSongPath);
            int syncedPlaybackTicks = blockEntity.getPlaybackTicks();
            int syncedPlaybackRevision = blockEntity.getPlaybackRevision();
            // Only take over the server position when it actually changed, so local ticking is not reset.
            if (syncedPlaybackRevision != this.lastSyncedPlaybackRevision || syncedPlaybackTicks != this.lastSyncedPlaybackTicks) {
                this.displayPlaybackTicks = clampPlaybackTicks(syncedPlaybackTicks);
                this.lastSyncedPlaybackTicks = syncedPlaybackTicks;
                this.lastSyncedPlaybackRevision = syncedPlaybackRevision;
            }

            if (this.volumeSlider != null && !this.volumeSlider.m_93696_()) {
                this.volumeSlider.setVolumePercent(this.volumePercent);
            }
            // While the user is seeking, the synced position is not pushed into the progress
            // slider, so the drag is not overwritten.
            if (this.progressSlider != null && !this.progressSlider.isSeeking()) {
                this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
            }
        }
    }

    private void tickDisplayProgress() {
        // Advances the local position one step per call, but only while playing, not auto-paused
        // and with a known duration. Syncs from the block entity correct any drift.
        if (!this.playbackState.isPlaying() || this.autoPaused || this.durationTicks <= 0) {
            return;
        }
        if (this.progressSlider != null && this.progressSlider.isSeeking()) {
            return;
        }
        this.displayPlaybackTicks = clampPlaybackTicks(this.displayPlaybackTicks + 1);
        if (this.progressSlider != null) {
            this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
        }
    }

    /**
     * Keeps the browsed playlist if it still exists. Otherwise it falls back to the selected
     * playlist, then the first playlist, and finally to "" when the library has none.
     */
    private void ensureBrowsePlaylist() {
        if (!this.browsePlaylistName.isBlank() && this.musicLibrary.findPlaylist(this.browsePlaylistName) != null) {
            return;
        }
        if (!this.selectedPlaylistName.isBlank() && this.musicLibrary.findPlaylist(this.selectedPlaylistName) != null) {
            this.browsePlaylistName = this.selectedPlaylistName;
            return;
        }
        this.browsePlaylistName = this.musicLibrary.playlists().isEmpty() ? "" : this.musicLibrary.playlists().get(0).name();
    }

    private void rebuildSongList() {
        ensureBrowsePlaylist();
        rebuildPlaylistList();
        List<StageBoxMusicLibrary.MusicSong> rebuiltSongs = new ArrayList<>();
        String filter = getSearchFilter();
        for (StageBoxMusicLibrary.MusicSong song : this.musicLibrary.songsForPlaylist(this.browsePlaylistName)) {
            if (matchesSearch(song, filter)) {
                rebuiltSongs.add(song);
            }
        }
        // Sorts case-insensitively by display name with Locale.ROOT, so the order does not depend
        // on the default locale.
        rebuiltSongs.sort(Comparator.comparing(song -> song.displayName().toLowerCase(Locale.ROOT)));
        if (this.shuffleSongs) {
            // Walks from the last index down, swapping each entry with one picked by the screen's
            // random source. This replaces the sorted order, and a new order is drawn on every
            // rebuild.
            for (int i = rebuiltSongs.size() - 1; i > 0; i--) {
                int swapIndex = this.random.m_188503_(i + 1);
                StageBoxMusicLibrary.MusicSong current = rebuiltSongs.get(i);
                rebuiltSongs.set(i, rebuiltSongs.get(swapIndex));
                rebuiltSongs.set(swapIndex, current);
            }
        }
        this.visibleSongs = List.copyOf(rebuiltSongs);
        // Clamps the scroll after the list shrinks. With 12 songs and 8 rows the maximum is 4, and
        // an empty list resets it to 0.
        this.songScroll = Mth.m_14045_(this.songScroll, 0, Math.max(0, this.visibleSongs.size() - this.songRows));
    }

    private void rebuildPlaylistList() {
        String filter = getSearchFilter();
        List<StageBoxMusicLibrary.MusicPlaylist> rebuiltPlaylists = new ArrayList<>();
        for (StageBoxMusicLibrary.MusicPlaylist playlist : this.musicLibrary.playlists()) {
            if (matchesSearch(playlist, filter)) {
                rebuiltPlaylists.add(playlist);
            }
        }
        this.visiblePlaylists = List.copyOf(rebuiltPlaylists);
        // Same clamp as for songs, using playlistRows.
        this.playlistScroll = Mth.m_14045_(this.playlistScroll, 0, Math.max(0, this.visiblePlaylists.size() - this.playlistRows));
    }

    private String getSearchFilter() {
        // With no search box the filter is "". The text is trimmed and lowercased with Locale.ROOT
        // before matching.
        return this.searchBox == null ? "" : this.searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
    }

    private enum ScreenTab {
        MUSIC,
        DEVICES,
        MANAGER
    }

    /**
     * Each device kind has an id string and a translation key for its label.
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
}
