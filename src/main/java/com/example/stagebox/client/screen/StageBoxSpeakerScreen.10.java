package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.pixel.PixelLightMode;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Container screen with music, devices and manager tabs. Each tab shows or hides its own widget
 * groups, and the state methods set the widgets' flags and labels from the menu and from the
 * cached LED screen and pixel group lists.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<Button> ledScreenButtons = new ArrayList<>();
    private final List<Button> pixelGroupButtons = new ArrayList<>();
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
    private boolean hubDetail;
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
    private Button laserPowerButton;
    private Button laserSyncButton;
    private Button laserColorButton;
    private Button laserEffectButton;
    private Button discoPowerButton;
    private Button discoSyncButton;
    private Button discoColorButton;
    private Button discoEffectButton;
    private Button discoSpreadButton;
    private StageLightSpeedSlider laserSpeedSlider;
    private StageLightBrightnessSlider laserBrightnessSlider;
    private StageLightBeamSizeSlider laserBeamSizeSlider;
    private StageLightBeamRangeSlider laserBeamRangeSlider;
    private StageLightSpeedSlider discoSpeedSlider;
    private StageLightBrightnessSlider discoBrightnessSlider;
    private StageLightBeamSizeSlider discoBeamSizeSlider;
    private StageLightBeamRangeSlider discoBeamRangeSlider;
    private EditBox ledTextBox;
    private LedScreenSlider ledSpeedSlider;
    private LedScreenSlider ledBrightnessSlider;
    private LedScreenSlider ledTextScaleSlider;
    private PixelLightSlider pixelSpeedSlider;
    private PixelLightSlider pixelBrightnessSlider;
    private PixelLightSlider pixelTailSlider;

    /**
     * Starts empty until a list packet arrives. An empty list leaves every row cleared and both
     * page buttons with f_93623_ false.
     */
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private int deviceTypeScroll;
    private int ledScreenScroll;
    private int pixelGroupScroll;
    private int deviceTypeRows;
    private int ledScreenRows;
    private int pixelGroupRows;
    /**
     * -1 marks "nothing selected". A row index is never negative, so no row matches it and no row
     * is marked selected.
     */
    private int selectedLedScreenIndex = -1;
    private int selectedPixelGroupIndex = -1;
    private boolean ledSyncWithSpeaker;
    private boolean pixelActive;
    private boolean pixelSyncWithSpeaker;
    /**
     * Holds an ordinal that is read back through PixelLightMode.byId. Reordering the
     * PixelLightMode constants changes which mode a stored value means.
     */
    private int pixelMode = PixelLightMode.SOLID.ordinal();
    private int pixelMainColorRgb = 0x32F6FF;
    private int pixelSecondaryColorRgb = 0xFF4FA3;
    private ScreenTab selectedTab = ScreenTab.MUSIC;
    private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;

    private enum ScreenTab {
        MUSIC,
        DEVICES,
        MANAGER
    }

    /**
     * Declaration order sets the order of the sidebar rows, since rows are taken from values() by
     * scroll plus row index.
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
            return id;
        }
    }

    /**
     * The DJ controller panel needs all three: the devices tab, hubDetail, and DJ_CONTROLLER as
     * the selected type.
     */
    private boolean isDjControllerTabVisible() {
        return selectedTab == ScreenTab.DEVICES && hubDetail && selectedDeviceType == DeviceType.DJ_CONTROLLER;
    }

    /**
     * Tab buttons keep f_93624_ true at all times. Only the button of the current tab has f_93623_
     * cleared.
     */
    private void updateTabVisibility() {
        boolean showMusicTab = selectedTab == ScreenTab.MUSIC;
        boolean showDeviceTab = selectedTab == ScreenTab.DEVICES;
        boolean showLightTab = isLightTabVisible();
        boolean showLedScreensTab = isLedScreensTabVisible();
        boolean showPixelLightTab = isPixelLightTabVisible();
        boolean showTrackingSpotlightTab = isTrackingSpotlightTabVisible();
        boolean showSmokeMachineTab = isSmokeMachineTabVisible();
        boolean showSparkFountainTab = isSparkFountainTabVisible();
        boolean showDjControllerTab = isDjControllerTabVisible();
        if (musicTabButton != null) {
            musicTabButton.f_93624_ = true;
            musicTabButton.f_93623_ = !showMusicTab;
        }
        if (devicesTabButton != null) {
            devicesTabButton.f_93624_ = true;
            devicesTabButton.f_93623_ = !showDeviceTab;
        }
        if (managerTabButton != null) {
            managerTabButton.f_93624_ = true;
            managerTabButton.f_93623_ = selectedTab != ScreenTab.MANAGER;
        }
        setWidgetGroupVisible(musicWidgets, showMusicTab);
        // The device sidebar group is hidden on every tab.
        setWidgetGroupVisible(deviceSidebarWidgets, false);
        setWidgetGroupVisible(lightWidgets, showLightTab);
        setWidgetGroupVisible(ledWidgets, showLedScreensTab);
        setWidgetGroupVisible(pixelWidgets, showPixelLightTab);
        setWidgetGroupVisible(trackingSpotlightWidgets, showTrackingSpotlightTab);
        setWidgetGroupVisible(smokeMachineWidgets, showSmokeMachineTab);
        setWidgetGroupVisible(sparkFountainWidgets, showSparkFountainTab);
        setWidgetGroupVisible(djControllerWidgets, showDjControllerTab);
        // Manager widgets are shown on both the manager tab and the devices tab.
        setWidgetGroupVisible(managerWidgets, selectedTab == ScreenTab.MANAGER || showDeviceTab);
    }

    private void updateDeviceTypeButtonState() {
        DeviceType[] deviceTypes = DeviceType.values();
        // The device type sidebar is always hidden, so its buttons are never shown.
        boolean showDeviceTab = false;
        // Clamps deviceTypeScroll to the range 0 to (type count minus deviceTypeRows), never below
        // zero. With 7 types and 4 rows the scroll runs 0 to 3. When the rows cover every type,
        // the upper bound is 0 and the list cannot scroll.
        deviceTypeScroll = Mth.m_14045_(deviceTypeScroll, 0, Math.max(0, deviceTypes.length - deviceTypeRows));
        for (int i = 0; i < deviceTypeButtons.size(); i++) {
            Button button = deviceTypeButtons.get(i);
            int index = deviceTypeScroll + i;
            if (showDeviceTab && index < deviceTypes.length) {
                DeviceType deviceType = deviceTypes[index];
                boolean selected = deviceType == selectedDeviceType;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(Component.m_237113_(selected ? "> " : "  ")
                        .m_7220_(Component.m_237115_(deviceType.translationKey)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (devicePrevButton != null) {
            devicePrevButton.f_93624_ = showDeviceTab;
            devicePrevButton.f_93623_ = showDeviceTab && deviceTypeScroll > 0;
        }
        if (deviceNextButton != null) {
            deviceNextButton.f_93624_ = showDeviceTab;
            deviceNextButton.f_93623_ = showDeviceTab && deviceTypeScroll + deviceTypeRows < deviceTypes.length;
        }
    }

    /**
     * Lasers and disco balls go through the same updateLightGroup call and are both gated on the
     * same light-tab check. Each group's controls also depend on whether that light type is
     * present.
     */
    private void updateLightButtonState() {
        boolean showLightTab = isLightTabVisible();
        updateLightGroup(
                showLightTab,
                f_97732_.hasLaserLights(),
                f_97732_.isLaserActive(),
                f_97732_.isLaserSynced(),
                f_97732_.getLaserSpeedPercent(),
                f_97732_.getLaserColorRgb(),
                f_97732_.getLaserEffectMode(),
                f_97732_.getLaserBrightnessPercent(),
                f_97732_.getLaserBeamSizePercent(),
                f_97732_.getLaserBeamRangeBlocks(),
                StageLightType.LASER,
                laserPowerButton,
                laserSyncButton,
                laserColorButton,
                laserEffectButton,
                laserSpeedSlider,
                laserBrightnessSlider,
                laserBeamSizeSlider,
                laserBeamRangeSlider);
        updateLightGroup(
                showLightTab,
                f_97732_.hasDiscoBallLights(),
                f_97732_.isDiscoBallActive(),
                f_97732_.isDiscoBallSynced(),
                f_97732_.getDiscoBallSpeedPercent(),
                f_97732_.getDiscoBallColorRgb(),
                f_97732_.getDiscoBallEffectMode(),
                f_97732_.getDiscoBallBrightnessPercent(),
                f_97732_.getDiscoBallBeamSizePercent(),
                f_97732_.getDiscoBallBeamRangeBlocks(),
                StageLightType.DISCO_BALL,
                discoPowerButton,
                discoSyncButton,
                discoColorButton,
                discoEffectButton,
                discoSpeedSlider,
                discoBrightnessSlider,
                discoBeamSizeSlider,
                discoBeamRangeSlider);
        if (discoSpreadButton != null) {
            discoSpreadButton.f_93624_ = showLightTab;
            // The spread button's f_93623_ is set only when disco ball lights exist. Its label
            // shows the current spread either way.
            discoSpreadButton.f_93623_ = showLightTab && f_97732_.hasDiscoBallLights();
            discoSpreadButton.m_93666_(Component.m_237110_("gui.stagebox.light_spread", Component.m_237115_(
                    f_97732_.isDiscoBallWideSpread() ? "gui.stagebox.light_spread_360" : "gui.stagebox.light_spread_directional")));
        }
    }

    /**
     * Fills each list row from ledScreens at scroll + row index. Rows past the end of the list are
     * cleared and given an empty message.
     */
    private void updateLedScreenButtonState() {
        boolean showLedTab = isLedScreensTabVisible();
        // Re-clamps the scroll each time the list may have shrunk after a refresh. With 10 screens
        // and 4 rows the scroll stays within 0 to 6. With 3 screens and 4 rows it is forced to 0.
        ledScreenScroll = Mth.m_14045_(ledScreenScroll, 0, Math.max(0, ledScreens.size() - ledScreenRows));
        boolean showEditor = showLedTab && getSelectedLedScreen() != null;
        for (int i = 0; i < ledScreenButtons.size(); i++) {
            Button button = ledScreenButtons.get(i);
            int index = ledScreenScroll + i;
            if (showLedTab && index < ledScreens.size()) {
                // The selected row's f_93623_ is cleared, so the current screen cannot be picked
                // again.
                boolean selected = index == selectedLedScreenIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                // Entry numbers are one-based: the first screen in the list is labelled 1.
                button.m_93666_(hubDetailName(
                        StageBoxDeviceId.Kind.LED_SCREEN,
                        ledScreens.get(index).rootPos(),
                        Component.m_237110_("gui.stagebox.led_screen_entry", index + 1)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (ledPrevPageButton != null) {
            ledPrevPageButton.f_93624_ = showLedTab;
            ledPrevPageButton.f_93623_ = showLedTab && ledScreenScroll > 0;
        }
        if (ledNextPageButton != null) {
            ledNextPageButton.f_93624_ = showLedTab;
            // Next page is only enabled while entries remain past the last row. With scroll 6, 4
            // rows and 10 screens, 6 + 4 < 10 is false, so paging stops on the final full page.
            ledNextPageButton.f_93623_ = showLedTab && ledScreenScroll + ledScreenRows < ledScreens.size();
        }
        if (ledRefreshButton != null) {
            ledRefreshButton.f_93624_ = showLedTab;
            ledRefreshButton.f_93623_ = showLedTab;
        }
        // The editor depends on both the tab being shown and a selected entry existing. Its
        // messages are only rebuilt while it is shown.
        setLedEditorVisible(showEditor);
        if (showEditor) {
            updateLedEditorMessages();
        }
    }

    private void setLedEditorVisible(boolean visible) {
        if (ledTextBox != null) {
            ledTextBox.f_93624_ = visible;
            ledTextBox.f_93623_ = visible;
            ledTextBox.m_94186_(visible);
        }
        if (ledPowerButton != null) {
            ledPowerButton.f_93624_ = visible;
            // The power button's f_93623_ stays false while ledSyncWithSpeaker is set, so power
            // cannot be toggled by hand while the screen follows the speaker.
            ledPowerButton.f_93623_ = visible && !ledSyncWithSpeaker;
        }
        if (ledSyncButton != null) {
            ledSyncButton.f_93624_ = visible;
            ledSyncButton.f_93623_ = visible;
        }
        if (ledColorButton != null) {
            ledColorButton.f_93624_ = visible;
            ledColorButton.f_93623_ = visible;
        }
        if (ledModeButton != null) {
            ledModeButton.f_93624_ = visible;
            ledModeButton.f_93623_ = visible;
        }
        if (ledApplyButton != null) {
            ledApplyButton.f_93624_ = visible;
            ledApplyButton.f_93623_ = visible;
        }
        if (ledSpeedSlider != null) {
            ledSpeedSlider.f_93624_ = visible;
            ledSpeedSlider.f_93623_ = visible;
        }
        if (ledBrightnessSlider != null) {
            ledBrightnessSlider.f_93624_ = visible;
            ledBrightnessSlider.f_93623_ = visible;
        }
        if (ledTextScaleSlider != null) {
            ledTextScaleSlider.f_93624_ = visible;
            ledTextScaleSlider.f_93623_ = visible;
        }
    }

    /**
     * Mirrors updateLedScreenButtonState for pixel light groups. Each row label also carries the
     * group's block count.
     */
    private void updatePixelLightButtonState() {
        boolean showPixelTab = isPixelLightTabVisible();
        pixelGroupScroll = Mth.m_14045_(pixelGroupScroll, 0, Math.max(0, pixelLightGroups.size() - pixelGroupRows));
        boolean showEditor = showPixelTab && getSelectedPixelGroup() != null;
        for (int i = 0; i < pixelGroupButtons.size(); i++) {
            Button button = pixelGroupButtons.get(i);
            int index = pixelGroupScroll + i;
            if (showPixelTab && index < pixelLightGroups.size()) {
                SpeakerPixelLightListPacket.PixelLightSnapshot group = pixelLightGroups.get(index);
                boolean selected = index == selectedPixelGroupIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(hubDetailName(
                        StageBoxDeviceId.Kind.PIXEL_LIGHT,
                        group.rootPos(),
                        Component.m_237110_("gui.stagebox.pixel_group_row", index + 1, group.blockCount())));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (pixelPrevPageButton != null) {
            pixelPrevPageButton.f_93624_ = showPixelTab;
            pixelPrevPageButton.f_93623_ = showPixelTab && pixelGroupScroll > 0;
        }
        if (pixelNextPageButton != null) {
            pixelNextPageButton.f_93624_ = showPixelTab;
            pixelNextPageButton.f_93623_ = showPixelTab && pixelGroupScroll + pixelGroupRows < pixelLightGroups.size();
        }
        if (pixelRefreshButton != null) {
            pixelRefreshButton.f_93624_ = showPixelTab;
            pixelRefreshButton.f_93623_ = showPixelTab;
        }
        setPixelEditorVisible(showEditor);
        if (showEditor) {
            updatePixelEditorMessages();
        }
    }

    private void setPixelEditorVisible(boolean visible) {
        if (pixelPowerButton != null) {
            pixelPowerButton.f_93624_ = visible;
            // Same rule as the LED editor: no manual power toggle while the group is synced with
            // the speaker.
            pixelPowerButton.f_93623_ = visible && !pixelSyncWithSpeaker;
        }
        if (pixelApplyButton != null) {
            pixelApplyButton.f_93624_ = visible;
            pixelApplyButton.f_93623_ = visible;
        }
        if (pixelSyncButton != null) {
            pixelSyncButton.f_93624_ = visible;
            pixelSyncButton.f_93623_ = visible;
        }
        if (pixelModeButton != null) {
            pixelModeButton.f_93624_ = visible;
            pixelModeButton.f_93623_ = visible;
        }
        if (pixelMainColorButton != null) {
            pixelMainColorButton.f_93624_ = visible;
            pixelMainColorButton.f_93623_ = visible;
        }
        // The secondary color button gets no f_93623_ value here. updatePixelEditorMessages sets
        // it from whether the current mode uses a secondary color.
        if (pixelSecondaryColorButton != null) {
            pixelSecondaryColorButton.f_93624_ = visible;
        }
        if (pixelSpeedSlider != null) {
            pixelSpeedSlider.f_93624_ = visible;
            pixelSpeedSlider.f_93623_ = visible;
        }
        if (pixelBrightnessSlider != null) {
            pixelBrightnessSlider.f_93624_ = visible;
            pixelBrightnessSlider.f_93623_ = visible;
        }
        if (pixelDirectionButton != null) {
            pixelDirectionButton.f_93624_ = visible;
            pixelDirectionButton.f_93623_ = visible;
        }
        // Like the secondary color button, the tail slider's f_93623_ is set in
        // updatePixelEditorMessages from the mode.
        if (pixelTailSlider != null) {
            pixelTailSlider.f_93624_ = visible;
        }
    }

    /**
     * Rebuilds every pixel editor label from the cached fields. It also re-derives the controls
     * that depend on the mode, so it must run after any change to pixelMode.
     */
    private void updatePixelEditorMessages() {
        PixelLightMode mode = PixelLightMode.byId(pixelMode);
        if (pixelPowerButton != null) {
            pixelPowerButton.m_93666_(Component.m_237115_(pixelActive ? "gui.stagebox.pixel_power_on" : "gui.stagebox.pixel_power_off"));
            pixelPowerButton.f_93623_ = pixelPowerButton.f_93624_ && !pixelSyncWithSpeaker;
        }
        if (pixelSyncButton != null) {
            pixelSyncButton.m_93666_(Component.m_237115_(pixelSyncWithSpeaker ? "gui.stagebox.pixel_sync_on" : "gui.stagebox.pixel_sync_off"));
        }
        if (pixelModeButton != null) {
            pixelModeButton.m_93666_(Component.m_237110_("gui.stagebox.pixel_mode", Component.m_237115_(mode.translationKey())));
        }
        if (pixelMainColorButton != null) {
            pixelMainColorButton.m_93666_(Component.m_237110_("gui.stagebox.pixel_main_color", getPixelColorName(pixelMainColorRgb)));
        }
        if (pixelSecondaryColorButton != null) {
            pixelSecondaryColorButton.m_93666_(Component.m_237110_("gui.stagebox.pixel_secondary_color", getPixelColorName(pixelSecondaryColorRgb)));
            // Only modes that use a secondary color leave this button's f_93623_ set, and only
            // while its f_93624_ is set.
            pixelSecondaryColorButton.f_93623_ = pixelSecondaryColorButton.f_93624_ && mode.usesSecondaryColor();
        }
        if (pixelDirectionButton != null) {
            pixelDirectionButton.m_93666_(Component.m_237110_(
                    "gui.stagebox.pixel_direction",
                    Component.m_237115_(pixelReverse ? "gui.stagebox.pixel_reverse" : "gui.stagebox.pixel_forward")));
            // The direction button follows the same rule, keyed on the mode's direction use.
            pixelDirectionButton.f_93623_ = pixelDirectionButton.f_93624_ && mode.usesDirection();
        }
        // A slider whose m_93696_ returns true keeps its own value rather than being overwritten
        // by syncValue.
        if (pixelSpeedSlider != null && !pixelSpeedSlider.m_93696_()) {
            pixelSpeedSlider.syncValue();
        }
        if (pixelBrightnessSlider != null && !pixelBrightnessSlider.m_93696_()) {
            pixelBrightnessSlider.syncValue();
        }
        if (pixelTailSlider != null && !pixelTailSlider.m_93696_()) {
            pixelTailSlider.syncValue();
        }
        // Runs after the sync, so the tail slider's f_93623_ always reflects the current mode.
        if (pixelTailSlider != null) {
            pixelTailSlider.f_93623_ = pixelTailSlider.f_93624_ && mode.usesTailLength();
        }
    }
}
