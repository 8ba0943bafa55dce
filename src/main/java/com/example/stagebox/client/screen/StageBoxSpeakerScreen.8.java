package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageBoxDevicePackets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    /**
     * Palette used for colour cycling unless every selected device is a laser or disco unit.
     * Cycling follows this array order.
     */
    private static final int[] TRACKING_SPOTLIGHT_COLORS = {0xFFFFFF, 0xFF4141, 0xFF9A32, 0xFFD966, 0x62FF9A, 0x32F6FF, 0x42D9FF, 0xB077FF, 0xFF4FA3};
    /**
     * Palette used when every selected device is a laser or disco unit. The last two entries lie
     * above 0xFFFFFF, outside the 24-bit RGB range of the others.
     */
    private static final int[] HUB_STAGE_COLORS = {0xFFFFFF, 0xFF4141, 0xFF9A32, 0xFFD966, 0x62FF9A, 0x32F6FF, 0x42D9FF, 0xB077FF, 0xFF4FA3, 0x1000000, 0x1000001};
    /**
     * Quick commands are listed in the order of this array, which is the enum's declaration order.
     */
    private static final StageBoxDeviceControl.Command[] HUB_COMMANDS = StageBoxDeviceControl.Command.values();

    private final List<AbstractWidget> ledWidgets = new ArrayList<>();
    private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
    private final List<AbstractWidget> managerWidgets = new ArrayList<>();
    private final List<Button> hubTypeButtons = new ArrayList<>();
    private final List<Button> hubDeviceButtons = new ArrayList<>();
    private final List<Button> hubQuickSettingButtons = new ArrayList<>();
    private final Set<StageBoxDeviceId> quickSelected = new LinkedHashSet<>();
    // Quick-adjust values changed by the user but not yet sent.
    private final EnumMap<StageBoxDeviceControl.Command, Integer> quickDirty = new EnumMap<>(StageBoxDeviceControl.Command.class);
    private StageBoxDeviceId managerSelectedDevice;
    private StageBoxDeviceId.Kind hubKind = StageBoxDeviceId.Kind.LASER;
    private int hubDeviceScroll;
    private int hubQuickSettingScroll;
    private int hubControlTotal;
    private boolean hubQuick;
    private boolean hubDetail;
    private boolean hubRenameDevice;

    private EditBox managerNameBox;
    private Button hubDevicePrevButton, hubDeviceNextButton, hubQuickButton;
    private Button hubPowerButton, hubSyncButton, hubColorButton, hubEffectButton, hubSpreadButton;
    private HubDeviceSlider hubSpeedSlider, hubBrightnessSlider, hubBeamSizeSlider, hubBeamRangeSlider;
    private Button hubRenameButton, hubNameSaveButton, hubNameCancelButton, hubDetailBackButton;
    private Button ledApplyButton, pixelApplyButton, trackingSpotlightApplyButton,
            smokeMachineApplyButton, sparkFountainApplyButton;
    private ScreenTab selectedTab = ScreenTab.MUSIC;
    private void scrollQuickSettings(int delta){
        // Clamps the scroll so the last page still fills every row. For example, 7 commands and 4
        // buttons allow offsets 0 to 3.
        hubQuickSettingScroll = Mth.m_14045_(hubQuickSettingScroll + delta, 0,Math.max(0, quickCommands().size() - hubQuickSettingButtons.size()));
        updateHubButtons();
    }

    /**
     * Returns the capability bits shared by every selected device. An empty selection yields 0, so
     * no quick commands are offered.
     */
    private int commonHubCapabilities() {
        List<StageBoxDevicePackets.Device> selected = quickChosen();
        if (selected.isEmpty()) {
            return 0;
        }

        int capabilities = selected.get(0).capabilities();
        for (int i = 1; i < selected.size(); i++) {
            capabilities &= selected.get(i).capabilities();
        }
        return capabilities;
    }

    /**
     * Each command maps to one distinct bit. These bits must match the layout of capabilities(),
     * because they are ANDed with it.
     */
    private static int hubCapability(StageBoxDeviceControl.Command command) {
        return switch (command) {
            case POWER -> 1;
            case SYNC -> 2;
            case COLOR -> 4;
            case BRIGHTNESS -> 8;
            case SPEED -> 16;
            case BEAM_SIZE -> 32;
            case BEAM_RANGE -> 64;
            case EFFECT -> 128;
            case SPREAD -> 256;
            case YAW -> 512;
            case PITCH -> 1024;
        };
    }

    private List<StageBoxDeviceControl.Command> quickCommands() {
        int common = commonHubCapabilities();
        List<StageBoxDeviceControl.Command> commands = new ArrayList<>();
        for (StageBoxDeviceControl.Command command : HUB_COMMANDS) {
            if ((common & hubCapability(command)) != 0) {
                commands.add(command);
            }
        }
        return commands;
    }

    private static int hubValue(StageBoxDevicePackets.Device device, StageBoxDeviceControl.Command command) {
        return switch (command) {
            case POWER -> device.active() ? 1 : 0;
            case SYNC -> device.sync() ? 1 : 0;
            case COLOR -> device.color();
            case BRIGHTNESS -> device.brightness();
            case SPEED -> device.speed();
            case BEAM_SIZE -> device.beamSize();
            case BEAM_RANGE -> device.beamRange();
            case EFFECT -> device.effect();
            case SPREAD -> device.spread() ? 1 : 0;
            case YAW -> device.yaw();
            case PITCH -> device.pitch();
        };
    }

    /**
     * Returns -1 when nothing is selected or when the selected devices disagree. The cycling
     * helpers then start from their first option.
     */
    private int quickSnapshotValue(StageBoxDeviceControl.Command command) {
        List<StageBoxDevicePackets.Device> selected = quickChosen();
        if (selected.isEmpty()) {
            return -1;
        }
        int value = hubValue(selected.get(0), command);
        for (int i = 1; i < selected.size(); i++) {
            if (hubValue(selected.get(i), command) != value) {
                return -1;
            }
        }
        return value;
    }

    private int quickValue(StageBoxDeviceControl.Command command) {
        // A pending value takes precedence over the shared value from the selection.
        return quickDirty.getOrDefault(command, quickSnapshotValue(command));
    }

    /**
     * A mixed sync state (-1) also counts as locked, because only an agreed 0 unlocks power.
     */
    private boolean quickPowerLocked() {
        return !quickSelected.isEmpty() && quickValue(StageBoxDeviceControl.Command.SYNC) != 0;
    }

    /**
     * Returns the first option strictly greater than current, wrapping to the first option. With
     * {0, 25, 50, 75, 100}, 60 gives 75, 100 gives 0 and -1 gives 0.
     */
    private static int nextOption(int current, int[] options) {
        for (int option : options) {
            if (option > current) {
                return option;
            }
        }
        return options[0];
    }

    /**
     * From a mixed value of -1, toggles give 1, EFFECT gives 0 and an unknown colour gives the
     * palette's first entry. YAW and PITCH are never changed here.
     */
    private static int nextHubValue(StageBoxDeviceControl.Command command, int current, boolean stageColors) {
        return switch (command) {
            case POWER, SYNC, SPREAD -> current == 1 ? 0 : 1;
            case COLOR -> {
                int[] palette = stageColors ? HUB_STAGE_COLORS : TRACKING_SPOTLIGHT_COLORS;
                int index = -1;
                for (int i = 0; i < palette.length; i++) {
                    if (palette[i] == current) {
                        index = i;
                        break;
                    }
                }
                yield palette[(index + 1) % palette.length];
            }
            case BRIGHTNESS -> nextOption(current, new int[]{0, 25, 50, 75, 100});
            case SPEED -> nextOption(current, new int[]{25, 50, 75, 100});
            case BEAM_SIZE -> nextOption(current, new int[]{25, 50, 75, 100});
            case BEAM_RANGE -> nextOption(current, new int[]{32, 64, 128, 192, 256});
            case EFFECT -> (current + 1) % 3;
            case YAW, PITCH -> current;
        };
    }

    private void changeQuickSetting(int row) {
        List<StageBoxDeviceControl.Command> commands = quickCommands();
        // Row is relative to the visible window, so the scroll offset is added to get the command
        // index.
        int index = hubQuickSettingScroll + row;
        if (index < 0 || index >= commands.size()) {
            return;
        }

        StageBoxDeviceControl.Command command = commands.get(index);
        if (command == StageBoxDeviceControl.Command.POWER && quickPowerLocked()) {
            return;
        }
        // The stage palette applies only when every selected device is a laser or disco unit.
        boolean stageColors = command == StageBoxDeviceControl.Command.COLOR && !quickSelected.isEmpty()
                && quickSelected.stream().allMatch(id -> id.kind() == StageBoxDeviceId.Kind.LASER
                || id.kind() == StageBoxDeviceId.Kind.DISCO);
        // These same device kinds get an extended speed range that goes up to 300.
        boolean stageSpeed = command == StageBoxDeviceControl.Command.SPEED && !quickSelected.isEmpty()
                && quickSelected.stream().allMatch(id -> id.kind() == StageBoxDeviceId.Kind.LASER
                || id.kind() == StageBoxDeviceId.Kind.DISCO);
        int value = stageSpeed
                ? nextOption(quickValue(command), new int[]{25, 50, 75, 100, 150, 200, 250, 300})
                : nextHubValue(command, quickValue(command), stageColors);
        // Cycling back to the shared value drops the pending entry, so nothing is sent for it. A
        // mixed snapshot of -1 is never matched, so the value stays pending.
        if (value == quickSnapshotValue(command)) {
            quickDirty.remove(command);
        } else {
            quickDirty.put(command, value);
        }
        // Turning sync on locks power, so any pending power change is discarded.
        if (command == StageBoxDeviceControl.Command.SYNC && quickPowerLocked()) {
            quickDirty.remove(StageBoxDeviceControl.Command.POWER);
        }
        updateHubButtons();
    }

    private void applyQuickAdjust() {
        // The lock is checked again here, because the selection may have changed since the power
        // value was set.
        if (quickPowerLocked()) {
            quickDirty.remove(StageBoxDeviceControl.Command.POWER);
        }
        if (quickSelected.isEmpty() || quickDirty.isEmpty()) return;
        // The member list is copied once, so every request below targets the same set of devices.
        List<StageBoxDeviceId> members = List.copyOf(quickSelected);
        // Turning sync off is sent before the other changes and skipped in the loop below.
        Integer syncChange = quickDirty.get(StageBoxDeviceControl.Command.SYNC);
        // Sync is sent first only when every selected device supports it.
        boolean syncOffFirst = syncChange != null && syncChange == 0
                && (commonHubCapabilities() & hubCapability(StageBoxDeviceControl.Command.SYNC)) != 0;
        if (syncOffFirst) {
            sendHubRequest(StageBoxDevicePackets.Action.SELECTION_COMMAND, null, null, "", members, StageBoxDeviceControl.Command.SYNC, 0);
        }
        for (Map.Entry<StageBoxDeviceControl.Command, Integer> field : quickDirty.entrySet()) {
            if (field.getKey() == StageBoxDeviceControl.Command.SYNC && syncOffFirst) continue;
            // Commands that the current selection no longer supports in common are dropped without
            // being sent.
            if ((commonHubCapabilities() & hubCapability(field.getKey())) == 0) continue;
            sendHubRequest(StageBoxDevicePackets.Action.SELECTION_COMMAND, null, null, "", members, field.getKey(), field.getValue());
        }
        // All pending values are cleared, including the ones skipped above.
        quickDirty.clear();
        updateHubButtons();
    }

    private void showHubButton(Button button, boolean visible, boolean active) {
        button.f_93624_ = visible;
        // Buttons stay inactive whenever no speaker is connected. A hidden button also loses its
        // selected highlight.
        button.f_93623_ = visible && active && f_97732_.hasConnectedSpeaker();
        if (!visible) {
            setButtonSelected(button, false);
        }
    }

    private void updateHubButtons() {
        // Returns early until the type buttons have been created.
        if (hubTypeButtons.isEmpty()) return;
        // All manager widgets are hidden first, and the branches below show only the ones for the
        // current mode.
        for (AbstractWidget widget : managerWidgets) {
            widget.f_93624_ = false;
            widget.f_93623_ = false;
        }
        boolean devicesTab = selectedTab == ScreenTab.DEVICES;
        boolean groupsTab = selectedTab == ScreenTab.MANAGER;
        if (!devicesTab && !groupsTab) return;
        // In detail mode on the devices tab, only the back button is shown.
        if (hubDetail && devicesTab) {
            showHubButton(hubDetailBackButton, true, true);
            return;
        }
        if (hubQuick) updateQuickButtons();
        else if (devicesTab) updateHubDeviceButtons();
        else updateHubGroupButtons();
    }

    private void updateHubDeviceButtons() {
        for (int i = 0; i < hubTypeButtons.size(); i++) {
            Button button = hubTypeButtons.get(i);
            // One extra button past the last Kind stands for DJ controllers. It is never marked
            // selected.
            boolean dj = i == StageBoxDeviceId.Kind.values().length;
            boolean selected = !dj && hubKind == StageBoxDeviceId.Kind.values()[i];
            Component label = dj ? Component.m_237115_("gui.stagebox.dj_controllers")
                    : managerKindName(StageBoxDeviceId.Kind.values()[i]);
            button.m_93666_(label);
            button.m_257544_(Tooltip.m_257550_(label));
            showHubButton(button, true, !selected);
            setButtonSelected(button, selected);
        }
        List<StageBoxDevicePackets.Device> devices = hubDevices();
        // The scroll is re-clamped because the device list may have shrunk since the last update.
        hubDeviceScroll = Mth.m_14045_(hubDeviceScroll, 0, Math.max(0, devices.size() - hubDeviceButtons.size()));
        for (int i = 0; i < hubDeviceButtons.size(); i++) {
            Button button = hubDeviceButtons.get(i);
            int index = hubDeviceScroll + i;
            boolean shown = index < devices.size();
            // The button for the device that is already selected stays visible but inactive.
            showHubButton(button, shown, shown && !devices.get(index).id().equals(managerSelectedDevice));
            if (shown) {
                StageBoxDevicePackets.Device device = devices.get(index);
                button.m_93666_(device.online() ? managerDeviceName(device)
                        : Component.m_237110_("gui.stagebox.manager.device_offline", managerDeviceName(device)));
                button.m_257544_(Tooltip.m_257550_(managerDeviceName(device)));
                setButtonSelected(button, device.id().equals(managerSelectedDevice));
            }
        }
        showHubButton(hubDevicePrevButton, true, hubDeviceScroll > 0);
        showHubButton(hubDeviceNextButton, true, hubDeviceScroll + hubDeviceButtons.size() < devices.size());
        showHubButton(hubQuickButton, true, true);
        StageBoxDevicePackets.Device selected = selectedManagerDevice();
        boolean online = selected != null && selected.online();
        if (hubRenameDevice) {
            managerNameBox.f_93624_ = true;
            managerNameBox.f_93623_ = true;
            showHubButton(hubNameSaveButton, true, online);
            showHubButton(hubNameCancelButton, true, true);
            return;
        }
        // Laser, disco and floodlight devices use the shared hub controls. Other online kinds use
        // their own editor widgets.
        if (online && (selected.id().kind() == StageBoxDeviceId.Kind.LASER
                || selected.id().kind() == StageBoxDeviceId.Kind.DISCO
                || selected.id().kind() == StageBoxDeviceId.Kind.FLOODLIGHT)) {
            List<AbstractWidget> controls = new ArrayList<>();
            addHubControl(controls, selected, StageBoxDeviceControl.Command.POWER, hubPowerButton);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.SYNC, hubSyncButton);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.SPEED, hubSpeedSlider);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.BRIGHTNESS, hubBrightnessSlider);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.BEAM_SIZE, hubBeamSizeSlider);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.BEAM_RANGE, hubBeamRangeSlider);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.COLOR, hubColorButton);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.EFFECT, hubEffectButton);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.SPREAD, hubSpreadButton);
            layoutHubControls(controls, false);
            // This overrides the state set by addHubControl. Power cannot be used while the device
            // is synced.
            hubPowerButton.f_93623_ = hubPowerButton.f_93624_
                    && f_97732_.hasConnectedSpeaker() && !selected.sync();
            setPowerLockTooltip(hubPowerButton, selected.sync());
        } else if (online) {
            refreshLegacyEditorVisuals();
            layoutHubControls(hubLegacyEditorWidgets(), true);
            Button apply = hubLegacyApplyButton();
            if (apply != null) {
                // The apply button is shown only if it was already visible and hubControlTotal is
                // positive. It is moved onto the rename row.
                boolean ready = apply.f_93624_ && hubControlTotal > 0;
                apply.m_252865_(f_97735_ + 336);
                apply.m_253211_(f_97736_ + hubRenameY());
                apply.m_93674_(72);
                apply.f_93624_ = ready;
                apply.f_93623_ = ready && apply.f_93623_;
            }
        } else {
            hubControlTotal = 0;
        }
        // For editor-based kinds, the rename button is narrowed to 72 so that it shares its row
        // with the apply button.
        hubRenameButton.m_93674_(online && selected.id().kind() != StageBoxDeviceId.Kind.LASER
                && selected.id().kind() != StageBoxDeviceId.Kind.DISCO
                && selected.id().kind() != StageBoxDeviceId.Kind.FLOODLIGHT ? 72 : f_97726_ - 272);
        showHubButton(hubRenameButton, online, online);
    }

    private Button hubLegacyApplyButton() {
        return switch (hubKind) {
            case LED_SCREEN -> ledApplyButton;
            case PIXEL_LIGHT -> pixelApplyButton;
            case SPOTLIGHT -> trackingSpotlightApplyButton;
            case SMOKE -> smokeMachineApplyButton;
            case SPARK -> sparkFountainApplyButton;
            default -> null;
        };
    }

    private void addHubControl(List<AbstractWidget> controls,
                               StageBoxDevicePackets.Device device,
                               StageBoxDeviceControl.Command command,
                               AbstractWidget widget) {
        // Unsupported commands add no widget, so the layout closes the gap they would leave.
        if (!StageBoxDeviceControl.supports(device.id(), command)) return;
        if (widget instanceof Button button) {
            int value = hubValue(device, command);
            if (command == StageBoxDeviceControl.Command.EFFECT) {
                // Effect names come from the disco ball type for disco devices and from the laser
                // type for everything else.
                StageLightType type = device.id().kind() == StageBoxDeviceId.Kind.DISCO
                        ? StageLightType.DISCO_BALL : StageLightType.LASER;
                button.m_93666_(Component.m_237110_("gui.stagebox.manager.effect",
                        getStageLightEffectName(type, value)));
            } else if (command == StageBoxDeviceControl.Command.SPREAD) {
                button.m_93666_(Component.m_237110_("gui.stagebox.light_spread",
                        Component.m_237115_(value == 1 ? "gui.stagebox.light_spread_360"
                                : "gui.stagebox.light_spread_directional")));
            } else {
                button.m_93666_(hubSettingLabel(command, value));
            }
            setHubVisual(button, command, value);
            button.m_257544_(Tooltip.m_257550_(button.m_6035_()));
        } else if (widget instanceof HubDeviceSlider slider) {
            slider.syncFromDevice(device);
        }
        controls.add(widget);
    }

    private List<AbstractWidget> hubLegacyEditorWidgets() {
        List<AbstractWidget> source = switch (hubKind) {
            case LED_SCREEN -> ledWidgets;
            case PIXEL_LIGHT -> pixelWidgets;
            case SPOTLIGHT -> trackingSpotlightWidgets;
            case SMOKE -> smokeMachineWidgets;
            case SPARK -> sparkFountainWidgets;
            default -> List.of();
        };
        List<AbstractWidget> result = new ArrayList<>();
        for (AbstractWidget widget : source) {
            // The apply button is placed separately by updateHubDeviceButtons.
            if (widget == hubLegacyApplyButton()) continue;
            // Only widgets whose x is at least 244 right of the panel's left edge are laid out.
            // Anything further left is hidden and disabled.
            if (widget.m_252754_() >= f_97735_ + 124 + 120) result.add(widget);
            else {
                widget.f_93624_ = false;
                widget.f_93623_ = false;
            }
        }
        return result;
    }

    private enum ScreenTab {
        MUSIC,
        DEVICES,
        MANAGER
    }

}
