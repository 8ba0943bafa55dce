/*
 * Holds a group switch's links to device groups and, when toggled, flips power on the members of
 * those groups that are reachable over the speaker wire network. The linked group ids and the
 * anchor speaker position are the shared state. link validates and replaces both, openingData
 * drops dead links and builds the menu list, and toggle reads both and requires the anchor speaker
 * to still be among the connected speakers. All three decide eligibility with isEligible against
 * the device map reached from a speaker, and both fields are saved under LinkedGroups and
 * AnchorSpeaker.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.GroupSwitchBlock;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.GroupSwitchMenu;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class GroupSwitchBlockEntity extends BlockEntity {
    /**
     * Insertion order is kept, so the menu and the saved list follow link order. Loading caps it
     * at 256 ids, the same limit link enforces.
     */
    private final Set<UUID> linkedGroupIds = new LinkedHashSet<>();
    /**
     * Position of the first connected speaker when links were last set; toggle refuses to act if
     * it is no longer connected. Null until link succeeds or a saved value loads.
     */
    private BlockPos anchorSpeaker;

    public GroupSwitchBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.GROUP_SWITCH_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Only a ServerLevel gets real data; otherwise the disconnected, empty payload at the end is
     * returned.
     */
    public GroupSwitchMenu.OpeningData openingData() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            StageBoxDeviceData data = StageBoxDeviceData.get(serverLevel);
            // Drop links to groups that no longer exist.
            if (linkedGroupIds.removeIf(id -> data.group(id) == null)) {
                m_6596_();
            }
            List<StageBoxSpeakerBlockEntity> speakers = connectedSpeakers();
            // With no speakers the map is empty and canLink is false for every group, so only
            // already linked groups are listed, each marked not selectable.
            Map<StageBoxDeviceId, BlockEntity> connected = speakers.isEmpty()
                    ? Map.of() : StageBoxDeviceControl.connected(speakers.get(0));
            List<GroupSwitchMenu.GroupEntry> eligible = new ArrayList<>();
            for (StageBoxDeviceData.Group group : data.groups()) {
                boolean canLink = !speakers.isEmpty() && isEligible(group, connected);
                // Groups that could be linked are selectable; ones already
                // linked but no longer eligible stay listed too.
                if (canLink || linkedGroupIds.contains(group.id())) {
                    eligible.add(new GroupSwitchMenu.GroupEntry(group.id(), group.name(), canLink));
                }
            }
            // Copies are returned so the menu data is not changed by later edits to the links.
            return new GroupSwitchMenu.OpeningData(f_58858_, !speakers.isEmpty(),
                    Set.copyOf(linkedGroupIds), List.copyOf(eligible));
        }
        return new GroupSwitchMenu.OpeningData(f_58858_, false, Set.of(), List.of());
    }

    /**
     * Replaces all links at once: any unknown or ineligible id rejects the whole request and
     * leaves the old links and anchor untouched. An empty set passes the checks and clears every
     * link.
     */
    public boolean link(Set<UUID> groupIds) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)
                || !m_58900_().m_60713_(StageBox.GROUP_SWITCH.get())
                || groupIds == null || groupIds.size() > 256) {
            return false;
        }
        List<StageBoxSpeakerBlockEntity> speakers = connectedSpeakers();
        if (speakers.isEmpty()) return false;
        StageBoxDeviceData data = StageBoxDeviceData.get(serverLevel);
        Map<StageBoxDeviceId, BlockEntity> connected =
                StageBoxDeviceControl.connected(speakers.get(0));
        for (UUID id : groupIds) {
            StageBoxDeviceData.Group group = data.group(id);
            if (group == null || !isEligible(group, connected)) return false;
        }
        linkedGroupIds.clear();
        linkedGroupIds.addAll(groupIds);
        // Records the speaker eligibility was checked from, so toggle evaluates the groups from
        // that same speaker.
        anchorSpeaker = speakers.get(0).m_58899_().m_7949_();
        m_6596_();
        return true;
    }

    /**
     * Each failure case sends the player its own message key and leaves the block state as it is.
     */
    public void toggle(ServerPlayer player) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)
                || !m_58900_().m_60713_(StageBox.GROUP_SWITCH.get())) {
            return;
        }
        List<StageBoxSpeakerBlockEntity> speakers = connectedSpeakers();
        if (speakers.isEmpty()) {
            player.m_5661_(Component.m_237115_("gui.stagebox.group_switch.disconnected"), true);
            return;
        }
        if (linkedGroupIds.isEmpty()) {
            player.m_5661_(Component.m_237115_("gui.stagebox.group_switch.setup_hint"), true);
            return;
        }
        // If rewiring removed the anchor speaker, the switch reports invalid instead of falling
        // back to another speaker.
        StageBoxSpeakerBlockEntity anchor = speakers.stream()
                .filter(speaker -> speaker.m_58899_().equals(anchorSpeaker))
                .findFirst()
                .orElse(null);
        if (anchor == null) {
            player.m_5661_(Component.m_237115_("gui.stagebox.group_switch.invalid"), true);
            return;
        }
        Map<StageBoxDeviceId, BlockEntity> connected = StageBoxDeviceControl.connected(anchor);
        StageBoxDeviceData data = StageBoxDeviceData.get(serverLevel);
        // Members of all eligible groups are merged, so a device in two groups is targeted once. A
        // group with no members counts as valid but adds no targets.
        Set<StageBoxDeviceId> targets = new LinkedHashSet<>();
        boolean hasValidGroup = false;
        for (UUID id : linkedGroupIds) {
            StageBoxDeviceData.Group group = data.group(id);
            if (group != null && isEligible(group, connected)) {
                hasValidGroup = true;
                targets.addAll(group.members());
            }
        }
        if (!hasValidGroup) {
            player.m_5661_(Component.m_237115_("gui.stagebox.group_switch.invalid"), true);
            return;
        }
        // The new state is the inverse of the block's ON property, so presses alternate whatever
        // the devices' current states are.
        boolean nextOn = !m_58900_().m_61143_(GroupSwitchBlock.ON);
        if (StageBoxDeviceControl.applyGroupPower(anchor, targets, connected, nextOn)) {
            // Open menus are refreshed only when applyGroupPower reports a change, but the block's
            // ON state flips either way.
            StageBoxDevicePackets.broadcastOpenMenus(serverLevel);
        }
        serverLevel.m_7731_(f_58858_, m_58900_().m_61124_(GroupSwitchBlock.ON, nextOn), 3);
    }

    private List<StageBoxSpeakerBlockEntity> connectedSpeakers() {
        return StageBoxSpeakerWireNetwork.findConnectedSpeakersFromGroupSwitch(f_58857_, f_58858_);
    }

    /**
     * A group with no members is always eligible; otherwise at least one member must be connected.
     * Example: members {A, B} and connected {B, C} gives true.
     */
    private static boolean isEligible(StageBoxDeviceData.Group group, Map<StageBoxDeviceId, BlockEntity> connected) {
        return group.members().isEmpty() || group.members().stream().anyMatch(connected::containsKey);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag ids = new ListTag();
        for (UUID id : linkedGroupIds) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            ids.add(entry);
        }
        tag.m_128365_("LinkedGroups", ids);
        if (anchorSpeaker != null) tag.m_128356_("AnchorSpeaker", anchorSpeaker.m_121878_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        linkedGroupIds.clear();
        // In NBT, type 9 is a list and type 10 a compound, so LinkedGroups is read as a list of
        // compounds that each hold an Id.
        if (tag.m_128425_("LinkedGroups", 9)) {
            ListTag ids = tag.m_128437_("LinkedGroups", 10);
            // Stops at 256 ids; entries without an Id are skipped.
            for (int i = 0; i < ids.size() && linkedGroupIds.size() < 256; i++) {
                CompoundTag entry = ids.m_128728_(i);
                if (entry.m_128403_("Id")) linkedGroupIds.add(entry.m_128342_("Id"));
            }
        } else if (tag.m_128403_("LinkedGroup")) {
            // Older data stored a single linked group.
            linkedGroupIds.add(tag.m_128342_("LinkedGroup"));
        }
        // A missing AnchorSpeaker clears the anchor, so toggle reports invalid until links are set
        // again.
        anchorSpeaker = tag.m_128441_("AnchorSpeaker") ? BlockPos.m_122022_(tag.m_128454_("AnchorSpeaker")) : null;
    }
}
