package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.network.StageBoxNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {

    private enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        LIST,
        SMALL,
        TAB
    }

    private enum GroupIcon {
        CREATE,
        RENAME,
        DELETE,
        QUICK,
        POWER_ON,
        POWER_OFF,
        SYNC_ON,
        SYNC_OFF
    }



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
     * Insertion order is kept, so selected devices show in the order they were picked.
     */
    private final Set<StageBoxDeviceId> quickSelected = new LinkedHashSet<>();
    /**
     * Pending quick-adjust values, at most one per command.
     */
    private final EnumMap<StageBoxDeviceControl.Command, Integer> quickDirty = new EnumMap<>(StageBoxDeviceControl.Command.class);
    private List<StageBoxDevicePackets.Device> managerDevices = List.of();
    private List<StageBoxDevicePackets.Group> managerGroups = List.of();
    private Map<StageBoxDeviceId, StageBoxDevicePackets.Device> managerDeviceIndex = Map.of();
    private Map<StageBoxDeviceId, Integer> managerOrdinals = Map.of();
    private StageBoxDeviceId managerSelectedDevice;
    private UUID managerSelectedGroup;
    private boolean hubQuick;
    private boolean hubDetail;
    private boolean hubRenameDevice;
    // 0 = not editing, 1 = creating a group, 2 = renaming the selected group
    private int hubGroupNameMode;
    private StageBoxDeviceId hubDetailTarget;
    /**
     * Stays -1 until the first device list arrives; it is then sent back with every request.
     */
    private int managerRevision = -1;
    private boolean managerTruncated;

    private EditBox managerNameBox;
    private EditBox managerGroupNameBox;
    private Button hubDevicePrevButton;
    private Button hubDeviceNextButton;
    private Button hubQuickButton;
    private Button hubPowerButton;
    private Button hubSyncButton;
    private Button hubColorButton;
    private Button hubEffectButton;
    private Button hubSpreadButton;
    private HubDeviceSlider hubSpeedSlider;
    private HubDeviceSlider hubBrightnessSlider;
    private HubDeviceSlider hubBeamSizeSlider;
    private HubDeviceSlider hubBeamRangeSlider;
    private Button hubRenameButton;
    private Button hubNameSaveButton;
    private Button hubNameCancelButton;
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
    private Button hubDetailBackButton;

    private void initHubWidgets() {
        int left = f_97735_;
        int top = f_97736_;

        addHubRows(hubTypeButtons, StageBoxDeviceId.Kind.values().length + 1, left + 12, top + 53, 104, this::selectHubType);
        // Shares the space between row 53 and contentBottom() among the kind buttons plus one
        // extra, with slots never taller than 20. For 5 buttons and 80 pixels that gives 16-pixel
        // slots and 14-pixel buttons.
        int typeSlot = Math.min(20, (contentBottom() - 53) / hubTypeButtons.size());
        for (int i = 0; i < hubTypeButtons.size(); i++) {
            hubTypeButtons.get(i).m_253211_(top + 53 + i * typeSlot);
            // Buttons are 2 pixels shorter than their slot, leaving a gap between rows.
            hubTypeButtons.get(i).setHeight(Math.min(18, typeSlot - 2));
        }
        int rowTop = 59;
        // The nav row sits directly below the last device row, since rows are 20 pixels apart.
        int navY = rowTop + hubDeviceRows() * 20;
        addHubRows(hubDeviceButtons, hubDeviceRows(), left + 122, top + rowTop, 130, this::selectHubDevice);
        hubDevicePrevButton = addManagerButton("^", left + 122, top + navY, 30,
                btn -> scrollHubDevices(-1), ButtonStyle.SMALL);
        hubDeviceNextButton = addManagerButton("v", left + 155, top + navY, 30,
                btn -> scrollHubDevices(1), ButtonStyle.SMALL);
        addManagerButton("refresh", left + 188, top + navY, 64, btn -> requestManagerList(), ButtonStyle.SECONDARY);
        hubQuickButton = addManagerButton("quick_adjust", left + 122, top + navY + 19, 130,
                btn -> openQuickAdjust(false), ButtonStyle.PRIMARY);
        // The device controls and sliders below are all created at the same anchor, row 53 beside
        // the device list.
        hubPowerButton = addManagerButton("power_on", left + 260, top + 53, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.POWER), ButtonStyle.PRIMARY);
        hubSyncButton = addManagerButton("sync_on", left + 260, top + 53, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.SYNC), ButtonStyle.SECONDARY);
        hubColorButton = addManagerButton("color", left + 260, top + 53, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.COLOR), ButtonStyle.SECONDARY);
        hubEffectButton = addManagerButton("effect", left + 260, top + 53, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.EFFECT), ButtonStyle.SECONDARY);
        hubSpreadButton = addManagerButton("spread_on", left + 260, top + 53, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.SPREAD), ButtonStyle.SECONDARY);
        hubSpeedSlider = addHubSlider(StageBoxDeviceControl.Command.SPEED);
        hubBrightnessSlider = addHubSlider(StageBoxDeviceControl.Command.BRIGHTNESS);
        hubBeamSizeSlider = addHubSlider(StageBoxDeviceControl.Command.BEAM_SIZE);
        hubBeamRangeSlider = addHubSlider(StageBoxDeviceControl.Command.BEAM_RANGE);
        hubRenameButton = addManagerButton("rename_device", left + 260, top + hubRenameY(), f_97726_ - 272,
                btn -> beginHubRename(), ButtonStyle.SECONDARY);
        managerNameBox = new EditBox(f_96547_, left + 260, top + 53, f_97726_ - 272, 18,
                Component.m_237115_("gui.stagebox.manager.name_hint"));
        managerNameBox.m_94199_(32);
        managerNameBox.m_94151_(value -> updateHubButtons());
        managerWidgets.add(m_142416_(managerNameBox));
        hubNameSaveButton = addManagerButton("save", left + 260, top + 75, 72,
                btn -> saveHubRename(), ButtonStyle.PRIMARY);
        // Leaving device rename only clears the mode; nothing is sent.
        hubNameCancelButton = addManagerButton("back", left + 336, top + 75, 72,
                btn -> {
                    hubRenameDevice = false;
                    updateButtonState();
                }, ButtonStyle.SECONDARY);
        int groupActionsY = groupActionTop();
        addHubRows(hubGroupButtons, groupRows(), left + 12, top + 53, 106, this::selectHubGroup);
        hubGroupPrevButton = addManagerButton("^", left + 12, top + groupActionsY, 30,
                btn -> scrollHubGroups(-1), ButtonStyle.SMALL);
        hubGroupNextButton = addManagerButton("v", left + 45, top + groupActionsY, 30,
                btn -> scrollHubGroups(1), ButtonStyle.SMALL);
        hubCreateButton = addManagerButton("create_group", left + 12, top + groupActionsY + 22, 106,
                btn -> beginHubGroupName(1), ButtonStyle.PRIMARY);
        hubGroupRenameButton = addManagerButton("rename_short", left + 12, top + groupActionsY + 43, 52,
                btn -> beginHubGroupName(2), ButtonStyle.SECONDARY);
        hubDeleteButton = addManagerButton("delete_group", left + 66, top + groupActionsY + 43, 52,
                btn -> deleteHubGroup(), ButtonStyle.DANGER);
        hubGroupQuickButton = addManagerButton("quick_adjust", left + 12, top + groupActionsY + 63, 106,
                btn -> openQuickAdjust(true), ButtonStyle.PRIMARY);
        managerGroupNameBox = new EditBox(f_96547_, left + 12, top + groupActionsY + 22, 106, 18,
                Component.m_237115_("gui.stagebox.manager.group_name_hint"));
        managerGroupNameBox.m_94199_(32);
        managerGroupNameBox.m_257771_(Component.m_237115_("gui.stagebox.manager.group_name_placeholder"));
        managerGroupNameBox.m_94151_(value -> updateHubButtons());
        managerWidgets.add(m_142416_(managerGroupNameBox));
        // Save and back take the same row and width as rename and delete, in the same column.
        hubGroupNameSaveButton = addManagerButton("save", left + 12, top + groupActionsY + 43, 52,
                btn -> saveHubGroupName(), ButtonStyle.PRIMARY);
        hubGroupNameCancelButton = addManagerButton("back", left + 66, top + groupActionsY + 43, 52,
                btn -> {
                    hubGroupNameMode = 0;
                    updateHubButtons();
                }, ButtonStyle.SECONDARY);
        int listY = listNavY(availableRows());
        addHubRows(hubAvailableButtons, availableRows(), left + 124, top + 53, 130, this::addHubMember);
        hubAvailablePrevButton = addManagerButton("^", left + 124, top + listY, 30,
                btn -> scrollHubAvailable(-1), ButtonStyle.SMALL);
        hubAvailableNextButton = addManagerButton("v", left + 157, top + listY, 30,
                btn -> scrollHubAvailable(1), ButtonStyle.SMALL);
        int groupControlsY = memberActionTop();
        // Two buttons share the member column with a 2-pixel gap. A width of 130 gives 64 each,
        // with the second at x 262 + 2 + 64.
        int compactControlW = (groupMemberWidth() - 2) / 2;
        boolean stackGroupSyncButtons = stackGroupSyncButtons();
        addHubRows(hubMemberButtons, memberRows(), left + 262, top + 53, groupMemberWidth(), this::removeHubMember);
        hubMemberPrevButton = addManagerButton("^", left + 262, top + groupControlsY, 30,
                btn -> scrollHubMembers(-1), ButtonStyle.SMALL);
        hubMemberNextButton = addManagerButton("v", left + 295, top + groupControlsY, 30,
                btn -> scrollHubMembers(1), ButtonStyle.SMALL);
        hubGroupPowerOnButton = addManagerButton("all_power_on", left + 262, top + groupControlsY + 22, compactControlW,
                btn -> commandHubGroup(StageBoxDeviceControl.Command.POWER, 1), ButtonStyle.PRIMARY);
        hubGroupPowerOffButton = addManagerButton("all_power_off", left + 264 + compactControlW, top + groupControlsY + 22, compactControlW,
                btn -> commandHubGroup(StageBoxDeviceControl.Command.POWER, 0), ButtonStyle.DANGER);
        // When stacked, the sync buttons span the full column and sync off moves down one row to
        // 63; otherwise they sit side by side at 43.
        hubGroupSyncOnButton = addManagerButton("sync_on", left + 262, top + groupControlsY + 43,
                stackGroupSyncButtons ? groupMemberWidth() : compactControlW,
                btn -> commandHubGroup(StageBoxDeviceControl.Command.SYNC, 1), ButtonStyle.SECONDARY);
        hubGroupSyncOffButton = addManagerButton("sync_off", stackGroupSyncButtons ? left + 262 : left + 264 + compactControlW,
                top + groupControlsY + (stackGroupSyncButtons ? 63 : 43),
                stackGroupSyncButtons ? groupMemberWidth() : compactControlW,
                btn -> commandHubGroup(StageBoxDeviceControl.Command.SYNC, 0), ButtonStyle.SECONDARY);
        // The group buttons show compact labels and put the full text in the tooltip.
        hubGroupRenameButton.m_93666_(Component.m_237115_("gui.stagebox.manager.rename_compact"));
        hubGroupRenameButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.rename_short")));
        hubDeleteButton.m_93666_(Component.m_237115_("gui.stagebox.manager.delete_compact"));
        hubDeleteButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.delete_group")));
        hubGroupQuickButton.m_93666_(Component.m_237115_("gui.stagebox.manager.quick_compact"));
        hubGroupQuickButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.quick_adjust")));
        hubGroupSyncOnButton.m_93666_(Component.m_237115_("gui.stagebox.manager.sync_enable_compact"));
        hubGroupSyncOnButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.sync_on")));
        hubGroupSyncOffButton.m_93666_(Component.m_237115_("gui.stagebox.manager.sync_disable_compact"));
        hubGroupSyncOffButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.sync_off")));
        markGroupButton(hubCreateButton, GroupIcon.CREATE);
        markGroupButton(hubGroupRenameButton, GroupIcon.RENAME);
        markGroupButton(hubDeleteButton, GroupIcon.DELETE);
        markGroupButton(hubGroupQuickButton, GroupIcon.QUICK);
        // A null icon marks these buttons without a group icon.
        markGroupButton(hubGroupNameSaveButton, null);
        markGroupButton(hubGroupNameCancelButton, null);
        markGroupButton(hubGroupPowerOnButton, GroupIcon.POWER_ON);
        markGroupButton(hubGroupPowerOffButton, GroupIcon.POWER_OFF);
        markGroupButton(hubGroupSyncOnButton, GroupIcon.SYNC_ON);
        markGroupButton(hubGroupSyncOffButton, GroupIcon.SYNC_OFF);
        for (Button button : hubAvailableButtons) markGroupButton(button, null);
        for (Button button : hubMemberButtons) markGroupButton(button, null);
        int quickNavY = listNavY(quickRows());
        // Apply and back split the settings column with a 4-pixel gap. A width of 120 gives 58
        // each, with back at x 282 + 58.
        int settingButtonW = (quickSettingWidth() - 4) / 2;
        addHubRows(hubQuickAvailableButtons, quickRows(), left + 12, top + 53, 128, this::addQuickDevice);
        addHubRows(hubQuickSelectedButtons, quickRows(), left + 145, top + 53, 128, this::removeQuickDevice);
        addHubRows(hubQuickSettingButtons, quickRows(), left + 278, top + 53, quickSettingWidth(), this::changeQuickSetting);
        hubQuickAvailablePrevButton = addManagerButton("^", left + 12, top + quickNavY, 30,
                btn -> scrollQuickAvailable(-1), ButtonStyle.SMALL);
        hubQuickAvailableNextButton = addManagerButton("v", left + 45, top + quickNavY, 30,
                btn -> scrollQuickAvailable(1), ButtonStyle.SMALL);
        hubQuickSelectedPrevButton = addManagerButton("^", left + 145, top + quickNavY, 30,
                btn -> scrollQuickSelected(-1), ButtonStyle.SMALL);
        hubQuickSelectedNextButton = addManagerButton("v", left + 178, top + quickNavY, 30,
                btn -> scrollQuickSelected(1), ButtonStyle.SMALL);
        hubQuickSettingPrevButton = addManagerButton("^", left + 278, top + quickNavY, 30,
                btn -> scrollQuickSettings(-1), ButtonStyle.SMALL);
        hubQuickSettingNextButton = addManagerButton("v", left + 311, top + quickNavY, 30,
                btn -> scrollQuickSettings(1), ButtonStyle.SMALL);
        hubQuickApplyButton = addManagerButton("apply", left + 278, top + quickNavY + 22, settingButtonW,
                btn -> applyQuickAdjust(), ButtonStyle.PRIMARY);
        hubQuickBackButton = addManagerButton("back", left + 282 + settingButtonW, top + quickNavY + 22, settingButtonW,
                btn -> {
                    hubQuick = false;
                    // Leaving quick adjust discards pending values but keeps the selected devices.
                    quickDirty.clear();
                    updateButtonState();
                }, ButtonStyle.SECONDARY);
        hubDetailBackButton = addManagerButton("back", left + 12, top + 53, 104,
                btn -> {
                    // Leaving the detail view clears its target, asks for a new list, and rebuilds
                    // the page widgets before updating the buttons.
                    hubDetail = false;
                    hubDetailTarget = null;
                    requestManagerList();
                    rebuildPageWidgets();
                    updateButtonState();
                }, ButtonStyle.SECONDARY);
    }

    /**
     * Lays out count list rows 20 pixels apart. Each row's click handler gets its own row index,
     * which is copied into a local so every lambda captures a different value.
     */
    private void addHubRows(List<Button> rows, int count, int x, int y, int width, IntConsumer onRow) {
        for (int i = 0; i < count; i++) {
            int row = i;
            rows.add(addManagerButton("", x, y + i * 20, width, btn -> onRow.accept(row), ButtonStyle.LIST));
        }
    }

    /**
     * Only StageBoxButton instances take an icon; other buttons are left unchanged.
     */
    private static void markGroupButton(Button button, GroupIcon icon) {
        if (button instanceof StageBoxButton stageButton) stageButton.setGroupFeedback(icon);
    }

    /**
     * Applies a device list from the server, but only when it is for this screen's speaker
     * position; lists for any other speaker are ignored. Clears any selection that no longer
     * exists and rebuilds every index before refreshing the buttons.
     */
    public void handleManagerList(StageBoxDevicePackets.ListState packet) {
        if (!f_97732_.getBlockPos().equals(packet.speakerPos())) return;
        managerRevision = packet.revision();
        managerTruncated = packet.truncated();
        List<StageBoxDevicePackets.Device> deviceList = new ArrayList<>(packet.devices());
        // Sorts by kind order, then x, y and z, so rows and per-kind numbers stay stable no matter
        // what order the packet lists devices in.
        deviceList.sort(Comparator
                .comparing((StageBoxDevicePackets.Device device) -> device.id().kind().ordinal())
                .thenComparingInt(device -> device.id().pos().m_123341_())
                .thenComparingInt(device -> device.id().pos().m_123342_())
                .thenComparingInt(device -> device.id().pos().m_123343_()));
        // Map.copyOf and List.copyOf reject null entries, so a device with a null id makes this
        // update throw.
        managerDevices = List.copyOf(deviceList);
        // Duplicate ids keep only the last device here, while managerDevices still holds every
        // entry.
        Map<StageBoxDeviceId, StageBoxDevicePackets.Device> deviceIndex = new HashMap<>();
        for (StageBoxDevicePackets.Device device : deviceList) deviceIndex.put(device.id(), device);
        managerDeviceIndex = Map.copyOf(deviceIndex);
        managerGroups = packet.groups();
        if (managerSelectedDevice != null && deviceById(managerSelectedDevice) == null) managerSelectedDevice = null;
        if (managerSelectedGroup != null && selectedManagerGroup() == null) {
            managerSelectedGroup = null;
            hubGroupNameMode = 0;
        }
        // Quick adjust keeps only devices that are still listed and online. If any were dropped,
        // the pending setting changes are discarded rather than applied to a different set.
        boolean quickChanged = quickSelected.removeIf(id -> {
            StageBoxDevicePackets.Device device = deviceById(id);
            return device == null || !device.online();
        });
        if (quickChanged) quickDirty.clear();
        // Numbers each device within its kind, starting at 1 and following the sort order. For
        // three lights and one speaker, the lights get 1, 2 and 3 and the speaker gets 1.
        Map<StageBoxDeviceId, Integer> ordinals = new HashMap<>();
        EnumMap<StageBoxDeviceId.Kind, Integer> counts = new EnumMap<>(StageBoxDeviceId.Kind.class);
        for (StageBoxDevicePackets.Device device : deviceList) {
            int next = counts.merge(device.id().kind(), 1, Integer::sum);
            ordinals.put(device.id(), next);
        }
        managerOrdinals = Map.copyOf(ordinals);
        // Refills the rename boxes with the server's current names only while a rename is active
        // and the box's m_93696_ check is false, so the list update does not overwrite it
        // otherwise.
        if (hubRenameDevice && managerNameBox != null && !managerNameBox.m_93696_() && selectedManagerDevice() != null)
            managerNameBox.m_94144_(managerEditableDeviceName(selectedManagerDevice()));
        if (hubGroupNameMode == 2 && managerGroupNameBox != null && !managerGroupNameBox.m_93696_() && selectedManagerGroup() != null)
            managerGroupNameBox.m_94144_(selectedManagerGroup().name());
        updateButtonState();
    }

    /**
     * Every manager button is 18 pixels tall and is recorded in managerWidgets along with the edit
     * boxes and sliders.
     */
    private Button addManagerButton(String key, int x, int y, int width, Button.OnPress press, ButtonStyle style) {
        // Empty row labels and the arrow glyphs are shown as-is; everything else is a translation key
        Component text = key.isEmpty() || key.equals("^") || key.equals("v")
                ? Component.m_237113_(key) : Component.m_237115_("gui.stagebox.manager." + key);
        Button button = addStageBoxButton(text, x, y, width, 18, press, style);
        managerWidgets.add(button);
        return button;
    }

    /**
     * Sliders start at the same anchor as the device control buttons and are registered in
     * managerWidgets.
     */
    private HubDeviceSlider addHubSlider(StageBoxDeviceControl.Command command) {
        HubDeviceSlider slider = new HubDeviceSlider(f_97735_ + 260, f_97736_ + 53, hubControlWidth(), 18, command);
        managerWidgets.add(m_142416_(slider));
        return slider;
    }

    /**
     * Does nothing when no speaker is connected, so the current list stays as it is.
     */
    private void requestManagerList() {
        if (f_97732_.hasConnectedSpeaker()) StageBoxNetwork.sendToServer(StageBoxDevicePackets.Request.list(f_97732_.getBlockPos()));
    }

    /**
     * Drops the request with no feedback when more than 256 members are given or no speaker is
     * connected. Every request carries the last received list revision.
     */
    private void sendHubRequest(StageBoxDevicePackets.Action action, StageBoxDeviceId deviceId,
                                UUID groupId, String name, List<StageBoxDeviceId> members,
                                StageBoxDeviceControl.Command command, int value) {
        if (members.size() > 256 || !f_97732_.hasConnectedSpeaker()) return;
        StageBoxNetwork.sendToServer(new StageBoxDevicePackets.Request(f_97732_.getBlockPos(), action, deviceId,
                groupId, null, name, members, command, value, managerRevision));
    }

    /**
     * A null id returns null instead of reaching the map lookup.
     */
    private StageBoxDevicePackets.Device deviceById(StageBoxDeviceId id) {
        return id == null ? null : managerDeviceIndex.get(id);
    }

    private StageBoxDevicePackets.Device selectedManagerDevice() {
        return deviceById(managerSelectedDevice);
    }

}
