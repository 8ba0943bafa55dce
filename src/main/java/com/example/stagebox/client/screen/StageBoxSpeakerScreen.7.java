package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.StageBoxDevicePackets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    /**
     * Upper limit on how many devices quick adjust can hold at once.
     */
    private static final int MAX_QUICK_DEVICES = 256;

    private final List<Button> hubDeviceButtons = new ArrayList<>();
    private final List<Button> hubGroupButtons = new ArrayList<>();
    private final List<Button> hubAvailableButtons = new ArrayList<>();
    private final List<Button> hubMemberButtons = new ArrayList<>();
    private final List<Button> hubQuickAvailableButtons = new ArrayList<>();
    private final List<Button> hubQuickSelectedButtons = new ArrayList<>();
    private final Set<StageBoxDeviceId> quickSelected = new LinkedHashSet<>();
    private final EnumMap<StageBoxDeviceControl.Command, Integer> quickDirty = new EnumMap<>(StageBoxDeviceControl.Command.class);
    private List<StageBoxDevicePackets.Device> managerDevices = List.of();
    private List<StageBoxDevicePackets.Group> managerGroups = List.of();
    private Map<StageBoxDeviceId, Integer> managerOrdinals = Map.of();
    private StageBoxDeviceId managerSelectedDevice;
    private UUID managerSelectedGroup;
    private StageBoxDeviceId.Kind hubKind = StageBoxDeviceId.Kind.LASER;
    private int hubDeviceScroll;
    private int hubGroupScroll;
    private int hubAvailableScroll;
    private int hubMemberScroll;
    private int hubQuickAvailableScroll;
    private int hubQuickSelectedScroll;
    private int hubQuickSettingScroll;
    private int hubControlScroll;
    private boolean hubQuick;
    private boolean hubDetail;
    private boolean hubRenameDevice;
    private boolean deviceMarkerOnType;
    private int hubGroupNameMode;
    private StageBoxDeviceId hubDetailTarget;
    private EditBox managerNameBox;
    private EditBox managerGroupNameBox;
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();

    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();

    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
    private int ledScreenScroll;
    private int pixelGroupScroll;
    private int trackingSpotlightScroll;
    private int smokeMachineScroll;
    private int sparkFountainScroll;
    private int ledScreenRows;
    private int pixelGroupRows;
    private int trackingSpotlightRows;
    private int smokeMachineRows;
    private int sparkFountainRows;
    /**
     * -1 means nothing is selected in that list.
     */
    private int selectedLedScreenIndex = -1;
    private int selectedPixelGroupIndex = -1;
    private int selectedTrackingSpotlightIndex = -1;
    private int selectedSmokeMachineIndex = -1;
    private int selectedSparkFountainIndex = -1;
    private boolean pixelEditorDirty;
    private boolean trackingSpotlightEditorDirty;
    private boolean smokeMachineEditorDirty;
    private boolean sparkFountainEditorDirty;
    private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;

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

    /**
     * Resolved by id from the latest group list on every call, so a group that has gone returns
     * null, and callers must check it.
     */
    private StageBoxDevicePackets.Group selectedManagerGroup() {
        if (managerSelectedGroup == null) return null;
        for (StageBoxDevicePackets.Group group : managerGroups)
            if (group.id().equals(managerSelectedGroup)) return group;
        return null;
    }

    /**
     * Every device of the current hubKind, including offline ones.
     */
    private List<StageBoxDevicePackets.Device> hubDevices() {
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        for (StageBoxDevicePackets.Device device : managerDevices)
            if (device.id().kind() == hubKind) out.add(device);
        return out;
    }

    /**
     * Only online devices not yet in the selected group. This returns an empty list when no group
     * is selected.
     */
    private List<StageBoxDevicePackets.Device> hubAvailable() {
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        if (group == null) return List.of();
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        for (StageBoxDevicePackets.Device device : managerDevices)
            if (device.online() && !group.members().contains(device.id())) out.add(device);
        return out;
    }

    /**
     * Members in managerDevices order, online or not. Ids with no matching device are left out.
     */
    private List<StageBoxDevicePackets.Device> hubMembers() {
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        if (group == null) return List.of();
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        for (StageBoxDevicePackets.Device device : managerDevices)
            if (group.members().contains(device.id())) out.add(device);
        return out;
    }

    private List<StageBoxDevicePackets.Device> quickAvailable() {
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        for (StageBoxDevicePackets.Device device : managerDevices)
            if (device.online() && !quickSelected.contains(device.id())) out.add(device);
        return out;
    }

    private List<StageBoxDevicePackets.Device> quickChosen() {
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        // Walks quickSelected in insertion order. Ids whose device is missing or offline are
        // skipped but stay in the set.
        for (StageBoxDeviceId id : quickSelected) {
            StageBoxDevicePackets.Device device = deviceById(id);
            if (device != null && device.online()) out.add(device);
        }
        return out;
    }
    private static Component managerKindName(StageBoxDeviceId.Kind kind) {
        return Component.m_237115_("gui.stagebox.manager.type_" + kind.name().toLowerCase(Locale.ROOT));
    }

    private static boolean hasDefaultDeviceName(StageBoxDevicePackets.Device device) {
        // A name counts as default only if it equals the kind label, a space and the pos value
        // exactly. A user name that happens to match is treated as default too.
        return device.name().equals(device.id().kind().label() + " " + device.id().pos().m_123344_());
    }

    private static String managerEditableDeviceName(StageBoxDevicePackets.Device device) {
        // Default names open the rename box empty, so the box never shows the generated text as if
        // the user had typed it.
        return hasDefaultDeviceName(device) ? "" : device.name();
    }

    private Component managerDeviceName(StageBoxDevicePackets.Device device) {
        if (hasDefaultDeviceName(device)) {
            return Component.m_237110_("gui.stagebox.manager.default_device_name",
                    managerKindName(device.id().kind()), managerOrdinals.getOrDefault(device.id(), 1));
        }
        return Component.m_237113_(device.name());
    }

    private Component hubDetailName(StageBoxDeviceId.Kind kind, BlockPos pos, Component fallback) {
        StageBoxDevicePackets.Device device = deviceById(new StageBoxDeviceId(kind, pos));
        return device == null ? fallback : managerDeviceName(device);
    }

    private void selectHubType(int row) {
        // Row numbers past the last Kind stand for the DJ controller entry. This test must come
        // before the range check below, which would otherwise reject it.
        if (row == StageBoxDeviceId.Kind.values().length) {
            selectedDeviceType = DeviceType.DJ_CONTROLLER;
            hubDetail = true;
            hubDetailTarget = null;
            requestDjControllerList();
            rebuildPageWidgets();
            updateButtonState();
            return;
        }
        if (row < 0 || row >= StageBoxDeviceId.Kind.values().length) return;
        deviceMarkerOnType = true;
        hubKind = StageBoxDeviceId.Kind.values()[row];
        managerSelectedDevice = null;
        hubDeviceScroll = 0;
        hubControlScroll = 0;
        hubRenameDevice = false;
        rebuildPageWidgets();
        updateButtonState();
    }

    private void selectHubDevice(int row) {
        List<StageBoxDevicePackets.Device> devices = hubDevices();
        int index = hubDeviceScroll + row;
        // Row is relative to the scroll offset. Clicks on empty rows past the list end do nothing.
        if (index < 0 || index >= devices.size()) return;
        deviceMarkerOnType = false;
        managerSelectedDevice = devices.get(index).id();
        hubControlScroll = 0;
        hubRenameDevice = false;
        // Runs after managerSelectedDevice is set, because it reads the selected device.
        selectLegacyEditorDevice();
        rebuildPageWidgets();
        updateButtonState();
    }

    private void scrollHubDevices(int delta) {
        // The upper bound is the list size minus the number of buttons, floored at 0. For example,
        // 3 devices and 5 buttons allow only offset 0.
        hubDeviceScroll = Mth.m_14045_(hubDeviceScroll + delta, 0, Math.max(0, hubDevices().size() - hubDeviceButtons.size()));
        updateHubButtons();
    }

    private void changeHubDevice(StageBoxDeviceControl.Command command) {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        if (device == null || !device.online() || !StageBoxDeviceControl.supports(device.id(), command)) return;
        // Power is not toggled on a device while sync() is set. The true flag passed below applies
        // only to lasers and disco lights.
        if (command == StageBoxDeviceControl.Command.POWER && device.sync()) return;
        int value = nextHubValue(command, hubValue(device, command), device.id().kind() == StageBoxDeviceId.Kind.LASER || device.id().kind() == StageBoxDeviceId.Kind.DISCO);
        sendHubRequest(StageBoxDevicePackets.Action.DEVICE_COMMAND, device.id(), null, "", List.of(), command, value);
    }

    private void beginHubRename() {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        if (device == null || !device.online()) return;
        hubRenameDevice = true;
        managerNameBox.m_94144_(managerEditableDeviceName(device));
        updateButtonState();
        m_264313_(managerNameBox);
    }

    private void saveHubRename() {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        if (device == null || !device.online()) return;
        sendHubRequest(StageBoxDevicePackets.Action.RENAME_DEVICE, device.id(), null, managerNameBox.m_94155_(), List.of(), StageBoxDeviceControl.Command.POWER, 0);
        hubRenameDevice = false;
        updateButtonState();
    }

    private void selectLegacyEditorDevice() {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        if (device == null || !device.online()) return;
        // Lasers, disco lights and floodlights have no per-type editor. Returning here leaves
        // selectedDeviceType and hubDetailTarget as they were.
        if (device.id().kind() == StageBoxDeviceId.Kind.LASER
                || device.id().kind() == StageBoxDeviceId.Kind.DISCO
                || device.id().kind() == StageBoxDeviceId.Kind.FLOODLIGHT) return;
        selectedDeviceType = switch (device.id().kind()) {
            case LED_SCREEN -> DeviceType.LED_SCREEN;
            case PIXEL_LIGHT -> DeviceType.PIXEL_LIGHT;
            case SPOTLIGHT -> DeviceType.TRACKING_SPOTLIGHT;
            case SMOKE -> DeviceType.SMOKE_MACHINE;
            case SPARK -> DeviceType.SPARK_FOUNTAIN;
            default -> DeviceType.STAGE_LIGHTS;
        };
        // The editor is matched against whatever lists are already cached. The requests below run
        // after the match, so a selection made before a list arrives stays at -1.
        hubDetailTarget = device.id();
        prepareHubDetailSelection();
        if (selectedDeviceType == DeviceType.LED_SCREEN) requestLedScreenList();
        if (selectedDeviceType == DeviceType.PIXEL_LIGHT) requestPixelLightList();
        if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) requestTrackingSpotlightList();
        if (selectedDeviceType == DeviceType.SMOKE_MACHINE) requestSmokeMachineList();
        if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN) requestSparkFountainList();
    }

    private void prepareHubDetailSelection() {
        if (hubDetailTarget == null) return;
        BlockPos pos = hubDetailTarget.pos();
        switch (hubDetailTarget.kind()) {
            case LED_SCREEN -> {
                selectedLedScreenIndex = -1;
                // LED screens and pixel lights are matched by rootPos and the other kinds by pos.
                // No match leaves the index at -1, and that editor is not synced.
                for (int i = 0; i < ledScreens.size(); i++) if (ledScreens.get(i).rootPos().equals(pos)) { selectedLedScreenIndex = i; break; }
                if (selectedLedScreenIndex >= 0) {
                    // Scrolls so the selected row is at the top, but no further than size minus
                    // visible rows. For example, 10 screens, 4 rows and index 8 give at most 6.
                    ledScreenScroll = Mth.m_14045_(selectedLedScreenIndex, 0, Math.max(0, ledScreens.size() - ledScreenRows));
                    syncLedEditorFromSelected();
                }
            }
            case PIXEL_LIGHT -> {
                selectedPixelGroupIndex = -1;
                for (int i = 0; i < pixelLightGroups.size(); i++) if (pixelLightGroups.get(i).rootPos().equals(pos)) { selectedPixelGroupIndex = i; break; }
                if (selectedPixelGroupIndex >= 0) {
                    pixelGroupScroll = Mth.m_14045_(selectedPixelGroupIndex, 0, Math.max(0, pixelLightGroups.size() - pixelGroupRows));
                    pixelEditorDirty = false;
                    syncPixelEditorFromSelected();
                }
            }
            case SPOTLIGHT -> {
                selectedTrackingSpotlightIndex = -1;
                for (int i = 0; i < trackingSpotlights.size(); i++) if (trackingSpotlights.get(i).pos().equals(pos)) { selectedTrackingSpotlightIndex = i; break; }
                if (selectedTrackingSpotlightIndex >= 0) {
                    trackingSpotlightScroll = Mth.m_14045_(selectedTrackingSpotlightIndex, 0, Math.max(0, trackingSpotlights.size() - trackingSpotlightRows));
                    trackingSpotlightEditorDirty = false;
                    syncTrackingSpotlightEditorFromSelected();
                }
            }
            case SMOKE -> {
                selectedSmokeMachineIndex = -1;
                for (int i = 0; i < smokeMachines.size(); i++) if (smokeMachines.get(i).pos().equals(pos)) { selectedSmokeMachineIndex = i; break; }
                if (selectedSmokeMachineIndex >= 0) {
                    smokeMachineScroll = Mth.m_14045_(selectedSmokeMachineIndex, 0, Math.max(0, smokeMachines.size() - smokeMachineRows));
                    smokeMachineEditorDirty = false;
                    syncSmokeMachineEditorFromSelected();
                }
            }
            case SPARK -> {
                selectedSparkFountainIndex = -1;
                for (int i = 0; i < sparkFountains.size(); i++) if (sparkFountains.get(i).pos().equals(pos)) { selectedSparkFountainIndex = i; break; }
                if (selectedSparkFountainIndex >= 0) {
                    sparkFountainScroll = Mth.m_14045_(selectedSparkFountainIndex, 0, Math.max(0, sparkFountains.size() - sparkFountainRows));
                    sparkFountainEditorDirty = false;
                    syncSparkFountainEditorFromSelected();
                }
            }
            default -> {
            }
        }
    }

    private void selectHubGroup(int row) {
        int index = hubGroupScroll + row;
        if (index < 0 || index >= managerGroups.size()) return;
        managerSelectedGroup = managerGroups.get(index).id();
        hubAvailableScroll = 0;
        hubMemberScroll = 0;
        // Switching groups drops any group name edit in progress.
        hubGroupNameMode = 0;
        updateHubButtons();
    }

    private void scrollHubGroups(int delta) {
        hubGroupScroll = Mth.m_14045_(hubGroupScroll + delta, 0, Math.max(0, managerGroups.size() - hubGroupButtons.size()));
        updateHubButtons();
    }

    private void scrollHubAvailable(int delta) {
        hubAvailableScroll = Mth.m_14045_(hubAvailableScroll + delta, 0, Math.max(0, hubAvailable().size() - hubAvailableButtons.size()));
        updateHubButtons();
    }

    private void scrollHubMembers(int delta) {
        hubMemberScroll = Mth.m_14045_(hubMemberScroll + delta, 0, Math.max(0, hubMembers().size() - hubMemberButtons.size()));
        updateHubButtons();
    }

    private void addHubMember(int row) {
        List<StageBoxDevicePackets.Device> available = hubAvailable();
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        int index = hubAvailableScroll + row;
        if (group == null || index < 0 || index >= available.size()) return;
        // Sends the full member list, not a delta. LinkedHashSet keeps the group's order and drops
        // a duplicate add. The local group is left unchanged here.
        Set<StageBoxDeviceId> members = new LinkedHashSet<>(group.members());
        members.add(available.get(index).id());
        sendHubRequest(StageBoxDevicePackets.Action.UPDATE_GROUP, null, group.id(), group.name(), List.copyOf(members), StageBoxDeviceControl.Command.POWER, 0);
    }

    private void removeHubMember(int row) {
        // Rows index into hubMembers, which includes offline members, while hubAvailable only
        // lists online ones.
        List<StageBoxDevicePackets.Device> membersShown = hubMembers();
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        int index = hubMemberScroll + row;
        if (group == null || index < 0 || index >= membersShown.size()) return;
        Set<StageBoxDeviceId> members = new LinkedHashSet<>(group.members());
        members.remove(membersShown.get(index).id());
        sendHubRequest(StageBoxDevicePackets.Action.UPDATE_GROUP, null, group.id(), group.name(), List.copyOf(members), StageBoxDeviceControl.Command.POWER, 0);
    }

    private void beginHubGroupName(int mode) {
        // Mode 1 creates and starts with an empty name. Mode 2 renames, so it needs a selected
        // group before its name is read.
        if (mode == 2 && selectedManagerGroup() == null) return;
        hubGroupNameMode = mode;
        managerGroupNameBox.m_94144_(mode == 2 ? selectedManagerGroup().name() : "");
        updateHubButtons();
        m_264313_(managerGroupNameBox);
    }

    private void saveHubGroupName() {
        // Any other mode sends nothing. The mode is still reset to 0 either way.
        if (hubGroupNameMode == 1) {
            sendHubRequest(StageBoxDevicePackets.Action.CREATE_GROUP, null, null, managerGroupNameBox.m_94155_(), List.of(), StageBoxDeviceControl.Command.POWER, 0);
        } else if (hubGroupNameMode == 2) {
            StageBoxDevicePackets.Group group = selectedManagerGroup();
            if (group != null) {
                sendHubRequest(StageBoxDevicePackets.Action.UPDATE_GROUP, null, group.id(), managerGroupNameBox.m_94155_(), group.members(), StageBoxDeviceControl.Command.POWER, 0);
            }
        }
        hubGroupNameMode = 0;
        updateHubButtons();
    }

    private void deleteHubGroup() {
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        if (group != null)
            sendHubRequest(StageBoxDevicePackets.Action.DELETE_GROUP, null, group.id(), "", List.of(), StageBoxDeviceControl.Command.POWER, 0);
    }

    private void commandHubGroup(StageBoxDeviceControl.Command command, int value) {
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        // Only POWER and SYNC are sent as group commands. Anything else is silently ignored.
        if (group == null || (command != StageBoxDeviceControl.Command.POWER && command != StageBoxDeviceControl.Command.SYNC)) return;
        sendHubRequest(StageBoxDevicePackets.Action.GROUP_COMMAND, null, group.id(), "", List.of(), command, value);
    }

    private void openQuickAdjust(boolean fromGroup) {
        hubQuick = true;
        quickSelected.clear();
        // Opening without a group starts with an empty selection. Opening from a group seeds it
        // with only the members that exist and are online.
        if (fromGroup) {
            StageBoxDevicePackets.Group group = selectedManagerGroup();
            if (group != null) {
                for (StageBoxDeviceId id : group.members()) {
                    StageBoxDevicePackets.Device device = deviceById(id);
                    // 分组可能引用不存在或离线的设备，只把在线的设备带进临时多选。
                    if (device != null && device.online()) quickSelected.add(id);
                }
            }
        }
        quickDirty.clear();
        hubQuickAvailableScroll = 0;
        hubQuickSelectedScroll = 0;
        hubQuickSettingScroll = 0;
        updateButtonState();
    }

    private void addQuickDevice(int row) {
        List<StageBoxDevicePackets.Device> available = quickAvailable();
        int index = hubQuickAvailableScroll + row;
        // The cap counts every stored id, including ones that have since gone offline or vanished.
        // quickChosen hides those, but they still take up room.
        if (index < 0 || index >= available.size() || quickSelected.size() >= MAX_QUICK_DEVICES) return;
        quickSelected.add(available.get(index).id());
        // Any change to the selection clears the pending per-command values, so they never carry
        // over to a different device set.
        quickDirty.clear();
        updateHubButtons();
    }

    private void removeQuickDevice(int row) {
        List<StageBoxDevicePackets.Device> selected = quickChosen();
        int index = hubQuickSelectedScroll + row;
        if (index < 0 || index >= selected.size()) return;
        // The index is taken from the filtered quickChosen list, which is the same list the
        // buttons show, not from the raw set.
        quickSelected.remove(selected.get(index).id());
        quickDirty.clear();
        updateHubButtons();
    }

    private void scrollQuickAvailable(int delta) {
        hubQuickAvailableScroll = Mth.m_14045_(hubQuickAvailableScroll + delta, 0, Math.max(0, quickAvailable().size() - hubQuickAvailableButtons.size()));
        updateHubButtons();
    }

    private void scrollQuickSelected(int delta) {
        hubQuickSelectedScroll = Mth.m_14045_(hubQuickSelectedScroll + delta, 0, Math.max(0, quickChosen().size() - hubQuickSelectedButtons.size()));
        updateHubButtons();
    }

}
