package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spotlight.TrackingSpotlightMode;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Speaker screen with four device tabs (tracking spotlights, smoke machines, spark fountains and
 * DJ controllers). Each tab has a scrolling list of row buttons plus refresh, prev and next
 * buttons. Every tab except the DJ one also has an editor for the selected device.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<Button> trackingSpotlightButtons = new ArrayList<>();
    private final List<Button> smokeMachineButtons = new ArrayList<>();
    private final List<Button> sparkFountainButtons = new ArrayList<>();
    private final List<Button> djControllerButtons = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
    private Button trackingSpotlightRefreshButton;
    private Button trackingSpotlightPrevButton;
    private Button trackingSpotlightNextButton;
    private Button trackingSpotlightPowerButton;
    private Button trackingSpotlightSyncButton;
    private Button trackingSpotlightModeButton;
    private Button trackingSpotlightTargetButton;
    private Button trackingSpotlightColorButton;
    private Button smokeMachineRefreshButton;
    private Button smokeMachinePrevButton;
    private Button smokeMachineNextButton;
    private Button smokeMachinePowerButton;
    private Button smokeMachineSyncButton;
    private Button smokeMachineModeButton;
    private Button sparkFountainRefreshButton;
    private Button sparkFountainPrevButton;
    private Button sparkFountainNextButton;
    private Button sparkFountainPowerButton;
    private Button sparkFountainSyncButton;
    private Button sparkFountainModeButton;
    private Button sparkFountainColorButton;
    private Button djControllerRefreshButton;
    private Button djControllerPrevButton;
    private Button djControllerNextButton;
    private TrackingSpotlightSlider trackingSpotlightRangeSlider;
    private TrackingSpotlightSlider trackingSpotlightRotationSlider;
    private TrackingSpotlightSlider trackingSpotlightBrightnessSlider;
    private TrackingSpotlightSlider trackingSpotlightBeamSizeSlider;
    private TrackingSpotlightSlider trackingSpotlightBeamRangeSlider;
    private TrackingSpotlightSlider trackingSpotlightPanSlider;
    private TrackingSpotlightSlider trackingSpotlightTiltSlider;
    private SmokeMachineSlider smokeMachineDensitySlider;
    private SmokeMachineSlider smokeMachineOutputSpeedSlider;
    private SmokeMachineSlider smokeMachineSpreadSlider;
    private SmokeMachineSlider smokeMachineRiseSlider;
    private SmokeMachineSlider smokeMachineLifetimeSlider;
    private SmokeMachineSlider smokeMachineFrequencySlider;
    private SparkFountainSlider sparkFountainHeightSlider;
    private SparkFountainSlider sparkFountainWidthSlider;
    private SparkFountainSlider sparkFountainIntensitySlider;
    private SparkFountainSlider sparkFountainDensitySlider;
    private SparkFountainSlider sparkFountainDurationSlider;
    private SparkFountainSlider sparkFountainFrequencySlider;
    private SparkFountainSlider sparkFountainSparkleSlider;
    /**
     * Device lists start empty rather than null, so the size checks in the update methods are
     * valid before any list packet has arrived.
     */
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
    private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();

    /**
     * Scroll values are the list index shown in the first row. Each update method bounds them
     * again, because a refreshed list may be shorter than the last one.
     */
    private int trackingSpotlightScroll;
    private int smokeMachineScroll;
    private int sparkFountainScroll;
    private int djControllerScroll;
    private int trackingSpotlightRows;
    private int smokeMachineRows;
    private int sparkFountainRows;
    private int djControllerRows;
    /**
     * Selected indices are absolute positions in the device lists, not row positions. The value -1
     * means nothing is selected.
     */
    private int selectedTrackingSpotlightIndex = -1;
    private int selectedSmokeMachineIndex = -1;
    private int selectedSparkFountainIndex = -1;
    private int selectedDjControllerIndex = -1;
    private boolean trackingSpotlightActive;
    private boolean trackingSpotlightSync;
    /**
     * Mode and colour fields hold enum ordinals and are turned back into enums through byId when
     * labels are built.
     */
    private int trackingSpotlightMode = TrackingSpotlightMode.FIXED.ordinal();
    private String trackingSpotlightSelectedTargetName = "";
    private int trackingSpotlightColor = 0xFFFFFF;
    private boolean smokeMachineActive;
    private boolean smokeMachineSync;
    private int smokeMachineMode = SmokeMachineMode.CONTINUOUS.ordinal();
    private boolean sparkFountainActive;
    private boolean sparkFountainSync;
    private int sparkFountainMode = SparkFountainMode.FOUNTAIN.ordinal();
    private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();

    /**
     * Rebuilds the spotlight rows, the paging buttons and the editor from the current list, scroll
     * and selection. It is safe to call repeatedly.
     */
    private void updateTrackingSpotlightButtonState() {
        boolean showTab = isTrackingSpotlightTabVisible();
        // The upper bound never drops below 0, so an empty list or fewer spotlights than rows pins
        // the scroll at 0. For example, 5 spotlights and 3 rows give a bound of 2.
        trackingSpotlightScroll = Mth.m_14045_(trackingSpotlightScroll, 0, Math.max(0, trackingSpotlights.size() - trackingSpotlightRows));
        boolean showEditor = showTab && getSelectedTrackingSpotlight() != null;
        for (int i = 0; i < trackingSpotlightButtons.size(); i++) {
            Button button = trackingSpotlightButtons.get(i);
            // Row i shows list entry scroll + i. With scroll 2, button 0 shows entry 2 and is
            // labelled row 3, since labels are 1-based.
            int index = trackingSpotlightScroll + i;
            if (showTab && index < trackingSpotlights.size()) {
                boolean selected = index == selectedTrackingSpotlightIndex;
                button.f_93624_ = true;
                // The selected row gets f_93623_ false and every other filled row gets true.
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(hubDetailName(StageBoxDeviceId.Kind.SPOTLIGHT,
                        trackingSpotlights.get(index).pos(), Component.m_237110_("gui.stagebox.tracking_spotlight_row", index + 1)));
            } else {
                // Rows past the end of the list, or every row while the tab is hidden, get both
                // flags cleared and an empty label.
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (trackingSpotlightPrevButton != null) {
            trackingSpotlightPrevButton.f_93624_ = showTab;
            trackingSpotlightPrevButton.f_93623_ = showTab && trackingSpotlightScroll > 0;
        }
        if (trackingSpotlightNextButton != null) {
            trackingSpotlightNextButton.f_93624_ = showTab;
            // Next is only live while entries remain below the last row. With 5 spotlights, 3 rows
            // and scroll 2, 2 + 3 < 5 is false.
            trackingSpotlightNextButton.f_93623_ = showTab && trackingSpotlightScroll + trackingSpotlightRows < trackingSpotlights.size();
        }
        if (trackingSpotlightRefreshButton != null) {
            trackingSpotlightRefreshButton.f_93624_ = showTab;
            trackingSpotlightRefreshButton.f_93623_ = showTab;
        }

        // This runs after the row and paging buttons are set. The editor method skips those
        // buttons, so their state from above is kept.
        setTrackingSpotlightEditorVisible(showEditor);
        if (showEditor) {
            updateTrackingSpotlightEditorMessages();
        }
    }

    /**
     * Sets both flags on every editor widget except the list, refresh, prev and next buttons,
     * which are managed by the caller.
     */
    private void setTrackingSpotlightEditorVisible(boolean visible) {
        for (AbstractWidget widget : trackingSpotlightWidgets) {
            if (widget == trackingSpotlightRefreshButton || widget == trackingSpotlightPrevButton || widget == trackingSpotlightNextButton
                    || trackingSpotlightButtons.contains(widget)) {
                continue;
            }
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
        if (trackingSpotlightPowerButton != null) {
            // While sync is on, the power button stays visible but its f_93623_ is false, so the
            // power toggle cannot be used.
            trackingSpotlightPowerButton.f_93623_ = visible && !trackingSpotlightSync;
        }
    }

    /**
     * Refreshes the editor labels from the locally held state. Power, target and frequency
     * controls derive f_93623_ from their current f_93624_, so this must run after the visibility
     * pass.
     */
    private void updateTrackingSpotlightEditorMessages() {
        TrackingSpotlightMode mode = TrackingSpotlightMode.byId(trackingSpotlightMode);
        if (trackingSpotlightPowerButton != null) {
            trackingSpotlightPowerButton.m_93666_(Component.m_237115_(trackingSpotlightActive
                    ? "gui.stagebox.tracking_spotlight_power_on" : "gui.stagebox.tracking_spotlight_power_off"));
            trackingSpotlightPowerButton.f_93623_ = trackingSpotlightPowerButton.f_93624_ && !trackingSpotlightSync;
        }
        if (trackingSpotlightSyncButton != null) {
            trackingSpotlightSyncButton.m_93666_(Component.m_237115_(trackingSpotlightSync
                    ? "gui.stagebox.tracking_spotlight_sync_on" : "gui.stagebox.tracking_spotlight_sync_off"));
        }
        if (trackingSpotlightModeButton != null) {
            trackingSpotlightModeButton.m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_mode_short",
                    Component.m_237115_(mode.translationKey())));
        }
        if (trackingSpotlightTargetButton != null) {
            String targetName;
            // In SELECTED_PLAYER mode the label shows the name chosen on this screen. In other
            // modes it shows the target the device reports in its snapshot. A blank name falls
            // back to the translated "none" text in both cases.
            if (mode == TrackingSpotlightMode.SELECTED_PLAYER) {
                targetName = trackingSpotlightSelectedTargetName.isBlank()
                        ? Component.m_237115_("gui.stagebox.tracking_spotlight_target_none").getString()
                        : trackingSpotlightSelectedTargetName;
            } else {
                SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
                targetName = selected != null && !selected.resolvedTargetName().isBlank()
                        ? selected.resolvedTargetName()
                        : Component.m_237115_("gui.stagebox.tracking_spotlight_target_none").getString();
            }
            trackingSpotlightTargetButton.m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_target", targetName));
            // A target can only be picked in SELECTED_PLAYER mode. In other modes the button stays
            // visible with f_93623_ false.
            trackingSpotlightTargetButton.f_93623_ = trackingSpotlightTargetButton.f_93624_ && mode == TrackingSpotlightMode.SELECTED_PLAYER;
        }
        if (trackingSpotlightColorButton != null) {
            trackingSpotlightColorButton.m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_color",
                    getTrackingSpotlightColorName(trackingSpotlightColor)));
        }
        syncTrackingSpotlightSliders();
    }

    /**
     * Reloads slider values from the screen state. Sliders whose m_93696_() is true are skipped,
     * so an in-progress value is not overwritten by syncValue.
     */
    private void syncTrackingSpotlightSliders() {
        TrackingSpotlightSlider[] sliders = new TrackingSpotlightSlider[] {
                trackingSpotlightRangeSlider, trackingSpotlightRotationSlider, trackingSpotlightBrightnessSlider,
                trackingSpotlightBeamSizeSlider, trackingSpotlightBeamRangeSlider, trackingSpotlightPanSlider, trackingSpotlightTiltSlider
        };
        for (TrackingSpotlightSlider slider : sliders) {
            if (slider != null && !slider.m_93696_()) {
                slider.syncValue();
            }
        }
    }

    /**
     * Same row, paging and editor rules as the spotlight tab, applied to smoke machines.
     */
    private void updateSmokeMachineButtonState() {
        boolean showTab = isSmokeMachineTabVisible();
        // The bound is never below 0, so an empty list keeps the scroll at 0.
        smokeMachineScroll = Mth.m_14045_(smokeMachineScroll, 0, Math.max(0, smokeMachines.size() - smokeMachineRows));
        boolean showEditor = showTab && getSelectedSmokeMachine() != null;
        for (int i = 0; i < smokeMachineButtons.size(); i++) {
            Button button = smokeMachineButtons.get(i);
            int index = smokeMachineScroll + i;
            if (showTab && index < smokeMachines.size()) {
                boolean selected = index == selectedSmokeMachineIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(hubDetailName(StageBoxDeviceId.Kind.SMOKE,
                        smokeMachines.get(index).pos(), Component.m_237110_("gui.stagebox.smoke_machine_row", index + 1)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (smokeMachinePrevButton != null) {
            smokeMachinePrevButton.f_93624_ = showTab;
            smokeMachinePrevButton.f_93623_ = showTab && smokeMachineScroll > 0;
        }
        if (smokeMachineNextButton != null) {
            smokeMachineNextButton.f_93624_ = showTab;
            smokeMachineNextButton.f_93623_ = showTab && smokeMachineScroll + smokeMachineRows < smokeMachines.size();
        }
        if (smokeMachineRefreshButton != null) {
            smokeMachineRefreshButton.f_93624_ = showTab;
            smokeMachineRefreshButton.f_93623_ = showTab;
        }

        // This must follow the row and paging updates. The editor pass leaves those buttons alone.
        setSmokeMachineEditorVisible(showEditor);
        if (showEditor) {
            updateSmokeMachineEditorMessages();
        }
    }

    /**
     * Sets both flags on every smoke editor widget except the list and paging buttons.
     */
    private void setSmokeMachineEditorVisible(boolean visible) {
        for (AbstractWidget widget : smokeMachineWidgets) {
            if (widget == smokeMachineRefreshButton || widget == smokeMachinePrevButton || widget == smokeMachineNextButton
                    || smokeMachineButtons.contains(widget)) {
                continue;
            }
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
        if (smokeMachinePowerButton != null) {
            // Power cannot be toggled while sync is on.
            smokeMachinePowerButton.f_93623_ = visible && !smokeMachineSync;
        }
    }

    /**
     * Refreshes the smoke editor labels and sliders. The frequency check comes last so it
     * overrides the f_93623_ set by the visibility pass.
     */
    private void updateSmokeMachineEditorMessages() {
        SmokeMachineMode mode = SmokeMachineMode.byId(smokeMachineMode);
        if (smokeMachinePowerButton != null) {
            smokeMachinePowerButton.m_93666_(Component.m_237115_(smokeMachineActive
                    ? "gui.stagebox.smoke_power_on" : "gui.stagebox.smoke_power_off"));
            smokeMachinePowerButton.f_93623_ = smokeMachinePowerButton.f_93624_ && !smokeMachineSync;
        }
        if (smokeMachineSyncButton != null) {
            smokeMachineSyncButton.m_93666_(Component.m_237115_(smokeMachineSync
                    ? "gui.stagebox.smoke_sync_on" : "gui.stagebox.smoke_sync_off"));
        }
        if (smokeMachineModeButton != null) {
            smokeMachineModeButton.m_93666_(Component.m_237110_("gui.stagebox.smoke_mode",
                    Component.m_237115_(mode.translationKey())));
        }
        SmokeMachineSlider[] sliders = new SmokeMachineSlider[] {
                smokeMachineDensitySlider, smokeMachineOutputSpeedSlider, smokeMachineSpreadSlider,
                smokeMachineRiseSlider, smokeMachineLifetimeSlider, smokeMachineFrequencySlider
        };
        for (SmokeMachineSlider slider : sliders) {
            if (slider != null && !slider.m_93696_()) {
                slider.syncValue();
            }
        }
        if (smokeMachineFrequencySlider != null) {
            // The frequency slider is only live in modes whose usesFrequency() is true. Otherwise
            // it stays visible but with f_93623_ false.
            smokeMachineFrequencySlider.f_93623_ = smokeMachineFrequencySlider.f_93624_ && mode.usesFrequency();
        }
    }

    /**
     * Same row, paging and editor rules as the spotlight tab, applied to spark fountains.
     */
    private void updateSparkFountainButtonState() {
        boolean showTab = isSparkFountainTabVisible();
        // The bound is never below 0, so an empty list keeps the scroll at 0.
        sparkFountainScroll = Mth.m_14045_(sparkFountainScroll, 0, Math.max(0, sparkFountains.size() - sparkFountainRows));
        boolean showEditor = showTab && getSelectedSparkFountain() != null;
        for (int i = 0; i < sparkFountainButtons.size(); i++) {
            Button button = sparkFountainButtons.get(i);
            int index = sparkFountainScroll + i;
            if (showTab && index < sparkFountains.size()) {
                boolean selected = index == selectedSparkFountainIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(hubDetailName(StageBoxDeviceId.Kind.SPARK,
                        sparkFountains.get(index).pos(), Component.m_237110_("gui.stagebox.spark_fountain_row", index + 1)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (sparkFountainPrevButton != null) {
            sparkFountainPrevButton.f_93624_ = showTab;
            sparkFountainPrevButton.f_93623_ = showTab && sparkFountainScroll > 0;
        }
        if (sparkFountainNextButton != null) {
            sparkFountainNextButton.f_93624_ = showTab;
            sparkFountainNextButton.f_93623_ = showTab && sparkFountainScroll + sparkFountainRows < sparkFountains.size();
        }
        if (sparkFountainRefreshButton != null) {
            sparkFountainRefreshButton.f_93624_ = showTab;
            sparkFountainRefreshButton.f_93623_ = showTab;
        }

        // This must follow the row and paging updates. The editor pass leaves those buttons alone.
        setSparkFountainEditorVisible(showEditor);
        if (showEditor) {
            updateSparkFountainEditorMessages();
        }
    }

    /**
     * Sets both flags on every spark editor widget except the list and paging buttons.
     */
    private void setSparkFountainEditorVisible(boolean visible) {
        for (AbstractWidget widget : sparkFountainWidgets) {
            if (widget == sparkFountainRefreshButton || widget == sparkFountainPrevButton || widget == sparkFountainNextButton
                    || sparkFountainButtons.contains(widget)) {
                continue;
            }
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
        if (sparkFountainPowerButton != null) {
            // Power cannot be toggled while sync is on.
            sparkFountainPowerButton.f_93623_ = visible && !sparkFountainSync;
        }
    }

    /**
     * The DJ tab has only rows and paging, with no editor, so selection changes only the row
     * labels and flags.
     */
    private void updateDjControllerButtonState() {
        boolean showTab = isDjControllerTabVisible();
        // The bound is never below 0, so an empty list keeps the scroll at 0.
        djControllerScroll = Mth.m_14045_(djControllerScroll, 0, Math.max(0, djControllers.size() - djControllerRows));
        for (int i = 0; i < djControllerButtons.size(); i++) {
            Button button = djControllerButtons.get(i);
            int index = djControllerScroll + i;
            if (showTab && index < djControllers.size()) {
                boolean selected = index == selectedDjControllerIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                // The selected row is prefixed with "> " and the others with two spaces, so all
                // labels line up.
                button.m_93666_(Component.m_237113_(selected ? "> " : "  ").m_7220_(
                        Component.m_237110_("gui.stagebox.dj_controller_entry", index + 1)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (djControllerPrevButton != null) {
            djControllerPrevButton.f_93624_ = showTab;
            djControllerPrevButton.f_93623_ = showTab && djControllerScroll > 0;
        }
        if (djControllerNextButton != null) {
            djControllerNextButton.f_93624_ = showTab;
            // Next is only live while entries remain below the last row.
            djControllerNextButton.f_93623_ = showTab && djControllerScroll + djControllerRows < djControllers.size();
        }
        if (djControllerRefreshButton != null) {
            djControllerRefreshButton.f_93624_ = showTab;
            djControllerRefreshButton.f_93623_ = showTab;
        }
    }

    /**
     * Refreshes the spark editor labels and sliders. The colour label is rebuilt from the stored
     * ordinal through byId.
     */
    private void updateSparkFountainEditorMessages() {
        SparkFountainMode mode = SparkFountainMode.byId(sparkFountainMode);
        if (sparkFountainPowerButton != null) {
            sparkFountainPowerButton.m_93666_(Component.m_237115_(sparkFountainActive
                    ? "gui.stagebox.spark_power_on" : "gui.stagebox.spark_power_off"));
            sparkFountainPowerButton.f_93623_ = sparkFountainPowerButton.f_93624_ && !sparkFountainSync;
        }
        if (sparkFountainSyncButton != null) {
            sparkFountainSyncButton.m_93666_(Component.m_237115_(sparkFountainSync
                    ? "gui.stagebox.spark_sync_on" : "gui.stagebox.spark_sync_off"));
        }
        if (sparkFountainModeButton != null) {
            sparkFountainModeButton.m_93666_(Component.m_237110_("gui.stagebox.spark_mode",
                    Component.m_237115_(mode.translationKey())));
        }
        if (sparkFountainColorButton != null) {
            sparkFountainColorButton.m_93666_(Component.m_237110_("gui.stagebox.spark_color",
                    Component.m_237115_(SparkFountainColor.byId(sparkFountainColor).translationKey())));
        }
        SparkFountainSlider[] sliders = new SparkFountainSlider[] {
                sparkFountainHeightSlider, sparkFountainWidthSlider, sparkFountainIntensitySlider,
                sparkFountainDensitySlider, sparkFountainDurationSlider, sparkFountainFrequencySlider,
                sparkFountainSparkleSlider
        };
        for (SparkFountainSlider slider : sliders) {
            if (slider != null && !slider.m_93696_()) {
                slider.syncValue();
            }
        }
        // Applied after the slider loop. The frequency slider is only live in modes whose
        // usesFrequency() is true.
        if (sparkFountainFrequencySlider != null) {
            sparkFountainFrequencySlider.f_93623_ = sparkFountainFrequencySlider.f_93624_ && mode.usesFrequency();
        }
    }
}
