package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.spark.SparkFountainColor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Container screen for the speaker with music, device and manager tabs; each list below is paged
 * by its own scroll offset, and each device kind's editor keeps its last-known state in the fields
 * that follow.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<Button> hubGroupButtons = new ArrayList<>();
    private final List<Button> hubAvailableButtons = new ArrayList<>();
    private final List<Button> hubMemberButtons = new ArrayList<>();
    private final List<Button> hubQuickAvailableButtons = new ArrayList<>();
    private final List<Button> hubQuickSelectedButtons = new ArrayList<>();
    private final List<Button> hubQuickSettingButtons = new ArrayList<>();
    /**
     * Pending quick-edit values per command; a command present here is drawn as selected and
     * enables Apply.
     */
    private final EnumMap<StageBoxDeviceControl.Command, Integer> quickDirty = new EnumMap<>(StageBoxDeviceControl.Command.class);
    private List<StageBoxDevicePackets.Group> managerGroups = List.of();
    private UUID managerSelectedGroup;
    private StageBoxDeviceId.Kind hubKind = StageBoxDeviceId.Kind.LASER;
    private int hubGroupScroll;
    private int hubAvailableScroll;
    private int hubMemberScroll;
    private int hubQuickAvailableScroll;
    private int hubQuickSelectedScroll;
    private int hubQuickSettingScroll;
    private int hubControlScroll;
    private int hubControlTotal;
    private boolean hubQuick;
    private boolean hubDetail;
    private boolean hubRenameDevice;
    /**
     * Zero means the group name box is closed; any other value shows the box with Save and Cancel
     * in place of the group action buttons.
     */
    private int hubGroupNameMode;
    private EditBox managerGroupNameBox;
    private Button hubGroupPrevButton;
    private Button hubGroupNextButton;
    private Button hubCreateButton;
    private Button hubGroupRenameButton;
    private Button hubDeleteButton;
    private Button hubGroupQuickButton;
    private Button hubGroupNameSaveButton;
    private Button hubGroupNameCancelButton;
    private Button hubAvailablePrevButton;
    private Button hubAvailableNextButton;
    private Button hubMemberPrevButton;
    private Button hubMemberNextButton;
    private Button hubGroupPowerOnButton;
    private Button hubGroupPowerOffButton;
    private Button hubGroupSyncOnButton;
    private Button hubGroupSyncOffButton;
    private Button hubQuickAvailablePrevButton;
    private Button hubQuickAvailableNextButton;
    private Button hubQuickSelectedPrevButton;
    private Button hubQuickSelectedNextButton;
    private Button hubQuickSettingPrevButton;
    private Button hubQuickSettingNextButton;
    private Button hubQuickApplyButton;
    private Button hubQuickBackButton;
    private Button ledPowerButton;
    private Button ledColorButton;
    private Button ledSyncButton;
    private Button pixelPowerButton;
    private Button pixelSyncButton;
    private Button pixelMainColorButton;
    private Button pixelSecondaryColorButton;
    private Button pixelDirectionButton;
    private Button trackingSpotlightPowerButton;
    private Button trackingSpotlightSyncButton;
    private Button trackingSpotlightColorButton;
    private Button smokeMachinePowerButton;
    private Button smokeMachineSyncButton;
    private Button sparkFountainPowerButton;
    private Button sparkFountainSyncButton;
    private Button sparkFountainColorButton;
    private int ledColorRgb = 0xFFFFFF;
    private boolean ledScreenOn = true;
    private boolean ledSyncWithSpeaker;
    private boolean pixelActive;
    private boolean pixelSyncWithSpeaker;
    private int pixelMainColorRgb = 0x32F6FF;
    private int pixelSecondaryColorRgb = 0xFF4FA3;
    private boolean pixelReverse;
    private boolean trackingSpotlightActive;
    private boolean trackingSpotlightSync;
    private int trackingSpotlightColor = 0xFFFFFF;
    private boolean smokeMachineActive;
    private boolean smokeMachineSync;
    private boolean sparkFountainActive;
    private boolean sparkFountainSync;
    /**
     * Stored as a SparkFountainColor ordinal, not as RGB, and resolved through byId when drawn.
     */
    private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();

    private ScreenTab selectedTab = ScreenTab.MUSIC;

    private enum ScreenTab {
        MUSIC,
        DEVICES,
        MANAGER
    }

    /**
     * Only the editor for the current hubKind is refreshed; buttons of other kinds keep whatever
     * state they last had.
     */
    private void refreshLegacyEditorVisuals() {
        switch (hubKind) {
            case LED_SCREEN -> {
                setLegacyToggle(ledPowerButton, ledScreenOn);
                setLegacyToggle(ledSyncButton, ledSyncWithSpeaker);
                setPowerLockTooltip(ledPowerButton, ledSyncWithSpeaker);
                // 0x1000000 is the rainbow value (see hubColorName), so the LED swatch switches to
                // rainbow instead of drawing that number as RGB.
                setLegacySwatch(ledColorButton, ledColorRgb, ledColorRgb == 0x1000000);
            }
            case PIXEL_LIGHT -> {
                setLegacyToggle(pixelPowerButton, pixelActive);
                setLegacyToggle(pixelSyncButton, pixelSyncWithSpeaker);
                setPowerLockTooltip(pixelPowerButton, pixelSyncWithSpeaker);
                setLegacyToggle(pixelDirectionButton, pixelReverse);
                setLegacySwatch(pixelMainColorButton, pixelMainColorRgb, PixelLightColor.isRainbow(pixelMainColorRgb));
                setLegacySwatch(pixelSecondaryColorButton, pixelSecondaryColorRgb, PixelLightColor.isRainbow(pixelSecondaryColorRgb));
            }
            case SPOTLIGHT -> {
                setLegacyToggle(trackingSpotlightPowerButton, trackingSpotlightActive);
                setLegacyToggle(trackingSpotlightSyncButton, trackingSpotlightSync);
                setPowerLockTooltip(trackingSpotlightPowerButton, trackingSpotlightSync);
                // Spotlight colours are never drawn as rainbow.
                setLegacySwatch(trackingSpotlightColorButton, trackingSpotlightColor, false);
            }
            case SMOKE -> {
                setLegacyToggle(smokeMachinePowerButton, smokeMachineActive);
                setLegacyToggle(smokeMachineSyncButton, smokeMachineSync);
                setPowerLockTooltip(smokeMachinePowerButton, smokeMachineSync);
            }
            case SPARK -> {
                setLegacyToggle(sparkFountainPowerButton, sparkFountainActive);
                setLegacyToggle(sparkFountainSyncButton, sparkFountainSync);
                setPowerLockTooltip(sparkFountainPowerButton, sparkFountainSync);
                SparkFountainColor color = SparkFountainColor.byId(sparkFountainColor);
                setLegacySwatch(sparkFountainColorButton, color.rgb(), color == SparkFountainColor.RAINBOW);
            }
            default -> {
            }
        }
    }

    private static void setLegacyToggle(Button button, boolean on) {
        if (button instanceof StageBoxButton stageButton) {
            stageButton.setToggleState(on);
        }
    }

    /**
     * A synced device's power follows the speaker, so the power button gets f_93623_ cleared and a
     * lock tooltip. This method never sets f_93623_ back to true when unsynced.
     */
    private static void setPowerLockTooltip(Button button, boolean synced) {
        if (button == null) {
            return;
        }
        if (synced) {
            button.f_93623_ = false;
        }
        button.m_257544_(Tooltip.m_257550_(synced
                ? Component.m_237115_("gui.stagebox.power_sync_locked")
                : button.m_6035_()));
    }

    private static void setLegacySwatch(Button button, int rgb, boolean rainbow) {
        if (button instanceof StageBoxButton stageButton) {
            // The mask drops bits above 24, so a rainbow sentinel can never reach the swatch as a
            // colour.
            stageButton.setSwatchColor(rainbow ? null : rgb & 0xFFFFFF);
            stageButton.setRainbowSwatch(rainbow);
            button.m_257544_(Tooltip.m_257550_(button.m_6035_()));
        }
    }

    /**
     * Places editor rows in one scrolling column, 20 px apart, starting 53 px below the top and
     * 260 px from the left. With preserveEditorState set, a widget stays visible or active only if
     * it already was.
     */
    private void layoutHubControls(List<AbstractWidget> controls, boolean preserveEditorState) {
        // When every control is already hidden, the editor is left alone and counts as empty, so
        // no scroll range is kept for it.
        if (preserveEditorState && controls.stream().noneMatch(widget -> widget.f_93624_)) {
            hubControlTotal = 0;
            return;
        }
        hubControlTotal = controls.size();
        // The upper bound keeps the last page full: with 9 controls and 6 rows the scroll tops out
        // at 3.
        hubControlScroll = Mth.m_14045_(hubControlScroll, 0, Math.max(0, hubControlTotal - hubControlRows()));
        for (int i = 0; i < controls.size(); i++) {
            AbstractWidget widget = controls.get(i);
            boolean inView = i >= hubControlScroll && i < hubControlScroll + hubControlRows();
            boolean wasVisible = widget.f_93624_;
            boolean wasActive = widget.f_93623_;
            widget.m_252865_(f_97735_ + 260);
            // Rows above the scroll offset get negative offsets, but those rows are also outside
            // the view and so hidden.
            widget.m_253211_(f_97736_ + 53 + (i - hubControlScroll) * 20);
            widget.m_93674_(hubControlWidth());
            widget.f_93624_ = inView && (!preserveEditorState || wasVisible);
            // Controls also need a connected speaker to be usable; without one they are shown but
            // inert.
            widget.f_93623_ = widget.f_93624_
                    && ((StageBoxSpeakerMenu) f_97732_).hasConnectedSpeaker()
                    && (!preserveEditorState || wasActive);
            // Focus is dropped from a hidden widget so it cannot keep taking key input.
            if (!widget.f_93624_ && m_7222_() == widget) {
                m_7522_(null);
            }
        }
    }

    private void updateHubGroupButtons() {
        // Clamp again here because groups can be removed while the list is scrolled past its new
        // end.
        hubGroupScroll = Mth.m_14045_(hubGroupScroll, 0, Math.max(0, managerGroups.size() - hubGroupButtons.size()));
        for (int i = 0; i < hubGroupButtons.size(); i++) {
            Button button = hubGroupButtons.get(i);
            int index = hubGroupScroll + i;
            boolean shown = index < managerGroups.size();
            // The selected group's button stays shown but inactive, so clicking it again does
            // nothing.
            showHubButton(button, shown, shown && !managerGroups.get(index).id().equals(managerSelectedGroup));
            if (shown) {
                StageBoxDevicePackets.Group group = managerGroups.get(index);
                button.m_93666_(Component.m_237110_("gui.stagebox.manager.group_entry", group.name(), group.members().size()));
                button.m_257544_(Tooltip.m_257550_(Component.m_237113_(group.name())));
                setButtonSelected(button, group.id().equals(managerSelectedGroup));
            }
        }
        showHubButton(hubGroupPrevButton, true, hubGroupScroll > 0);
        showHubButton(hubGroupNextButton, true, hubGroupScroll + hubGroupButtons.size() < managerGroups.size());
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        boolean chosen = group != null;
        if (hubGroupNameMode != 0) {
            managerGroupNameBox.f_93624_ = true;
            managerGroupNameBox.f_93623_ = true;
            String clean = StageBoxDeviceData.cleanName(managerGroupNameBox.m_94155_());
            // Save needs a name that is still non-empty after cleanName, so a blank name cannot be
            // saved.
            showHubButton(hubGroupNameSaveButton, true, clean != null && !clean.isEmpty());
            showHubButton(hubGroupNameCancelButton, true, true);
        } else {
            showHubButton(hubCreateButton, true, true);
            showHubButton(hubGroupRenameButton, true, chosen);
            showHubButton(hubDeleteButton, true, chosen);
            showHubButton(hubGroupQuickButton, true, chosen);
        }
        List<StageBoxDevicePackets.Device> available = hubAvailable();
        List<StageBoxDevicePackets.Device> members = hubMembers();
        hubAvailableScroll = Mth.m_14045_(hubAvailableScroll, 0, Math.max(0, available.size() - hubAvailableButtons.size()));
        hubMemberScroll = Mth.m_14045_(hubMemberScroll, 0, Math.max(0, members.size() - hubMemberButtons.size()));
        // Prev and Next sit just under the last occupied row, so they move up when the list is
        // short.
        int availableNavY = f_97736_ + listNavY(occupiedRows(available.size(), hubAvailableButtons.size()));
        hubAvailablePrevButton.m_253211_(availableNavY);
        hubAvailableNextButton.m_253211_(availableNavY);
        updateHubDeviceRows(hubAvailableButtons, available, hubAvailableScroll, '+');
        updateHubDeviceRows(hubMemberButtons, members, hubMemberScroll, '-');
        // Device lists and their paging only matter once a group is chosen.
        showHubButton(hubAvailablePrevButton, chosen, hubAvailableScroll > 0);
        showHubButton(hubAvailableNextButton, chosen, hubAvailableScroll + hubAvailableButtons.size() < available.size());
        showHubButton(hubMemberPrevButton, chosen, hubMemberScroll > 0);
        showHubButton(hubMemberNextButton, chosen, hubMemberScroll + hubMemberButtons.size() < members.size());
        // Group power and sync are offered only if at least one online member supports the
        // command; offline members do not count.
        boolean canPower = members.stream().anyMatch(device -> device.online()
                && StageBoxDeviceControl.supports(device.id(), StageBoxDeviceControl.Command.POWER));
        boolean canSync = members.stream().anyMatch(device -> device.online()
                && StageBoxDeviceControl.supports(device.id(), StageBoxDeviceControl.Command.SYNC));
        showHubButton(hubGroupPowerOnButton, chosen, canPower);
        showHubButton(hubGroupPowerOffButton, chosen, canPower);
        showHubButton(hubGroupSyncOnButton, chosen, canSync);
        showHubButton(hubGroupSyncOffButton, chosen, canSync);
    }

    /**
     * Buttons passed here must be StageBoxButton, because the cast below throws on any other
     * Button. A '+' row adds its device and a '-' row removes it.
     */
    private void updateHubDeviceRows(
            List<Button> buttons,
            List<StageBoxDevicePackets.Device> devices,
            int scroll,
            char action
    ) {
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            int index = scroll + i;
            boolean shown = index < devices.size();
            showHubButton(button, shown, shown);
            if (shown) {
                StageBoxDevicePackets.Device device = devices.get(index);
                button.m_93666_(device.online()
                        ? managerDeviceName(device)
                        : Component.m_237110_(
                                "gui.stagebox.manager.device_offline",
                                managerDeviceName(device)));
                ((StageBoxButton) button).setActionSymbol(action);
                button.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                        action == '+'
                                ? "gui.stagebox.manager.add_device"
                                : "gui.stagebox.manager.remove_device",
                        managerDeviceName(device))));
            }
        }
    }

    private void updateQuickButtons() {
        List<StageBoxDevicePackets.Device> available = quickAvailable();
        List<StageBoxDevicePackets.Device> selected = quickChosen();
        hubQuickAvailableScroll = Mth.m_14045_(
                hubQuickAvailableScroll,
                0,
                Math.max(0, available.size() - hubQuickAvailableButtons.size()));
        hubQuickSelectedScroll = Mth.m_14045_(
                hubQuickSelectedScroll,
                0,
                Math.max(0, selected.size() - hubQuickSelectedButtons.size()));
        int availableNavY =
                f_97736_ + listNavY(occupiedRows(available.size(), hubQuickAvailableButtons.size()));
        hubQuickAvailablePrevButton.m_253211_(availableNavY);
        hubQuickAvailableNextButton.m_253211_(availableNavY);
        int selectedNavY =
                f_97736_ + listNavY(occupiedRows(selected.size(), hubQuickSelectedButtons.size()));
        hubQuickSelectedPrevButton.m_253211_(selectedNavY);
        hubQuickSelectedNextButton.m_253211_(selectedNavY);
        updateHubDeviceRows(hubQuickAvailableButtons, available, hubQuickAvailableScroll, '+');
        updateHubDeviceRows(hubQuickSelectedButtons, selected, hubQuickSelectedScroll, '-');
        showHubButton(hubQuickAvailablePrevButton, true, hubQuickAvailableScroll > 0);
        showHubButton(hubQuickAvailableNextButton, true,
                hubQuickAvailableScroll + hubQuickAvailableButtons.size() < available.size());
        showHubButton(hubQuickSelectedPrevButton, true, hubQuickSelectedScroll > 0);
        showHubButton(hubQuickSelectedNextButton, true,
                hubQuickSelectedScroll + hubQuickSelectedButtons.size() < selected.size());

        List<StageBoxDeviceControl.Command> commands = quickCommands();
        // While power is locked by sync, any pending POWER change is dropped so Apply cannot send
        // it.
        boolean powerLocked = quickPowerLocked();
        if (powerLocked) {
            quickDirty.remove(StageBoxDeviceControl.Command.POWER);
        }
        hubQuickSettingScroll = Mth.m_14045_(
                hubQuickSettingScroll, 0, Math.max(0, commands.size() - hubQuickSettingButtons.size()));
        int settingsNavY =
                f_97736_ + listNavY(occupiedRows(commands.size(), hubQuickSettingButtons.size()));
        hubQuickSettingPrevButton.m_253211_(settingsNavY);
        hubQuickSettingNextButton.m_253211_(settingsNavY);
        // Apply and Back sit 22 px below the settings pager.
        hubQuickApplyButton.m_253211_(settingsNavY + 22);
        hubQuickBackButton.m_253211_(settingsNavY + 22);
        for (int i = 0; i < hubQuickSettingButtons.size(); i++) {
            Button button = hubQuickSettingButtons.get(i);
            int index = hubQuickSettingScroll + i;
            boolean shown = index < commands.size();
            StageBoxDeviceControl.Command command = shown ? commands.get(index) : null;
            showHubButton(button, shown,
                    shown && !(command == StageBoxDeviceControl.Command.POWER && powerLocked));
            if (shown) {
                int value = quickValue(command);
                button.m_93666_(hubSettingLabel(command, value));
                setButtonSelected(button, quickDirty.containsKey(command));
                setHubVisual(button, command, value);
                if (command == StageBoxDeviceControl.Command.POWER) {
                    button.m_257544_(Tooltip.m_257550_(powerLocked
                            ? Component.m_237115_("gui.stagebox.power_sync_locked")
                            : button.m_6035_()));
                }
            }
        }
        showHubButton(hubQuickSettingPrevButton, true, hubQuickSettingScroll > 0);
        showHubButton(hubQuickSettingNextButton, true,
                hubQuickSettingScroll + hubQuickSettingButtons.size() < commands.size());
        // Apply needs both a pending change and at least one chosen device.
        showHubButton(hubQuickApplyButton, true, !quickDirty.isEmpty() && !selected.isEmpty());
        showHubButton(hubQuickBackButton, true, true);
    }

    private Component hubSettingLabel(StageBoxDeviceControl.Command command, int value) {
        Component display;
        // Integer.MIN_VALUE marks a setting none of the chosen devices has. -1 marks differing
        // values, except for yaw and pitch, where -1 is a real angle.
        if (value == Integer.MIN_VALUE) {
            display = Component.m_237115_("gui.stagebox.manager.unavailable");
        } else if (value == -1 && command != StageBoxDeviceControl.Command.YAW
                && command != StageBoxDeviceControl.Command.PITCH) {
            display = Component.m_237115_("gui.stagebox.manager.mixed");
        } else {
            display = switch (command) {
                case POWER, SYNC, SPREAD -> Component.m_237115_(value == 1
                        ? "gui.stagebox.manager.state_on"
                        : "gui.stagebox.manager.state_off");
                case COLOR -> hubColorName(value);
                // For example BRIGHTNESS 75 shows as "75%" inside
                // gui.stagebox.manager.brightness_value.
                case BRIGHTNESS, SPEED, BEAM_SIZE -> Component.m_237113_(value + "%");
                case YAW, PITCH -> Component.m_237113_(value + "\u00B0");
                default -> Component.m_237113_(Integer.toString(value));
            };
        }
        // This switch has no default, so every Command constant needs a key here; a new constant
        // will not compile until one is added.
        String key = switch (command) {
            case POWER -> "power_state";
            case SYNC -> "sync_state";
            case COLOR -> "color_value";
            case BRIGHTNESS -> "brightness_value";
            case SPEED -> "speed_value";
            case BEAM_SIZE -> "beam_size";
            case BEAM_RANGE -> "beam_range";
            case EFFECT -> "effect";
            case SPREAD -> "spread_state";
            case YAW -> "yaw_value";
            case PITCH -> "pitch_value";
        };
        return Component.m_237110_("gui.stagebox.manager." + key, display);
    }

    /**
     * 0x1000000 is rainbow and 0x1000001 is cycle; both lie above the RGB range. Unnamed colours
     * show as hex, for example 0x12AB34 as "#12AB34".
     */
    private static Component hubColorName(int color) {
        String key = switch (color) {
            case 0x1000000 -> "rainbow";
            case 0x1000001 -> "cycle";
            case 0xFF4141 -> "red";
            case 0xFF4FA3 -> "pink";
            case 0xFF9A32 -> "orange";
            case 0xFFD966 -> "yellow";
            case 0x62FF9A -> "green";
            case 0x32F6FF -> "cyan";
            case 0x42D9FF -> "blue";
            case 0xB077FF -> "purple";
            case 0xFFFFFF -> "white";
            default -> null;
        };
        return key == null
                ? Component.m_237113_(String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF))
                : Component.m_237115_("gui.stagebox.light_color_" + key);
    }

    private void setHubVisual(Button button, StageBoxDeviceControl.Command command, int value) {
        if (button instanceof StageBoxButton stageButton) {
            // On/off commands get a toggle state only for 0 or 1; mixed or unavailable values pass
            // null so neither state is drawn.
            stageButton.setToggleState(command == StageBoxDeviceControl.Command.POWER
                    || command == StageBoxDeviceControl.Command.SYNC
                    || command == StageBoxDeviceControl.Command.SPREAD
                    ? value == 0 || value == 1 ? value == 1 : null
                    : null);
            // The range check keeps the -1 and Integer.MIN_VALUE markers and the rainbow values
            // out of the swatch.
            stageButton.setSwatchColor(command == StageBoxDeviceControl.Command.COLOR
                    && value >= 0 && value <= 0xFFFFFF ? value : null);
            // Cycle is drawn with the same rainbow swatch as rainbow.
            stageButton.setRainbowSwatch(command == StageBoxDeviceControl.Command.COLOR
                    && (value == 0x1000000 || value == 0x1000001));
        }
    }

    private boolean isLightTabVisible() {
        return false;
    }

    /**
     * A per-kind editor shows only on the devices tab, when no quick, detail or rename view is
     * open, and when the selected device is online and of that kind.
     */
    private boolean isHubLegacyEditor(StageBoxDeviceId.Kind kind) {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        return selectedTab == ScreenTab.DEVICES && !hubQuick && !hubDetail && !hubRenameDevice
                && device != null && device.online() && device.id().kind() == kind;
    }

    private boolean isLedScreensTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.LED_SCREEN);
    }

    private boolean isPixelLightTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.PIXEL_LIGHT);
    }

    private boolean isTrackingSpotlightTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.SPOTLIGHT);
    }

    private boolean isSmokeMachineTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.SMOKE);
    }

    private boolean isSparkFountainTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.SPARK);
    }
}
