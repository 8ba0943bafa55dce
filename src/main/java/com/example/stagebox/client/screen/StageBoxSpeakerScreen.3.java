package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    /**
     * A LinkedHashSet keeps devices in the order they were picked and holds each one once, so the
     * quick count shown is the number of distinct devices.
     */
    private final Set<StageBoxDeviceId> quickSelected = new LinkedHashSet<>();
    private int hubControlScroll;
    private int hubControlTotal;
    private boolean hubQuick;
    private boolean hubDetail;
    private boolean hubRenameDevice;
    private boolean managerTruncated;
    private Button hubGroupSyncOffButton;
    private Button hubQuickSelectedNextButton;
    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();
    /**
     * -1 means nothing is selected in that list. The labels show the index plus one, so the first
     * entry reads as 1.
     */
    private int selectedLedScreenIndex = -1;
    private int selectedPixelGroupIndex = -1;
    private int selectedTrackingSpotlightIndex = -1;
    private int selectedSmokeMachineIndex = -1;
    private int selectedDjControllerIndex = -1;
    private ScreenTab selectedTab = ScreenTab.MUSIC;
    private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;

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

        public String getId() {
            return id;
        }
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int left = this.f_97735_;
        int top = this.f_97736_;
        float time = getVisualTime(partialTick);

        int content_bottom = this.contentBottom();
        int col_top = top + 32;
        // Columns start 32 px below the top and end at contentBottom(): col_top + col_h = top +
        // content_bottom.
        int col_h = content_bottom - 32;

        // outer panel
        guiGraphics.m_280509_(left, top, left + this.f_97726_, top + this.f_97727_, -268171766);
        guiGraphics.m_280509_(left + 1, top + 1, left + this.f_97726_ - 1, top + this.f_97727_ - 1, -267710440);
        // The border colour follows the menu's active state.
        this.drawNeonBorder(guiGraphics, left + 3, top + 3, this.f_97726_ - 6, this.f_97727_ - 6,
                this.f_97732_.isActive() ? -10289254 : -14142394);

        guiGraphics.m_280509_(left + 5, top + 5, left + this.f_97726_ - 5, top + 27, -267117526);
        guiGraphics.m_280509_(left + 5, top + 27, left + this.f_97726_ - 5, top + this.f_97727_ - 5, -368440044);

        // column panels (music/devices/manager)
        if (this.selectedTab == ScreenTab.DEVICES && this.hubDetail) {
            // left column (device list)
            this.drawPanel(guiGraphics, left + 8, col_top, 112, col_h, -268039923, -14405308);

            // middle column background - depends on device type
            if (this.selectedDeviceType == DeviceType.STAGE_LIGHTS) {
                this.drawStageLightsBackground(guiGraphics, left, top, time);
            } else if (this.selectedDeviceType == DeviceType.LED_SCREEN) {
                this.drawLedScreensBackground(guiGraphics, left, top, time);
            } else if (this.selectedDeviceType == DeviceType.PIXEL_LIGHT) {
                this.drawPixelLightsBackground(guiGraphics, left, top, time);
            } else if (this.selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
                // These three backgrounds take no time argument, unlike the animated ones above.
                this.drawTrackingSpotlightBackground(guiGraphics, left, top);
            } else if (this.selectedDeviceType == DeviceType.SMOKE_MACHINE) {
                this.drawSmokeMachineBackground(guiGraphics, left, top);
            } else if (this.selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
                this.drawSparkFountainBackground(guiGraphics, left, top);
            } else {
                this.drawPanel(guiGraphics, left + 124, col_top, 288, col_h, -300869854, -14339514);
            }
        } else if (this.selectedTab == ScreenTab.DEVICES || this.selectedTab == ScreenTab.MANAGER) {
            int y = top + 32;
            // Quick mode widens the left column from 112 to 134 and narrows the middle one from
            // 136 to 132. The start positions on the next lines move to match.
            int leftPanelWidth = this.hubQuick ? 134 : 112;
            int middlePanelWidth = this.hubQuick ? 132 : 136;
            int middleStart = left + (this.hubQuick ? 143 : 120);
            int rightStart = left + (this.hubQuick ? 276 : 258);
            int panelHeight = col_h;
            this.drawPanel(guiGraphics, left + 8, y, leftPanelWidth, panelHeight, -268039923, -14405308);
            this.drawPanel(guiGraphics, middleStart, y, middlePanelWidth, panelHeight, -300869854, -14339514);
            // The right panel starts at 276 or 258 and its width is f_97726_ minus 284 or 266.
            // Either way it ends at f_97726_ - 8, the same right edge as the navigation panel.
            this.drawPanel(guiGraphics, rightStart, y, this.f_97726_ - (this.hubQuick ? 284 : 266), panelHeight,
                    -300408787, -13548968);
        } else {
            // music tab: playlists, songs and search panels
            this.drawPanel(guiGraphics, left + 8, col_top, 122, col_h, -268039923, -14405308);
            // The middle column grows by musicMiddleExtra(). The right panel shifts right and
            // shrinks by the same amount, so its right edge stays at f_97726_ - 8.
            this.drawPanel(guiGraphics, left + 132, col_top, 174 + this.musicMiddleExtra(), col_h, -300869854, -14339514);
            this.drawPanel(guiGraphics, left + 308 + this.musicMiddleExtra(), col_top,
                    this.f_97726_ - 316 - this.musicMiddleExtra(), col_h, -300408787, -13548968);

            // glow behind the playback controls
            this.drawPlaybackAura(guiGraphics, left + this.musicControlX() - 2,
                    top + 202 + this.musicControlYOffset(),
                    this.musicControlWidth() + 4, 14,
                    time);
        }

        // navigation panel
        int nav_top = this.navigationTop();
        this.drawPanel(guiGraphics, left + 8, top + nav_top, this.f_97726_ - 16, 26, -267315424, -13548968);

        this.drawHeaderLights(guiGraphics, left, top, time);
        // The vinyl decks appear only when the screen belongs to a DJ controller.
        if (this.f_97732_.isDjControllerContext()) {
            this.drawVinyl(guiGraphics, left + 132 + 28, top + 14, 11, time);
            // The second deck gets the negated time, so it animates opposite to the first.
            this.drawVinyl(guiGraphics, left + 312, top + 14, 11, -time);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Label coordinates here use the same frame as the fixed column offsets below, such as 12
        // and 38.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 12, 10, -1, false);

        // The playback state sits 94 px in from the right edge of the panel.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(this.getPlaybackStateTranslationKey()), this.f_97726_ - 94, 10,
                this.getPlaybackStateColor(), false);

        if (this.selectedTab == ScreenTab.DEVICES && this.hubDetail) {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.dj_controllers"), 12, 38, -13437185, false);

            if (this.selectedDeviceType == DeviceType.STAGE_LIGHTS) {
                this.renderStageLightLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.LED_SCREEN) {
                this.renderLedScreenLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.PIXEL_LIGHT) {
                this.renderPixelLightLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
                this.renderTrackingSpotlightLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.SMOKE_MACHINE) {
                this.renderSmokeMachineLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
                this.renderSparkFountainLabels(guiGraphics);
            } else {
                // As with the background, DJ_CONTROLLER and any type without a branch of its own
                // use the DJ controller labels.
                this.renderDjControllerLabels(guiGraphics);
            }
        } else if (this.selectedTab == ScreenTab.DEVICES || this.selectedTab == ScreenTab.MANAGER) {
            // A notice above the columns tells the user that the device list was cut short.
            if (this.managerTruncated) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.list_limited"), 12, 25, -22963, false);
            }
            if (this.hubQuick) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.quick_available"), 12, 38,
                        -13437185, false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.selected_devices"), 145, 38,
                        -45149, false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.quick_adjust"), 278, 38,
                        -10289254, false);
                // This reads hubQuickSelectedNextButton, so that button must exist whenever
                // hubQuick is set. Its y has f_97736_ subtracted to bring it into the same frame
                // as the fixed label coordinates, and 24 px more places the count below the
                // button.
                guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.manager.quick_count", this.quickSelected.size()),
                        145, this.hubQuickSelectedNextButton.m_252907_() - this.f_97736_ + 24, -6443585, false);
            } else if (this.selectedTab == ScreenTab.DEVICES) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.device_types"), 12, 38, -13437185,
                        false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.devices"), 122, 38, -45149,
                        false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.controls"), 260, 38, -10289254,
                        false);
                // A null device means nothing is picked, so the status line shows a prompt instead
                // of a name.
                StageBoxDevicePackets.Device device = this.selectedManagerDevice();
                // The name is cut to the width of the control column so it cannot run past the
                // panel.
                guiGraphics.m_280614_(this.f_96547_, this.fitComponentToWidth(
                        device == null ? Component.m_237115_("gui.stagebox.manager.select_device") : this.managerDeviceName(device),
                        this.hubControlWidth()), 260, this.hubStatusY(), -6443585, false);
                // The scrollbar is drawn only when there are more controls than visible rows and
                // no rename is in progress. This also keeps the divisor on the next lines above
                // zero.
                if (!this.hubRenameDevice && this.hubControlTotal > this.hubControlRows()) {
                    int rowsBottom = 53;
                    int scrollbarHeight = this.hubScrollbarTrackHeight();
                    int handleHeight = this.hubScrollbarThumbHeight();
                    // The thumb travels over the track height minus its own height, in proportion
                    // to how far the list is scrolled. With a track of 100, a thumb of 20, 30
                    // controls, 10 visible rows and scroll 5, that gives 80 * 5 / 20 = 20 px.
                    // Integer division rounds down, and the thumb stays inside the track only
                    // while hubControlScroll is between 0 and total minus rows.
                    int scrollOffset = (scrollbarHeight - handleHeight) * this.hubControlScroll / (this.hubControlTotal - this.hubControlRows());
                    // The bar sits 18 px in from the right edge and is 4 px wide.
                    int barX = this.f_97726_ - 18;
                    guiGraphics.m_280509_(barX, rowsBottom, barX + 4, rowsBottom + scrollbarHeight, -14142394);
                    guiGraphics.m_280509_(barX, rowsBottom + scrollOffset, barX + 4, rowsBottom + scrollOffset + handleHeight, -13437185);
                }
            } else {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.groups"), 12, 38, -13437185,
                        false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.available_devices"), 124, 38,
                        -45149, false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.members"), 262, 38, -10289254,
                        false);
                StageBoxDevicePackets.Group group = this.selectedManagerGroup();
                // This reads hubGroupSyncOffButton, so that button must exist whenever the manager
                // tab shows groups. The member count is placed 24 px below it, using the same
                // f_97736_ offset as the quick count.
                guiGraphics.m_280614_(this.f_96547_, group == null
                                ? Component.m_237115_("gui.stagebox.manager.select_group")
                                : Component.m_237110_("gui.stagebox.manager.member_count", group.members().size()),
                        262, this.hubGroupSyncOffButton.m_252907_() - this.f_97736_ + 24, -6443585, false);
            }
        } else {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.playlists"), 12, 38, -13437185, false);
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.songs"), 132, 38, -45149, false);
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.search"), 234 + this.musicMiddleExtra(), 38,
                    -6443585, false);

            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(Component.m_237113_(this.getPlayingSongLabel()), this.musicControlWidth()),
                    this.musicControlX(), 204 + this.musicControlYOffset(),
                    this.getPlayingTextColor(), false);

            // With an empty library, a wrapped hint fills the songs column, and its width grows
            // with the column.
            if (!this.musicLibrary.hasSongs()) {
                int emptyLabelWidth = 146 + this.musicMiddleExtra();
                guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.music_empty"), 140, 72,
                        emptyLabelWidth, 16756912);
            }
            // A DJ controller screen without a linked speaker shows a warning above the playback
            // controls.
            if (this.f_97732_.isDjControllerContext() && !this.f_97732_.hasConnectedSpeaker()) {
                guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.dj_no_speaker"), this.musicControlX(), 184 + this.musicControlYOffset(),
                        this.musicControlWidth(), -38808);
            }
        }
    }

    private void renderDjControllerLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.dj_controllers"), 130, 38, -13437185, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.dj_controller_count", this.djControllers.size()),
                130, 48, -6443585, false);

        // With no controllers there is nothing to select, so the detail area is skipped after the
        // empty notice.
        if (this.djControllers.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.dj_controllers_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerDjControllerListPacket.DjControllerSnapshot controller = this.getSelectedDjController();
        // Nothing more is drawn when the getter returns no controller.
        if (controller != null) {
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.dj_controller_entry", this.selectedDjControllerIndex + 1),
                    244, 38, -45149, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.dj_controller_position", controller.pos().m_123341_(), controller.pos().m_123342_(), controller.pos().m_123343_()),
                    244, 50, -6443585, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237115_(controller.playing() ? "gui.stagebox.dj_controller_playing" : "gui.stagebox.dj_controller_idle"),
                    244, 64, controller.playing() ? -10289254 : -6443585, false);
        }
    }

    private void renderStageLightLabels(GuiGraphics guiGraphics) {
        // Stage lights show two fixed columns, lasers and disco balls, with counts taken from the
        // menu instead of a snapshot list.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.laser_light"), 130, 38, -13437185, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.light_count", this.f_97732_.getLaserCount()),
                130, 48, -6443585, false);

        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.disco_ball_light"), 277, 38, -45149, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.light_count", this.f_97732_.getDiscoBallCount()),
                277, 48, -6443585, false);
    }

    private void renderLedScreenLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.led_screens"), 130, 38, -13437185, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.led_screen_count", this.ledScreens.size()),
                130, 48, -6443585, false);

        // An empty list shows only the count and the notice; selection is not looked up.
        if (this.ledScreens.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.led_screens_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerLedScreenListPacket.LedScreenSnapshot screen = this.getSelectedLedScreen();
        if (screen != null) {
            // A custom device name, if any, replaces the numbered entry label, and either one is
            // capped at 160 px.
            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(this.hubDetailName(StageBoxDeviceId.Kind.LED_SCREEN, screen.rootPos(),
                            Component.m_237110_("gui.stagebox.led_screen_entry", this.selectedLedScreenIndex + 1)), 160),
                    244, 38, -45149, false);
        }
    }

    private void renderPixelLightLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.pixel_groups"), 130, 38, -13437185, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.pixel_group_count", this.pixelLightGroups.size()),
                130, 48, -6443585, false);

        // An empty list shows only the count and the notice; selection is not looked up.
        if (this.pixelLightGroups.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.pixel_groups_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerPixelLightListPacket.PixelLightSnapshot group = this.getSelectedPixelGroup();
        if (group != null) {
            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(this.hubDetailName(StageBoxDeviceId.Kind.PIXEL_LIGHT, group.rootPos(),
                            Component.m_237110_("gui.stagebox.pixel_group_entry", this.selectedPixelGroupIndex + 1)), 160),
                    244, 38, -45149, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.pixel_block_count", group.blockCount()),
                    244, 46, -6443585, false);
        }
    }

    private void renderTrackingSpotlightLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.tracking_spotlights"), 130, 38, -13437185, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.tracking_spotlight_count", this.trackingSpotlights.size()),
                130, 48, -6443585, false);

        // An empty list shows only the count and the notice; selection is not looked up.
        if (this.trackingSpotlights.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.tracking_spotlights_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot spotlight = this.getSelectedTrackingSpotlight();
        if (spotlight != null) {
            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(this.hubDetailName(StageBoxDeviceId.Kind.SPOTLIGHT, spotlight.pos(),
                            Component.m_237110_("gui.stagebox.tracking_spotlight_entry", this.selectedTrackingSpotlightIndex + 1)), 160),
                    244, 38, -45149, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.tracking_spotlight_position",
                            spotlight.pos().m_123341_(), spotlight.pos().m_123342_(), spotlight.pos().m_123343_()),
                    244, 48, -6443585, false);
        }
    }

    private void renderSmokeMachineLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.smoke_machines"), 130, 38, -13437185, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.smoke_machine_count", this.smokeMachines.size()),
                130, 48, -6443585, false);

        // An empty list shows only the count and the notice; selection is not looked up.
        if (this.smokeMachines.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.smoke_machines_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot machine = this.getSelectedSmokeMachine();
        if (machine != null) {
            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(this.hubDetailName(StageBoxDeviceId.Kind.SMOKE, machine.pos(),
                            Component.m_237110_("gui.stagebox.smoke_machine_entry", this.selectedSmokeMachineIndex + 1)), 160),
                    244, 38, -45149, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.smoke_machine_position",
                            machine.pos().m_123341_(), machine.pos().m_123342_(), machine.pos().m_123343_()),
                    244, 48, -6443585, false);
        }
    }

}
