package com.example.stagebox.client.screen;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageLightControlPacket;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spotlight.TrackingSpotlightMode;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * This is the container screen for the speaker menu, with three tabs: music, devices and manager
 * groups. Widgets are gathered into per-page lists and per-list button rows. All of these are
 * refilled every time m_7856_ runs, including on resize.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<Button> playlistButtons = new ArrayList<>();
    private final List<Button> songButtons = new ArrayList<>();
    private final List<Button> ledScreenButtons = new ArrayList<>();
    private final List<Button> pixelGroupButtons = new ArrayList<>();
    private final List<Button> trackingSpotlightButtons = new ArrayList<>();
    private final List<Button> smokeMachineButtons = new ArrayList<>();
    private final List<Button> sparkFountainButtons = new ArrayList<>();
    private final List<Button> djControllerButtons = new ArrayList<>();
    private final List<Button> deviceTypeButtons = new ArrayList<>();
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
    private final List<Button> hubTypeButtons = new ArrayList<>();
    private final List<Button> hubDeviceButtons = new ArrayList<>();
    private final List<Button> hubGroupButtons = new ArrayList<>();
    private final List<Button> hubAvailableButtons = new ArrayList<>();
    private final List<Button> hubMemberButtons = new ArrayList<>();
    private final List<Button> hubQuickAvailableButtons = new ArrayList<>();
    private final List<Button> hubQuickSelectedButtons = new ArrayList<>();
    private final List<Button> hubQuickSettingButtons = new ArrayList<>();
    /**
     * Only the scrollbar thumb uses this. A value of 0 is tolerated there.
     */
    private int hubControlTotal;
    private EditBox managerNameBox;
    private EditBox managerGroupNameBox;
    private EditBox searchBox;
    private Button playButton;
    private Button pauseResumeButton;
    private Button stopButton;
    private Button nextButton;
    private Button previousButton;
    private Button shuffleButton;
    private Button musicTabButton;
    private Button devicesTabButton;
    private Button managerTabButton;
    private Button devicePrevButton;
    private Button deviceNextButton;
    private Button ledRefreshButton;
    private Button ledPrevPageButton;
    private Button ledNextPageButton;
    private Button ledPowerButton;
    private Button ledColorButton;
    private Button ledModeButton;
    private Button ledSyncButton;
    private Button ledApplyButton;
    private Button pixelRefreshButton;
    private Button pixelPrevPageButton;
    private Button pixelNextPageButton;
    private Button pixelPowerButton;
    private Button pixelApplyButton;
    private Button pixelSyncButton;
    private Button pixelModeButton;
    private Button pixelMainColorButton;
    private Button pixelSecondaryColorButton;
    private Button pixelDirectionButton;
    private Button trackingSpotlightRefreshButton;
    private Button trackingSpotlightPrevButton;
    private Button trackingSpotlightNextButton;
    private Button trackingSpotlightPowerButton;
    private Button trackingSpotlightApplyButton;
    private Button trackingSpotlightSyncButton;
    private Button trackingSpotlightModeButton;
    private Button trackingSpotlightTargetButton;
    private Button trackingSpotlightColorButton;
    private Button smokeMachineRefreshButton;
    private Button smokeMachinePrevButton;
    private Button smokeMachineNextButton;
    private Button smokeMachinePowerButton;
    private Button smokeMachineApplyButton;
    private Button smokeMachineSyncButton;
    private Button smokeMachineModeButton;
    private Button sparkFountainRefreshButton;
    private Button sparkFountainPrevButton;
    private Button sparkFountainNextButton;
    private Button sparkFountainPowerButton;
    private Button sparkFountainApplyButton;
    private Button sparkFountainSyncButton;
    private Button sparkFountainModeButton;
    private Button sparkFountainColorButton;
    private Button djControllerRefreshButton;
    private Button djControllerPrevButton;
    private Button djControllerNextButton;
    private Button laserPowerButton;
    private Button laserSyncButton;
    private Button laserColorButton;
    private Button laserEffectButton;
    private Button discoPowerButton;
    private Button discoSyncButton;
    private Button discoColorButton;
    private Button discoEffectButton;
    private Button discoSpreadButton;
    private VolumeSlider volumeSlider;
    private ProgressSlider progressSlider;
    private StageLightSpeedSlider laserSpeedSlider;
    private StageLightBrightnessSlider laserBrightnessSlider;
    private StageLightBeamSizeSlider laserBeamSizeSlider;
    private StageLightBeamRangeSlider laserBeamRangeSlider;
    private StageLightSpeedSlider discoSpeedSlider;
    private StageLightBrightnessSlider discoBrightnessSlider;

    private boolean stackGroupSyncButtons() {
        // This stacks when f_97726_ is below 484. Given the clamp in m_7856_, groupMemberWidth()
        // spans 146..246, so stacking occurs at the narrow end of the range.
        return groupMemberWidth() < 210;
    }

    private int memberActionTop() {
        // When the sync buttons stack they take one extra 20 px row, so the member actions move up
        // by that amount to stay above the content bottom.
        return contentBottom() - 81 - (stackGroupSyncButtons() ? 20 : 0);
    }

    /**
     * There are always at least 6 quick rows; extraRows() only adds to this.
     */
    private int quickRows() {
        return 6 + extraRows();
    }

    private int groupMemberWidth() {
        // This spans 146..246 across the clamped width range of 420..520.
        return this.f_97726_ - 274;
    }

    private int quickSettingWidth() {
        // This spans 130..230 across the clamped width range.
        return this.f_97726_ - 290;
    }
    private int hubControlWidth() {
        // This is f_97726_ - 282, which spans 138..238 across the clamped width range.
        return this.f_97726_ - 260 - 22;
    }

    private int hubScrollbarTrackHeight() {
        // Each row is an 18 px button on a 20 px pitch, so the trailing 2 px gap is dropped. For
        // example, 5 rows gives 98.
        return hubControlRows() * 20 - 2;
    }

    private int hubScrollbarThumbHeight() {
        // The thumb is proportional to the visible share of the list: track * rows / total,
        // integer-divided, then kept between 16 and the full track. With 5 rows and a track of 98,
        // a total of 20 gives 24, and a total of 50 gives 9, raised to 16. Math.max(1, ...) stops
        // a total of 0 from dividing by zero; that case yields track * rows, which is then capped
        // to the track.
        return Math.min(hubScrollbarTrackHeight(),
                Math.max(16, hubScrollbarTrackHeight() * hubControlRows() / Math.max(1, hubControlTotal)));
    }

    @Override
    protected void m_7856_() {
        // Keep typed text across re-initialisation (e.g. window resize)
        final String pendingLedText = this.ledTextBox == null ? null : this.ledTextBox.m_94155_();
        final String pendingManagerName = this.managerNameBox == null ? null : this.managerNameBox.m_94155_();
        final String pendingGroupName = this.managerGroupNameBox == null ? null : this.managerGroupNameBox.m_94155_();
        // Width is clamped to 420..520 with a 12 px margin on each side of f_96543_. For example,
        // 480 gives 456, 400 gives the floor of 420, and 600 gives the cap of 520. Every width
        // helper below assumes this range.
        this.f_97726_ = Math.min(520, Math.max(420, this.f_96543_ - 24));
        // Height is clamped to 252..332 with an 8 px margin each side of f_96544_. For example,
        // 300 gives 284 and 240 gives the floor of 252.
        this.f_97727_ = Math.min(332, Math.max(252, this.f_96544_ - 16));
        // Any scrollbar drag is cleared because the scrollbar geometry is recomputed below. A drag
        // started against the old layout would otherwise continue against the new one.
        draggingHubScrollbar = false;
        // The size must be set before the superclass call, which places the screen using it. Every
        // position below is an offset from f_97735_ and f_97736_, so moving the size assignments
        // after this call would lay out against stale values.
        super.m_7856_();
        // m_7856_ runs again on every resize and re-creates every widget. Without these clears,
        // each run would append another set of rows and stale widgets to the lists.
        playlistButtons.clear();
        songButtons.clear();
        ledScreenButtons.clear();
        pixelGroupButtons.clear();
        trackingSpotlightButtons.clear();
        smokeMachineButtons.clear();
        sparkFountainButtons.clear();
        djControllerButtons.clear();
        deviceTypeButtons.clear();
        musicWidgets.clear();
        deviceSidebarWidgets.clear();
        lightWidgets.clear();
        ledWidgets.clear();
        pixelWidgets.clear();
        trackingSpotlightWidgets.clear();
        smokeMachineWidgets.clear();
        sparkFountainWidgets.clear();
        djControllerWidgets.clear();
        managerWidgets.clear();
        hubTypeButtons.clear();
        hubDeviceButtons.clear();
        hubGroupButtons.clear();
        hubAvailableButtons.clear();
        hubMemberButtons.clear();
        hubQuickAvailableButtons.clear();
        hubQuickSelectedButtons.clear();
        hubQuickSettingButtons.clear();

        // Row counts must be fixed before the loops below, because each loop creates exactly this
        // many buttons. Row index i maps to list button i when a row is clicked.
        playlistRows = calculateVisibleRows(54, contentBottom() - 4);
        songRows = calculateVisibleRows(68, contentBottom() - 8);
        // The device-type sidebar is fixed to the band from y 58 to 206 regardless of height. The
        // music lists, by contrast, grow with contentBottom().
        deviceTypeRows = calculateVisibleRows(58, 206);
        // Every device page shares the same list band from y 62 to 192, so they all get the same
        // number of rows.
        ledScreenRows = calculateVisibleRows(62, 192);
        pixelGroupRows = calculateVisibleRows(62, 192);
        trackingSpotlightRows = calculateVisibleRows(62, 192);
        smokeMachineRows = calculateVisibleRows(62, 192);
        sparkFountainRows = calculateVisibleRows(62, 192);
        djControllerRows = calculateVisibleRows(62, 192);
        reloadLibrary();
        syncStateFromBlockEntity();
        ensureBrowsePlaylist();

        final int playlistX = f_97735_ + 12;
        final int songsX = f_97735_ + 136;
        final int controlsX = f_97735_ + musicControlX();
        final int controlsY = f_97736_ + musicControlYOffset();
        final int controlsWidth = musicControlWidth();
        final int playlistY = f_97736_ + 54;
        final int songsY = f_97736_ + 68;
        final int songListWidth = 150 + musicMiddleExtra();
        // The laser column runs from 130 to 259 and the disco column starts at 277, so each is 129
        // wide with an 18 px gap between them.
        final int laserX = f_97735_ + 124 + 6;
        final int discoX = f_97735_ + 124 + 153;
        final int lightsY = f_97736_ + 58;
        final int lightControlWidth = 129;
        // Two 62 px toggles plus a 5 px gap make 129, which matches lightControlWidth so the
        // toggle row lines up with the sliders.
        final int lightToggleWidth = 62;
        final int ledX = f_97735_ + 124 + 6;
        final int ledY = f_97736_ + 62;
        // The 76 px list button, a 2 px gap and the 18 px scroll arrow add up to 96. This lets the
        // refresh button span the same width as the list above it.
        final int ledListWidth = 96;
        final int ledListButtonWidth = 76;
        final int ledEditorX = f_97735_ + 124 + 120;
        // This is 79 + 4 + 79: the paired half-width buttons sit at +0 and +83.
        final int ledEditorWidth = 162;
        // Every device page reuses the LED page geometry, so changing an LED value above moves the
        // pixel, spotlight, smoke, spark and DJ pages with it.
        final int pixelX = ledX;
        final int pixelY = ledY;
        final int pixelListWidth = ledListWidth;
        final int pixelListButtonWidth = ledListButtonWidth;
        final int pixelEditorX = ledEditorX;
        final int pixelEditorWidth = ledEditorWidth;
        final int spotlightX = ledX;
        final int spotlightY = ledY;
        final int spotlightListWidth = ledListWidth;
        final int spotlightListButtonWidth = ledListButtonWidth;
        final int spotlightEditorX = ledEditorX;
        final int spotlightEditorWidth = ledEditorWidth;
        final int smokeX = ledX;
        final int smokeY = ledY;
        final int smokeListWidth = ledListWidth;
        final int smokeListButtonWidth = ledListButtonWidth;
        final int smokeEditorX = ledEditorX;
        final int sparkX = ledX;
        final int sparkY = ledY;
        final int sparkListWidth = ledListWidth;
        final int sparkListButtonWidth = ledListButtonWidth;
        final int sparkEditorX = ledEditorX;
        final int sparkEditorWidth = ledEditorWidth;
        final int djX = ledX;
        final int djY = ledY;
        final int djListWidth = ledListWidth;
        final int djListButtonWidth = ledListButtonWidth;

        // Three tabs with two 12 px gaps fill the width minus 12 px on each side. For example, 456
        // gives tabs 136 wide: 12 + 3 * 136 + 24 = 444, leaving 12 px on the right.
        final int tabWidth = (this.f_97726_ - 48) / 3;
        final int navigationX = f_97735_ + 12;
        final int navigationY = f_97736_ + navigationTop() + 3;
        this.musicTabButton = addStageBoxButton(Component.m_237115_("gui.stagebox.tab_music"), navigationX, navigationY, tabWidth, 20, btn -> selectTab(ScreenTab.MUSIC), ButtonStyle.TAB);
        this.devicesTabButton = addStageBoxButton(Component.m_237115_("gui.stagebox.tab_devices"), navigationX + tabWidth + 12, navigationY, tabWidth, 20, btn -> selectTab(ScreenTab.DEVICES), ButtonStyle.TAB);
        this.managerTabButton = addStageBoxButton(Component.m_237115_("gui.stagebox.manager.groups"), navigationX + (tabWidth + 12) * 2, navigationY, tabWidth, 20, btn -> selectTab(ScreenTab.MANAGER), ButtonStyle.TAB);

        for (int i = 0; i < this.deviceTypeRows; i++) {
            final int row = i;
            // Rows are 18 px tall on a 20 px pitch, leaving a 2 px gap. The scroll arrows sit at x
            // + 102, just right of the 88 px row.
            Button deviceTypeButton = addDeviceSidebarStageBoxButton(Component.m_237119_(), this.f_97735_ + 12, this.f_97736_ + 58 + i * 20,
                    88, 18, btn -> selectVisibleDeviceType(row), ButtonStyle.LIST);
            this.deviceTypeButtons.add(deviceTypeButton);
        }
        this.devicePrevButton = addDeviceSidebarStageBoxButton(Component.m_237113_("^"), this.f_97735_ + 102, this.f_97736_ + 58, 14, 18, btn -> scrollDeviceTypes(-1), ButtonStyle.SMALL);
        this.deviceNextButton = addDeviceSidebarStageBoxButton(Component.m_237113_("v"), this.f_97735_ + 102, this.f_97736_ + 58 + 20, 14, 18, btn -> scrollDeviceTypes(1), ButtonStyle.SMALL);

        this.searchBox = new EditBox(this.f_96547_, songsX, this.f_97736_ + 46, songListWidth, 18, Component.m_237115_("gui.stagebox.search"));
        // Search text is capped at 60 characters.
        this.searchBox.m_94199_(60);
        this.searchBox.m_94151_(value -> {
            // The offset returns to the top on every edit. Otherwise an offset kept from a longer
            // list could point past the end of the filtered one.
            songScroll = 0;
            rebuildSongList();
            updateButtonState();
        });
        addMusicWidget(searchBox);

        for (int i = 0; i < this.playlistRows; i++) {
            final int row = i;
            Button entryButton = addMusicStageBoxButton(Component.m_237119_(), playlistX, playlistY + i * 20, 96, 18, btn -> selectVisiblePlaylist(row), ButtonStyle.LIST);
            this.playlistButtons.add(entryButton);
        }

        for (int i = 0; i < this.songRows; i++) {
            final int row = i;
            Button songButton = addMusicStageBoxButton(Component.m_237119_(), songsX, songsY + i * 20, songListWidth, 18, btn -> selectVisibleSong(row), ButtonStyle.LIST);
            this.songButtons.add(songButton);
        }

        addMusicStageBoxButton(Component.m_237113_("^"), playlistX + 98, playlistY, 16, 18, btn -> scrollPlaylists(-1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.m_237113_("v"), playlistX + 98, playlistY + 20, 16, 18, btn -> scrollPlaylists(1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.m_237113_("^"), songsX + songListWidth + 2, songsY, 16, 18, btn -> scrollSongs(-1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.m_237113_("v"), songsX + songListWidth + 2, songsY + 20, 16, 18, btn -> scrollSongs(1), ButtonStyle.SMALL);

        this.playButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.play"), controlsX, controlsY + 40, controlsWidth, 18, btn -> playSelectedSong(), ButtonStyle.PRIMARY);
        this.pauseResumeButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.pause"), controlsX, controlsY + 60, controlsWidth, 18, btn -> togglePauseResume(), ButtonStyle.SECONDARY);
        this.stopButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.stop"), controlsX, controlsY + 80, controlsWidth, 18, btn -> stopPlaying(), ButtonStyle.DANGER);
        this.previousButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.previous"), controlsX, controlsY + 100, controlsWidth, 18, btn -> playPreviousSong(), ButtonStyle.SECONDARY);
        this.nextButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.next"), controlsX, controlsY + 120, controlsWidth, 18, btn -> playNextSong(), ButtonStyle.SECONDARY);
        this.shuffleButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.sort_random"), controlsX, controlsY + 140, controlsWidth, 18, btn -> {
            // Random order is applied only by rebuilding the list. The flag alone has no effect
            // until rebuildSongList() runs.
            shuffleSongs = true;
            rebuildSongList();
            updateButtonState();
        }, ButtonStyle.SECONDARY);
        this.volumeSlider = addMusicWidget(new VolumeSlider(controlsX, controlsY + 162, controlsWidth, 18, volumePercent));
        this.progressSlider = addMusicWidget(new ProgressSlider(controlsX, controlsY + 182, controlsWidth, 18));

        // The value sent is the opposite of the menu's state at click time (1 when inactive, 0
        // when active). The screen keeps no local copy, so the label follows whatever the menu
        // reports next.
        this.laserPowerButton = addLightStageBoxButton(Component.m_237119_(), laserX, lightsY, lightToggleWidth, 18, btn -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.ACTIVE, this.f_97732_.isLaserActive() ? 0 : 1), ButtonStyle.PRIMARY);
        this.laserSyncButton = addLightStageBoxButton(Component.m_237119_(), laserX + lightToggleWidth + 5, lightsY, lightToggleWidth, 18, btn -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.SYNC, this.f_97732_.isLaserSynced() ? 0 : 1), ButtonStyle.SECONDARY);
        this.laserSpeedSlider = addLightWidget(new StageLightSpeedSlider(StageLightType.LASER, laserX, lightsY + 20, lightControlWidth, 18));
        this.laserBrightnessSlider = addLightWidget(new StageLightBrightnessSlider(StageLightType.LASER, laserX, lightsY + 40, lightControlWidth, 18));
        this.laserBeamSizeSlider = addLightWidget(new StageLightBeamSizeSlider(StageLightType.LASER, laserX, lightsY + 60, lightControlWidth, 18));
        this.laserBeamRangeSlider = addLightWidget(new StageLightBeamRangeSlider(StageLightType.LASER, laserX, lightsY + 80, lightControlWidth, 18));
        // The next colour is computed from the menu's current colour when the button is clicked,
        // not when it is built.
        this.laserColorButton = addLightStageBoxButton(Component.m_237119_(), laserX, lightsY + 100, lightControlWidth, 18, btn -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.COLOR, nextStageLightColor(this.f_97732_.getLaserColorRgb())), ButtonStyle.SECONDARY);
        this.laserEffectButton = addLightStageBoxButton(Component.m_237119_(), laserX, lightsY + 120, lightControlWidth, 18, btn -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.EFFECT, nextEffectMode(this.f_97732_.getLaserEffectMode())), ButtonStyle.SECONDARY);

        this.discoPowerButton = addLightStageBoxButton(Component.m_237119_(), discoX, lightsY, lightToggleWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.ACTIVE, this.f_97732_.isDiscoBallActive() ? 0 : 1), ButtonStyle.PRIMARY);
        this.discoSyncButton = addLightStageBoxButton(Component.m_237119_(), discoX + lightToggleWidth + 5, lightsY, lightToggleWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.SYNC, this.f_97732_.isDiscoBallSynced() ? 0 : 1), ButtonStyle.SECONDARY);
        this.discoSpeedSlider = addLightWidget(new StageLightSpeedSlider(StageLightType.DISCO_BALL, discoX, lightsY + 20, lightControlWidth, 18));
        this.discoBrightnessSlider = addLightWidget(new StageLightBrightnessSlider(StageLightType.DISCO_BALL, discoX, lightsY + 40, lightControlWidth, 18));
        this.discoBeamSizeSlider = addLightWidget(new StageLightBeamSizeSlider(StageLightType.DISCO_BALL, discoX, lightsY + 60, lightControlWidth, 18));
        this.discoBeamRangeSlider = addLightWidget(new StageLightBeamRangeSlider(StageLightType.DISCO_BALL, discoX, lightsY + 80, lightControlWidth, 18));
        this.discoColorButton = addLightStageBoxButton(Component.m_237119_(), discoX, lightsY + 100, lightControlWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.COLOR, nextStageLightColor(this.f_97732_.getDiscoBallColorRgb())), ButtonStyle.SECONDARY);
        this.discoEffectButton = addLightStageBoxButton(Component.m_237119_(), discoX, lightsY + 120, lightControlWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.EFFECT, nextEffectMode(this.f_97732_.getDiscoBallEffectMode())), ButtonStyle.SECONDARY);
        this.discoSpreadButton = addLightStageBoxButton(Component.m_237119_(), discoX, lightsY + 140, lightControlWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.DISCO_SPREAD, this.f_97732_.isDiscoBallWideSpread() ? 0 : 1), ButtonStyle.SECONDARY);

        for (int i = 0; i < this.ledScreenRows; i++) {
            final int row = i;
            Button ledButton = addLedStageBoxButton(Component.m_237119_(), ledX, ledY + i * 20, ledListButtonWidth, 18, btn -> selectVisibleLedScreen(row), ButtonStyle.LIST);
            this.ledScreenButtons.add(ledButton);
        }
        this.ledPrevPageButton = addLedStageBoxButton(Component.m_237113_("^"), ledX + ledListButtonWidth + 2, ledY, 18, 18, btn -> scrollLedScreens(-1), ButtonStyle.SMALL);
        this.ledNextPageButton = addLedStageBoxButton(Component.m_237113_("v"), ledX + ledListButtonWidth + 2, ledY + 20, 18, 18, btn -> scrollLedScreens(1), ButtonStyle.SMALL);
        this.ledRefreshButton = addLedStageBoxButton(Component.m_237115_("gui.stagebox.led_screens_refresh"), ledX, f_97736_ + 194, ledListWidth, 18, btn -> requestLedScreenList(), ButtonStyle.SECONDARY);

        this.ledTextBox = new EditBox(this.f_96547_, ledEditorX, f_97736_ + 54, ledEditorWidth, 18, Component.m_237115_("gui.stagebox.led_text"));
        // LED text is capped at 256 characters.
        this.ledTextBox.m_94199_(256);
        this.ledTextBox.m_257771_(Component.m_237115_("gui.stagebox.led_text"));
        addLedWidget(ledTextBox);
        this.ledPowerButton = addLedStageBoxButton(Component.m_237119_(), ledEditorX, f_97736_ + 76, 79, 18, btn -> toggleSelectedLedScreenPower(), ButtonStyle.PRIMARY);
        this.ledApplyButton = addLedStageBoxButton(Component.m_237115_("gui.stagebox.led_apply"), ledEditorX + 83, f_97736_ + 76, 79, 18, btn -> sendLedScreenControl(), ButtonStyle.PRIMARY);
        this.ledSyncButton = addLedStageBoxButton(Component.m_237119_(), ledEditorX, f_97736_ + 96, ledEditorWidth, 18, btn -> toggleSelectedLedScreenSync(), ButtonStyle.SECONDARY);
        this.ledColorButton = addLedStageBoxButton(Component.m_237119_(), ledEditorX, f_97736_ + 116, ledEditorWidth, 18, btn -> {
            ledColorRgb = nextLedTextColor(ledColorRgb);
            updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.ledModeButton = addLedStageBoxButton(Component.m_237119_(), ledEditorX, f_97736_ + 136, ledEditorWidth, 18, btn -> {
            // The mode wraps after 12 steps, so 11 goes back to 0. This count is fixed here rather
            // than taken from an enum.
            ledMode = (ledMode + 1) % 12;
            updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.ledSpeedSlider = addLedWidget(new LedScreenSlider(ledEditorX, f_97736_ + 156, ledEditorWidth, 16, LedSliderKind.SPEED));
        this.ledBrightnessSlider = addLedWidget(new LedScreenSlider(ledEditorX, f_97736_ + 174, ledEditorWidth, 16, LedSliderKind.BRIGHTNESS));
        this.ledTextScaleSlider = addLedWidget(new LedScreenSlider(ledEditorX, f_97736_ + 192, ledEditorWidth, 16, LedSliderKind.TEXT_SCALE));

        for (int i = 0; i < this.pixelGroupRows; i++) {
            final int row = i;
            Button pixelButton = addPixelStageBoxButton(Component.m_237119_(), pixelX, pixelY + i * 20, pixelListButtonWidth, 18, btn -> selectVisiblePixelGroup(row), ButtonStyle.LIST);
            this.pixelGroupButtons.add(pixelButton);
        }
        this.pixelPrevPageButton = addPixelStageBoxButton(Component.m_237113_("^"), pixelX + pixelListButtonWidth + 2, pixelY, 18, 18, btn -> scrollPixelGroups(-1), ButtonStyle.SMALL);
        this.pixelNextPageButton = addPixelStageBoxButton(Component.m_237113_("v"), pixelX + pixelListButtonWidth + 2, pixelY + 20, 18, 18, btn -> scrollPixelGroups(1), ButtonStyle.SMALL);
        this.pixelRefreshButton = addPixelStageBoxButton(Component.m_237115_("gui.stagebox.pixel_refresh"), pixelX, f_97736_ + 194, pixelListWidth, 18, btn -> requestPixelLightList(), ButtonStyle.SECONDARY);

        this.pixelPowerButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 54, 79, 18, btn -> toggleSelectedPixelPower(), ButtonStyle.PRIMARY);
        this.pixelApplyButton = addPixelStageBoxButton(Component.m_237115_("gui.stagebox.pixel_apply"), pixelEditorX + 83, f_97736_ + 54, 79, 18, btn -> sendPixelLightControl(), ButtonStyle.PRIMARY);
        this.pixelSyncButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 74, pixelEditorWidth, 18, btn -> toggleSelectedPixelSync(), ButtonStyle.SECONDARY);
        this.pixelModeButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 94, pixelEditorWidth, 18, btn -> {
            // The mode wraps through PixelLightMode, so the last value returns to 0. The dirty
            // flag records that the editor now differs from what was loaded.
            pixelMode = (pixelMode + 1) % PixelLightMode.values().length;
            pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelMainColorButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 114, pixelEditorWidth, 18, btn -> {
            // The colour advances through PixelLightColor, and the change is only recorded locally
            // until Apply is pressed.
            pixelMainColorRgb = PixelLightColor.nextRgb(pixelMainColorRgb);
            pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelSecondaryColorButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 134, pixelEditorWidth, 18, btn -> {
            pixelSecondaryColorRgb = PixelLightColor.nextRgb(pixelSecondaryColorRgb);
            pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelSpeedSlider = addPixelWidget(new PixelLightSlider(pixelEditorX, f_97736_ + 154, pixelEditorWidth, 16, PixelSliderKind.SPEED));
        this.pixelBrightnessSlider = addPixelWidget(new PixelLightSlider(pixelEditorX, f_97736_ + 172, pixelEditorWidth, 16, PixelSliderKind.BRIGHTNESS));
        this.pixelDirectionButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 190, 79, 18, btn -> {
            pixelReverse = !pixelReverse;
            pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelTailSlider = addPixelWidget(new PixelLightSlider(pixelEditorX + 83, f_97736_ + 190, 79, 16, PixelSliderKind.TAIL_LENGTH));

        for (int i = 0; i < this.trackingSpotlightRows; i++) {
            final int row = i;
            Button trackingButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightX, spotlightY + i * 20, spotlightListButtonWidth, 18, btn -> selectVisibleTrackingSpotlight(row), ButtonStyle.LIST);
            this.trackingSpotlightButtons.add(trackingButton);
        }
        this.trackingSpotlightPrevButton = addTrackingSpotlightStageBoxButton(Component.m_237113_("^"), spotlightX + spotlightListButtonWidth + 2, spotlightY, 18, 18, btn -> scrollTrackingSpotlights(-1), ButtonStyle.SMALL);
        this.trackingSpotlightNextButton = addTrackingSpotlightStageBoxButton(Component.m_237113_("v"), spotlightX + spotlightListButtonWidth + 2, spotlightY + 20, 18, 18, btn -> scrollTrackingSpotlights(1), ButtonStyle.SMALL);
        this.trackingSpotlightRefreshButton = addTrackingSpotlightStageBoxButton(Component.m_237115_("gui.stagebox.tracking_spotlight_refresh"), spotlightX, f_97736_ + 194, spotlightListWidth, 18, btn -> requestTrackingSpotlightList(), ButtonStyle.SECONDARY);

        this.trackingSpotlightPowerButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX, f_97736_ + 54, 79, 18, btn -> toggleTrackingSpotlightPower(), ButtonStyle.PRIMARY);
        this.trackingSpotlightApplyButton = addTrackingSpotlightStageBoxButton(Component.m_237115_("gui.stagebox.tracking_spotlight_apply"), spotlightEditorX + 83, f_97736_ + 54, 79, 18, btn -> sendTrackingSpotlightControl(), ButtonStyle.PRIMARY);
        this.trackingSpotlightSyncButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX, f_97736_ + 74, 79, 18, btn -> toggleTrackingSpotlightSync(), ButtonStyle.SECONDARY);
        this.trackingSpotlightModeButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX + 83, f_97736_ + 74, 79, 18, btn -> {
            // The mode wraps through TrackingSpotlightMode and marks the editor as changed.
            trackingSpotlightMode = (trackingSpotlightMode + 1) % TrackingSpotlightMode.values().length;
            trackingSpotlightEditorDirty = true;
            updateTrackingSpotlightEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.trackingSpotlightTargetButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX, f_97736_ + 94, spotlightEditorWidth, 18, btn -> cycleTrackingSpotlightTarget(), ButtonStyle.SECONDARY);
        this.trackingSpotlightRangeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX, f_97736_ + 114, 79, 16, TrackingSpotlightSliderKind.TRACKING_RANGE));
        this.trackingSpotlightRotationSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83, f_97736_ + 114, 79, 16, TrackingSpotlightSliderKind.ROTATION_SPEED));
        this.trackingSpotlightColorButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX, f_97736_ + 134, spotlightEditorWidth, 18, btn -> {
            trackingSpotlightColor = nextTrackingSpotlightColor(trackingSpotlightColor);
            trackingSpotlightEditorDirty = true;
            updateTrackingSpotlightEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.trackingSpotlightBrightnessSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX, f_97736_ + 154, 79, 16, TrackingSpotlightSliderKind.BRIGHTNESS));
        this.trackingSpotlightBeamSizeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83, f_97736_ + 154, 79, 16, TrackingSpotlightSliderKind.BEAM_SIZE));
        this.trackingSpotlightBeamRangeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX, f_97736_ + 174, spotlightEditorWidth, 16, TrackingSpotlightSliderKind.BEAM_RANGE));
        this.trackingSpotlightPanSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX, f_97736_ + 194, 79, 16, TrackingSpotlightSliderKind.PAN));
        this.trackingSpotlightTiltSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83, f_97736_ + 194, 79, 16, TrackingSpotlightSliderKind.TILT));

        for (int i = 0; i < this.smokeMachineRows; i++) {
            final int row = i;
            Button smokeButton = addSmokeMachineStageBoxButton(Component.m_237119_(), smokeX, smokeY + i * 20, smokeListButtonWidth, 18, btn -> selectVisibleSmokeMachine(row), ButtonStyle.LIST);
            this.smokeMachineButtons.add(smokeButton);
        }
        this.smokeMachinePrevButton = addSmokeMachineStageBoxButton(Component.m_237113_("^"), smokeX + smokeListButtonWidth + 2, smokeY, 18, 18, btn -> scrollSmokeMachines(-1), ButtonStyle.SMALL);
        this.smokeMachineNextButton = addSmokeMachineStageBoxButton(Component.m_237113_("v"), smokeX + smokeListButtonWidth + 2, smokeY + 20, 18, 18, btn -> scrollSmokeMachines(1), ButtonStyle.SMALL);
        this.smokeMachineRefreshButton = addSmokeMachineStageBoxButton(Component.m_237115_("gui.stagebox.smoke_refresh"), smokeX, f_97736_ + 194, smokeListWidth, 18, btn -> requestSmokeMachineList(), ButtonStyle.SECONDARY);
        this.smokeMachinePowerButton = addSmokeMachineStageBoxButton(Component.m_237119_(), smokeEditorX, f_97736_ + 54, 79, 18, btn -> toggleSmokeMachinePower(), ButtonStyle.PRIMARY);
        this.smokeMachineApplyButton = addSmokeMachineStageBoxButton(Component.m_237115_("gui.stagebox.smoke_apply"), smokeEditorX + 83, f_97736_ + 54, 79, 18, btn -> sendSmokeMachineControl(), ButtonStyle.PRIMARY);
        // 162 is the shared editor width: two 79 px buttons with a 4 px gap.
        this.smokeMachineSyncButton = addSmokeMachineStageBoxButton(Component.m_237119_(), smokeEditorX, f_97736_ + 74, 162, 18, btn -> toggleSmokeMachineSync(), ButtonStyle.SECONDARY);
        this.smokeMachineModeButton = addSmokeMachineStageBoxButton(Component.m_237119_(), smokeEditorX, f_97736_ + 94, 162, 18, btn -> {
            // The mode wraps through SmokeMachineMode and marks the editor as changed.
            smokeMachineMode = (smokeMachineMode + 1) % SmokeMachineMode.values().length;
            smokeMachineEditorDirty = true;
            updateSmokeMachineEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.smokeMachineDensitySlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX, f_97736_ + 114, 79, 16, SmokeMachineSliderKind.DENSITY));
        this.smokeMachineOutputSpeedSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83, f_97736_ + 114, 79, 16, SmokeMachineSliderKind.OUTPUT_SPEED));
        this.smokeMachineSpreadSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX, f_97736_ + 134, 79, 16, SmokeMachineSliderKind.SPREAD));
        this.smokeMachineRiseSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83, f_97736_ + 134, 79, 16, SmokeMachineSliderKind.RISE));
        this.smokeMachineLifetimeSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX, f_97736_ + 154, 79, 16, SmokeMachineSliderKind.LIFETIME));
        this.smokeMachineFrequencySlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83, f_97736_ + 154, 79, 16, SmokeMachineSliderKind.FREQUENCY));

        for (int i = 0; i < this.sparkFountainRows; i++) {
            final int row = i;
            Button sparkButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkX, sparkY + i * 20, sparkListButtonWidth, 18, btn -> selectVisibleSparkFountain(row), ButtonStyle.LIST);
            this.sparkFountainButtons.add(sparkButton);
        }
        this.sparkFountainPrevButton = addSparkFountainStageBoxButton(Component.m_237113_("^"), sparkX + sparkListButtonWidth + 2, sparkY, 18, 18, btn -> scrollSparkFountains(-1), ButtonStyle.SMALL);
        this.sparkFountainNextButton = addSparkFountainStageBoxButton(Component.m_237113_("v"), sparkX + sparkListButtonWidth + 2, sparkY + 20, 18, 18, btn -> scrollSparkFountains(1), ButtonStyle.SMALL);
        this.sparkFountainRefreshButton = addSparkFountainStageBoxButton(Component.m_237115_("gui.stagebox.spark_refresh"), sparkX, f_97736_ + 194, sparkListWidth, 18, btn -> requestSparkFountainList(), ButtonStyle.SECONDARY);
        this.sparkFountainPowerButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkEditorX, f_97736_ + 54, 79, 18, btn -> toggleSparkFountainPower(), ButtonStyle.PRIMARY);
        this.sparkFountainApplyButton = addSparkFountainStageBoxButton(Component.m_237115_("gui.stagebox.spark_apply"), sparkEditorX + 83, f_97736_ + 54, 79, 18, btn -> sendSparkFountainControl(), ButtonStyle.PRIMARY);
        this.sparkFountainSyncButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkEditorX, f_97736_ + 74, sparkEditorWidth, 18, btn -> toggleSparkFountainSync(), ButtonStyle.SECONDARY);
        this.sparkFountainModeButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkEditorX, f_97736_ + 94, sparkEditorWidth, 18, btn -> {
            // The mode wraps through SparkFountainMode and marks the editor as changed.
            sparkFountainMode = (sparkFountainMode + 1) % SparkFountainMode.values().length;
            sparkFountainEditorDirty = true;
            updateSparkFountainEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.sparkFountainColorButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkEditorX, f_97736_ + 114, sparkEditorWidth, 18, btn -> {
            // The colour is an index that wraps through SparkFountainColor, unlike the RGB values
            // used by the other colour buttons.
            sparkFountainColor = (sparkFountainColor + 1) % SparkFountainColor.values().length;
            sparkFountainEditorDirty = true;
            updateSparkFountainEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.sparkFountainHeightSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX, f_97736_ + 134, sparkEditorWidth, 16, SparkFountainSliderKind.HEIGHT));
        this.sparkFountainWidthSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX, f_97736_ + 154, 79, 16, SparkFountainSliderKind.WIDTH));
        this.sparkFountainIntensitySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83, f_97736_ + 154, 79, 16, SparkFountainSliderKind.INTENSITY));
        this.sparkFountainDensitySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX, f_97736_ + 174, 79, 16, SparkFountainSliderKind.DENSITY));
        this.sparkFountainDurationSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83, f_97736_ + 174, 79, 16, SparkFountainSliderKind.DURATION));
        this.sparkFountainFrequencySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX, f_97736_ + 194, 79, 16, SparkFountainSliderKind.FREQUENCY));
        this.sparkFountainSparkleSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83, f_97736_ + 194, 79, 16, SparkFountainSliderKind.SPARKLE));

        for (int i = 0; i < this.djControllerRows; i++) {
            final int row = i;
            Button djButton = addDjControllerStageBoxButton(Component.m_237119_(), djX, djY + i * 20, djListButtonWidth, 18, btn -> selectVisibleDjController(row), ButtonStyle.LIST);
            this.djControllerButtons.add(djButton);
        }
        this.djControllerPrevButton = addDjControllerStageBoxButton(Component.m_237113_("^"), djX + djListButtonWidth + 2, djY, 18, 18, btn -> scrollDjControllers(-1), ButtonStyle.SMALL);
        this.djControllerNextButton = addDjControllerStageBoxButton(Component.m_237113_("v"), djX + djListButtonWidth + 2, djY + 20, 18, 18, btn -> scrollDjControllers(1), ButtonStyle.SMALL);
        this.djControllerRefreshButton = addDjControllerStageBoxButton(Component.m_237115_("gui.stagebox.dj_controller_refresh"), djX, f_97736_ + 194, djListWidth, 18, btn -> requestDjControllerList(), ButtonStyle.SECONDARY);

        initHubWidgets();
        // The close button sits 8 px inside the right edge: 40 minus its width of 32.
        this.closeButton = (Button) m_142416_(new CloseStickerButton(this.f_97735_ + this.f_97726_ - 40, this.f_97736_ + 3, 32, 24));
        // Page visibility is rebuilt only after every page's widgets, including the hub ones, have
        // been created.
        rebuildPageWidgets();
        syncLedEditorFromSelected();
        // Restoring happens after syncLedEditorFromSelected. If it came first, any value that sync
        // writes into the box would replace the text typed before the resize.
        if (pendingLedText != null && this.ledTextBox != null) {
            this.ledTextBox.m_94144_(pendingLedText);
        }
        // There is no null check here. managerNameBox and managerGroupNameBox must exist by this
        // point whenever a pending value was saved.
        if (pendingManagerName != null) {
            this.managerNameBox.m_94144_(pendingManagerName);
        }
        if (pendingGroupName != null) {
            this.managerGroupNameBox.m_94144_(pendingGroupName);
        }
        // Runs after the search box exists, so the list is built against its current filter.
        rebuildSongList();
        // Device and manager lists are requested only when a speaker is connected. Without one,
        // the device pages keep whatever state they already have.
        if (this.f_97732_.hasConnectedSpeaker()) {
            requestLedScreenList();
            requestPixelLightList();
            requestTrackingSpotlightList();
            requestSmokeMachineList();
            requestSparkFountainList();
            requestDjControllerList();
            requestManagerList();
        }
        updateButtonState();
        // Focus goes to the search box only when the music tab is showing. On other tabs no widget
        // is focused here.
        if (selectedTab == ScreenTab.MUSIC) {
            m_264313_(searchBox);
        }
    }
}
