/*
 * Carries the stage-box device panel traffic between client and server: a Request record that a
 * client sends to act on the devices connected to a speaker, a ListState record the server sends
 * back with device and group state, and a Locate record giving one device's position.
 * Request.handle checks the sender's open speaker menu and applies the action to
 * StageBoxDeviceData or to the connected block entities. When something changed it broadcasts a
 * fresh list to every viewer with an open speaker menu; otherwise it resends the list to the
 * sender alone. Group edits are checked against the data revision the client last saw. Every
 * encoder has a matching decoder that must read fields in exactly the same order.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds only static helpers and nested records; the private constructor prevents instances.
 */
public final class StageBoxDevicePackets {
    /**
     * Upper bound on devices in one list. sendList stops adding entries at this size and marks the
     * list truncated, and ListState.decode rejects larger counts, so the two uses must agree.
     */
    private static final int MAX_LIST_DEVICES = 4096;

    private StageBoxDevicePackets() {
    }

    /**
     * Selects which branch of Request.handle runs.
     */
    public enum Action {
        LIST, RENAME_DEVICE, CREATE_GROUP, UPDATE_GROUP, DELETE_GROUP, DEVICE_COMMAND, GROUP_COMMAND, LOCATE, SELECTION_COMMAND
    }

    /**
     * One record serves every action, and fields an action does not use are carried as null, empty
     * or zero. revision is the data revision the client last received, and only UPDATE_GROUP and
     * DELETE_GROUP check it.
     */
    public record Request(BlockPos speakerPos, Action action, StageBoxDeviceId device, UUID groupId,
                          StageBoxDeviceId.Kind autoKind, String name,
                          List<StageBoxDeviceId> members, StageBoxDeviceControl.Command command,
                          int value, int revision) {
        /**
         * Every field the encoder writes without a presence flag gets a non-null placeholder here,
         * including the empty name, the empty member list and the POWER command, because encode
         * calls size() on members.
         */
        public static Request list(BlockPos speakerPos) {
            return new Request(speakerPos, Action.LIST, null, null, null, "", List.of(),
                    StageBoxDeviceControl.Command.POWER, 0, 0);
        }

        /**
         * device, groupId and autoKind are each preceded by a boolean presence flag, while the
         * remaining fields are always written, so decode must mirror this exact order.
         */
        public static void encode(Request packet, FriendlyByteBuf buf) {
            buf.m_130064_(packet.speakerPos);
            buf.m_130068_(packet.action);
            buf.writeBoolean(packet.device != null);
            if (packet.device != null) writeDevice(buf, packet.device);
            buf.writeBoolean(packet.groupId != null);
            if (packet.groupId != null) buf.m_130077_(packet.groupId);
            buf.writeBoolean(packet.autoKind != null);
            if (packet.autoKind != null) buf.m_130068_(packet.autoKind);
            buf.m_130072_(packet.name, StageBoxDeviceData.MAX_NAME_LENGTH);
            // The member count goes before the members so decode can size its list and reject
            // counts above StageBoxDeviceData.MAX_MEMBERS.
            buf.m_130130_(packet.members.size());
            for (StageBoxDeviceId id : packet.members) writeDevice(buf, id);
            buf.m_130068_(packet.command);
            buf.m_130130_(packet.value);
            buf.m_130130_(packet.revision);
        }

        public static Request decode(FriendlyByteBuf buf) {
            BlockPos speakerPos = buf.m_130135_();
            Action action = buf.m_130066_(Action.class);
            StageBoxDeviceId device = buf.readBoolean() ? readDevice(buf) : null;
            UUID groupId = buf.readBoolean() ? buf.m_130259_() : null;
            StageBoxDeviceId.Kind autoKind = buf.readBoolean() ? buf.m_130066_(StageBoxDeviceId.Kind.class) : null;
            String name = buf.m_130136_(StageBoxDeviceData.MAX_NAME_LENGTH);
            int count = buf.m_130242_();
            // The count is checked before the ArrayList is sized, so an out-of-range count aborts
            // decoding with an exception instead of allocating.
            if (count < 0 || count > StageBoxDeviceData.MAX_MEMBERS) {
                throw new IllegalArgumentException("Invalid group size");
            }
            List<StageBoxDeviceId> members = new ArrayList<>(count);
            for (int i = 0; i < count; i++) members.add(readDevice(buf));
            // Java evaluates arguments left to right, so command, value and revision are read in
            // the order encode wrote them.
            return new Request(speakerPos, action, device, groupId, autoKind, name, members,
                    buf.m_130066_(StageBoxDeviceControl.Command.class), buf.m_130242_(), buf.m_130242_());
        }

        /**
         * Runs on the server for a received request. Results go back only through sendList,
         * broadcastOpenMenus or a Locate packet.
         */
        public static void handle(Request packet, ServerPlayer player) {
            // All of these must hold or the request is dropped with no reply. The sender's open
            // menu must be a speaker menu that still passes its validity check and has a connected
            // speaker, the packet must name that same speaker position, and the level must yield a
            // speaker block entity there.
            if (!(player.f_36096_ instanceof StageBoxSpeakerMenu menu) || !menu.m_6875_(player)
                    || !menu.hasConnectedSpeaker() || !menu.getBlockPos().equals(packet.speakerPos)
                    || !(player.m_9236_() instanceof ServerLevel level)
                    || !level.m_46805_(packet.speakerPos)
                    || !(level.m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
                return;
            }
            StageBoxDeviceData data = StageBoxDeviceData.get(level);
            // LIST only needs a reply, so it skips building the connected-device map.
            if (packet.action == Action.LIST) {
                sendList(player, speaker, data);
                return;
            }

            // Device-level actions are limited to the ids in this map of devices connected to the
            // speaker.
            Map<StageBoxDeviceId, BlockEntity> connected = StageBoxDeviceControl.connected(speaker);
            // Set by any action that modified data or devices; it decides between a broadcast and
            // a reply to the sender only.
            boolean changed = false;
            switch (packet.action) {
                case RENAME_DEVICE -> {
                    if (packet.device != null && connected.containsKey(packet.device)) {
                        changed = data.renameDevice(packet.device, packet.name);
                    }
                }
                case CREATE_GROUP -> {
                    // Duplicates in the packet collapse here, and an empty member list also passes
                    // containsAll.
                    Set<StageBoxDeviceId> members = new HashSet<>(packet.members);
                    if (connected.keySet().containsAll(members)) {
                        changed = data.createGroup(packet.name, members) != null;
                    }
                }
                case UPDATE_GROUP -> {
                    StageBoxDeviceData.Group group = packet.groupId == null ? null : data.group(packet.groupId);
                    // If the client saw revision 5 but another edit has moved the data to 6, the
                    // update is refused and the sender gets a fresh list instead.
                    if (group != null && packet.revision == data.revision()) {
                        Set<StageBoxDeviceId> members = new HashSet<>(packet.members);
                        // Permitted members are the connected devices plus the group's current
                        // members. A member that has gone offline can stay in the group, but any
                        // newly added member must be connected.
                        Set<StageBoxDeviceId> permitted = new HashSet<>(connected.keySet());
                        permitted.addAll(group.members());
                        if (permitted.containsAll(members)) {
                            changed = data.updateGroup(packet.groupId, packet.name, members);
                        }
                    }
                }
                case DELETE_GROUP -> {
                    // As with UPDATE_GROUP, a stale revision rejects the delete; the group's
                    // members are not checked against the connected devices.
                    if (packet.groupId != null && packet.revision == data.revision()) {
                        changed = data.deleteGroup(packet.groupId);
                    }
                }
                case DEVICE_COMMAND -> {
                    BlockEntity entity = connected.get(packet.device);
                    // Uses the per-device range, so a laser or disco light can receive the
                    // extended color values that validValue alone rejects.
                    if (entity != null && validDeviceValue(packet.device, packet.command, packet.value)
                            && StageBoxDeviceControl.supports(packet.device, packet.command)) {
                        StageBoxDeviceControl.apply(speaker, speaker.getStageLightDeviceContext(),
                                packet.device, entity, packet.command, packet.value);
                        changed = true;
                    }
                }
                case GROUP_COMMAND -> {
                    StageBoxDeviceData.Group group = packet.groupId == null ? null : data.group(packet.groupId);
                    // A null groupId means no group: the command targets every connected device,
                    // or only those of autoKind when that is set. A groupId that names no existing
                    // group is rejected.
                    if (validValue(packet.command, packet.value) && (packet.groupId == null || group != null)) {
                        // Group power goes through applyGroupPower, whose result sets changed;
                        // value 0 means off and any other value means on.
                        if (group != null && packet.command == StageBoxDeviceControl.Command.POWER) {
                            changed = StageBoxDeviceControl.applyGroupPower(speaker, group, connected, packet.value != 0);
                        } else {
                            StageBoxSpeakerBlockEntity.StageLightDeviceContext lightContext = speaker.getStageLightDeviceContext();
                            for (Map.Entry<StageBoxDeviceId, BlockEntity> entry : connected.entrySet()) {
                                StageBoxDeviceId id = entry.getKey();
                                if (group == null ? packet.autoKind == null || id.kind() == packet.autoKind
                                        : group.members().contains(id)) {
                                    StageBoxDeviceControl.apply(speaker, lightContext, id, entry.getValue(), packet.command, packet.value);
                                    // apply runs for every matching device, but changed only
                                    // becomes true if at least one of them supports the command.
                                    changed |= StageBoxDeviceControl.supports(id, packet.command);
                                }
                            }
                        }
                    }
                }
                case SELECTION_COMMAND -> {
                    Set<StageBoxDeviceId> selected = new HashSet<>(packet.members);
                    // All-or-nothing. The selection must be non-empty, hold no duplicate ids (set
                    // and list sizes match) and be fully connected, and every device must support
                    // the command with a valid value. If any check fails, no device is changed.
                    if (!selected.isEmpty() && selected.size() == packet.members.size()
                            && connected.keySet().containsAll(selected)
                            && selected.stream().allMatch(id -> StageBoxDeviceControl.supports(id, packet.command)
                            && validDeviceValue(id, packet.command, packet.value))) {
                        StageBoxSpeakerBlockEntity.StageLightDeviceContext lightContext = speaker.getStageLightDeviceContext();
                        for (StageBoxDeviceId id : selected) {
                            StageBoxDeviceControl.apply(speaker, lightContext, id, connected.get(id), packet.command, packet.value);
                        }
                        changed = true;
                    }
                }
                // Sends only the device position back to the sender. It never counts as a change,
                // and the final branch sends no list for it.
                case LOCATE -> {
                    if (packet.device != null && connected.containsKey(packet.device)) {
                        StageBoxNetwork.sendToPlayer(player, new Locate(packet.device.pos()));
                    }
                }
            }
            // On a change, every open speaker menu in the level is refreshed. Otherwise only the
            // sender is resent the current list, so its screen reverts a rejected edit.
            if (changed) broadcastOpenMenus(level);
            else if (packet.action != Action.LOCATE) sendList(player, speaker, data);
        }

        /**
         * Plain inclusive range check per command. For example, BEAM_RANGE 32 and 256 pass but 16
         * fails, and EFFECT allows only 0, 1 and 2.
         */
        private static boolean validValue(StageBoxDeviceControl.Command command, int value) {
            return switch (command) {
                case POWER, SYNC -> value == 0 || value == 1;
                case COLOR -> value >= 0 && value <= 0xFFFFFF;
                case BRIGHTNESS -> value >= 0 && value <= 200;
                case SPEED -> value >= 1 && value <= 300;
                case BEAM_SIZE -> value >= 0 && value <= 100;
                case BEAM_RANGE -> value >= 32 && value <= 256;
                case EFFECT -> value >= 0 && value < 3;
                case SPREAD -> value == 0 || value == 1;
                case YAW -> value >= -180 && value <= 180;
                case PITCH -> value >= -80 && value <= 80;
            };
        }

        /**
         * Color values above 0xFFFFFF are decided here by device kind; every other command and any
         * plain RGB color falls through to validValue.
         */
        private static boolean validDeviceValue(StageBoxDeviceId id, StageBoxDeviceControl.Command command, int value) {
            // Lasers and disco lights accept two extra color values above plain RGB.
            if (command == StageBoxDeviceControl.Command.COLOR && value > 0xFFFFFF) {
                // CYCLE_COLOR is 0xFFFFFF + 2, so exactly 0x1000000 and 0x1000001 pass.
                return value <= StageLightBlockEntity.CYCLE_COLOR
                        && (id.kind() == StageBoxDeviceId.Kind.LASER || id.kind() == StageBoxDeviceId.Kind.DISCO);
            }
            return validValue(command, value);
        }
    }

    /**
     * Snapshot of one device for the client panel. online is false for group members that are not
     * connected, and their state fields are then all zero or false.
     */
    public record Device(StageBoxDeviceId id, String name, int capabilities, boolean active, boolean sync,
                         boolean online, int color, int brightness, int speed, int beamSize,
                         int beamRange, int effect, boolean spread, int yaw, int pitch) {
    }

    public record Group(UUID id, String name, List<StageBoxDeviceId> members) {
    }

    /**
     * revision is what the client must echo back in group edits, and truncated tells the client
     * that some devices were left out.
     */
    public record ListState(BlockPos speakerPos, int revision, boolean truncated, List<Device> devices,
                            List<Group> groups) {
        /**
         * Fields are written in the order decode reads them. Device names use a fixed limit of 64,
         * while group names use MAX_NAME_LENGTH.
         */
        public static void encode(ListState packet, FriendlyByteBuf buf) {
            buf.m_130064_(packet.speakerPos);
            buf.m_130130_(packet.revision);
            buf.writeBoolean(packet.truncated);
            buf.m_130130_(packet.devices.size());
            for (Device device : packet.devices) {
                writeDevice(buf, device.id);
                buf.m_130072_(device.name, 64);
                buf.m_130130_(device.capabilities);
                buf.writeBoolean(device.active);
                buf.writeBoolean(device.sync);
                buf.writeBoolean(device.online);
                buf.m_130130_(device.color);
                buf.m_130130_(device.brightness);
                buf.m_130130_(device.speed);
                buf.m_130130_(device.beamSize);
                buf.m_130130_(device.beamRange);
                buf.m_130130_(device.effect);
                buf.writeBoolean(device.spread);
                // Yaw and pitch are written only for floodlights, and decode checks the same kind,
                // so the stream stays aligned.
                if (device.id.kind() == StageBoxDeviceId.Kind.FLOODLIGHT) {
                    buf.m_130130_(device.yaw);
                    buf.m_130130_(device.pitch);
                }
            }
            buf.m_130130_(packet.groups.size());
            for (Group group : packet.groups) {
                buf.m_130077_(group.id);
                buf.m_130072_(group.name, StageBoxDeviceData.MAX_NAME_LENGTH);
                buf.m_130130_(group.members.size());
                for (StageBoxDeviceId id : group.members) writeDevice(buf, id);
            }
        }

        public static ListState decode(FriendlyByteBuf buf) {
            BlockPos speakerPos = buf.m_130135_();
            int revision = buf.m_130242_();
            boolean truncated = buf.readBoolean();
            // Each count is checked before its list is allocated, and a count out of range ends
            // decoding with the exception from bounded.
            int count = bounded(buf.m_130242_(), MAX_LIST_DEVICES);
            List<Device> devices = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                StageBoxDeviceId id = readDevice(buf);
                String name = buf.m_130136_(64);
                int capabilities = buf.m_130242_();
                boolean active = buf.readBoolean();
                boolean sync = buf.readBoolean();
                boolean online = buf.readBoolean();
                int color = buf.m_130242_();
                int brightness = buf.m_130242_();
                int speed = buf.m_130242_();
                int beamSize = buf.m_130242_();
                int beamRange = buf.m_130242_();
                int effect = buf.m_130242_();
                boolean spread = buf.readBoolean();
                // Devices that are not floodlights carry no angles on the wire and get 0 here.
                int yaw = id.kind() == StageBoxDeviceId.Kind.FLOODLIGHT ? buf.m_130242_() : 0;
                int pitch = id.kind() == StageBoxDeviceId.Kind.FLOODLIGHT ? buf.m_130242_() : 0;
                devices.add(new Device(id, name, capabilities, active, sync, online,
                        color, brightness, speed, beamSize, beamRange, effect, spread, yaw, pitch));
            }
            count = bounded(buf.m_130242_(), StageBoxDeviceData.MAX_GROUPS);
            List<Group> groups = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                UUID id = buf.m_130259_();
                String name = buf.m_130136_(StageBoxDeviceData.MAX_NAME_LENGTH);
                // Each group's member count is bounded separately by MAX_MEMBERS.
                int size = bounded(buf.m_130242_(), StageBoxDeviceData.MAX_MEMBERS);
                List<StageBoxDeviceId> members = new ArrayList<>(size);
                for (int j = 0; j < size; j++) members.add(readDevice(buf));
                groups.add(new Group(id, name, members));
            }
            return new ListState(speakerPos, revision, truncated, devices, groups);
        }
    }

    /**
     * Carries the block position of the device chosen with the LOCATE action.
     */
    public record Locate(BlockPos pos) {
        public static void encode(Locate packet, FriendlyByteBuf buf) {
            buf.m_130064_(packet.pos);
        }

        public static Locate decode(FriendlyByteBuf buf) {
            return new Locate(buf.m_130135_());
        }
    }

    /**
     * Builds the device list in two passes. Connected devices come first, with live state and
     * online set; stored group members that were not connected follow as offline entries with
     * zeroed state. The listed set keeps any id from appearing twice.
     */
    public static void sendList(ServerPlayer player, StageBoxSpeakerBlockEntity speaker, StageBoxDeviceData data) {
        Map<StageBoxDeviceId, BlockEntity> connected = StageBoxDeviceControl.connected(speaker);
        List<Device> devices = new ArrayList<>();
        Set<StageBoxDeviceId> listed = new HashSet<>();
        boolean truncated = false;
        for (Map.Entry<StageBoxDeviceId, BlockEntity> entry : connected.entrySet()) {
            StageBoxDeviceId id = entry.getKey();
            // Stops at MAX_LIST_DEVICES and marks the result truncated, leaving out the remaining
            // connected devices.
            if (devices.size() >= MAX_LIST_DEVICES) {
                truncated = true;
                break;
            }
            listed.add(id);
            // Beam size, range, effect and spread come only from stage light entities, and other
            // kinds report 0 or false. Floodlight angles are rounded to whole degrees, so 12.6
            // becomes 13.
            StageLightBlockEntity light = entry.getValue() instanceof StageLightBlockEntity stageLight ? stageLight : null;
            devices.add(new Device(id, data.name(id), id.kind().capabilities(),
                    StageBoxDeviceControl.active(entry.getValue()), StageBoxDeviceControl.synced(entry.getValue()), true,
                    StageBoxDeviceControl.color(entry.getValue()), StageBoxDeviceControl.brightness(entry.getValue()),
                    StageBoxDeviceControl.speed(entry.getValue()),
                    light == null ? 0 : light.getBeamSizePercent(),
                    light == null ? 0 : light.getBeamRangeBlocks(),
                    light == null ? 0 : light.getEffectMode(),
                    light != null && light.isDiscoWideSpread(),
                    entry.getValue() instanceof StageFloodlightBlockEntity flood
                            ? Math.round(flood.getSettings().yawDegrees()) : 0,
                    entry.getValue() instanceof StageFloodlightBlockEntity flood
                            ? Math.round(flood.getSettings().pitchDegrees()) : 0));
        }
        // Every stored group is sent with its full member list, even when the cap kept some
        // members out of the device list.
        List<Group> groups = new ArrayList<>();
        for (StageBoxDeviceData.Group group : data.groups()) {
            groups.add(new Group(group.id(), group.name(), List.copyOf(group.members())));
            for (StageBoxDeviceId id : group.members()) {
                // A member that is already listed passes even at the cap, while a new one past the
                // cap only sets truncated and is skipped.
                if (!listed.contains(id) && devices.size() >= MAX_LIST_DEVICES) {
                    truncated = true;
                    continue;
                }
                // add returns false for ids already seen, so a device that is in several groups,
                // or is also connected, gets one entry.
                if (listed.add(id)) {
                    devices.add(new Device(id, data.name(id), id.kind().capabilities(), false, false, false, 0, 0, 0, 0, 0, 0, false, 0, 0));
                }
            }
        }
        // The list is addressed by the speaker's block position and stamped with the current data
        // revision.
        StageBoxNetwork.sendToPlayer(player, new ListState(speaker.m_58899_(), data.revision(),
                truncated, devices, groups));
    }

    /**
     * Refreshes every player in this level whose open menu is a speaker menu, each with the list
     * for their own speaker, so viewers of other speakers are updated too.
     */
    public static void broadcastOpenMenus(ServerLevel level) {
        StageBoxDeviceData data = StageBoxDeviceData.get(level);
        for (ServerPlayer viewer : level.m_6907_()) {
            if (viewer.f_36096_ instanceof StageBoxSpeakerMenu open) {
                // Applies the same menu and block entity checks as handle, without the match
                // against a packet position.
                if (open.m_6875_(viewer) && open.hasConnectedSpeaker() && level.m_46805_(open.getBlockPos())
                        && level.m_7702_(open.getBlockPos()) instanceof StageBoxSpeakerBlockEntity openSpeaker) {
                    sendList(viewer, openSpeaker, data);
                }
            }
        }
    }

    /**
     * Device ids travel as kind, then position, and readDevice reads them back in that order.
     */
    private static void writeDevice(FriendlyByteBuf buf, StageBoxDeviceId id) {
        buf.m_130068_(id.kind());
        buf.m_130064_(id.pos());
    }

    private static StageBoxDeviceId readDevice(FriendlyByteBuf buf) {
        return new StageBoxDeviceId(buf.m_130066_(StageBoxDeviceId.Kind.class), buf.m_130135_());
    }

    /**
     * Returns value unchanged when it lies in 0 to max inclusive; for MAX_LIST_DEVICES, 4096
     * passes and 4097 throws.
     */
    private static int bounded(int value, int max) {
        if (value < 0 || value > max) throw new IllegalArgumentException("Invalid device list size");
        return value;
    }
}
