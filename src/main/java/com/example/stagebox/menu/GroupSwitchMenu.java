/*
 * Backs the group switch screen with a slotless container menu that holds a snapshot of the
 * switch. The snapshot records its position, whether it is connected, which group ids are linked,
 * and the selectable groups with their names and an eligibility flag. The snapshot travels as
 * extra open data: OpeningData.encode writes it and the buffer constructor runs
 * OpeningData.decode, so both must keep the same field order. The menu stays valid only while the
 * group switch block remains at the stored position.
 */
package com.example.stagebox.menu;

import com.example.stagebox.StageBox;
import com.example.stagebox.device.StageBoxDeviceData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class GroupSwitchMenu extends AbstractContainerMenu {
    private final Level level;
    private final OpeningData openingData;

    public GroupSwitchMenu(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        // On the client the payload is decoded before the main constructor runs, so a malformed
        // buffer throws here and the menu is never built.
        this(containerId, inventory, OpeningData.decode(extraData));
    }

    public GroupSwitchMenu(int containerId, Inventory inventory, OpeningData openingData) {
        super(StageBox.GROUP_SWITCH_MENU.get(), containerId);
        this.level = inventory.f_35978_.m_9236_();
        this.openingData = openingData;
    }

    public GroupSwitchMenu(int containerId, Inventory inventory, BlockPos pos) {
        // Builds a placeholder snapshot at pos: not connected, with no linked groups and no group
        // entries.
        this(containerId, inventory, new OpeningData(pos, false, Set.of(), List.of()));
    }

    @Override
    public boolean m_6875_(Player player) {
        // Delegates to the standard container check against the group switch block at the
        // snapshot's position, so replacing that block closes the menu.
        return m_38889_(ContainerLevelAccess.m_39289_(level, openingData.pos()), player, StageBox.GROUP_SWITCH.get());
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        // No slots are added, so shift-click transfer has nothing to move and always returns the
        // empty stack.
        return ItemStack.f_41583_;
    }

    public BlockPos pos() {
        return openingData.pos();
    }

    public OpeningData openingData() {
        return openingData;
    }

    public record GroupEntry(UUID id, String name, boolean eligible) {}

    public record OpeningData(
        BlockPos pos,
        boolean connected,
        Set<UUID> linkedGroups,
        List<GroupEntry> groups
    ) {
        public static OpeningData decode(FriendlyByteBuf buffer) {
            BlockPos pos = buffer.m_130135_();
            boolean connected = buffer.readBoolean();
            int linkedSize = buffer.m_130242_();
            // The count is bounded before any loop runs, so a corrupt varint cannot force a huge
            // read; 0 is allowed and yields an empty set.
            if (linkedSize < 0 || linkedSize > 256) {
                throw new IllegalArgumentException("Invalid linked group count");
            }
            Set<UUID> linkedGroups = new LinkedHashSet<>();
            for (int i = 0; i < linkedSize; i++) {
                // add returns false for a repeated id, which rejects the whole payload instead of
                // quietly collapsing the duplicate.
                if (!linkedGroups.add(buffer.m_130259_())) {
                    throw new IllegalArgumentException("Duplicate linked group");
                }
            }
            int size = buffer.m_130242_();
            // The group count is bounded the same way, by StageBoxDeviceData.MAX_GROUPS, before
            // the list is sized from it.
            if (size < 0 || size > StageBoxDeviceData.MAX_GROUPS) {
                throw new IllegalArgumentException("Invalid Group Switch group count");
            }
            List<GroupEntry> groups = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Each entry is read as id, then a name capped at MAX_NAME_LENGTH, then the
                // eligible flag, which is the order encode writes.
                groups.add(new GroupEntry(buffer.m_130259_(), buffer.m_130136_(StageBoxDeviceData.MAX_NAME_LENGTH), buffer.readBoolean()));
            }
            // Returns unmodifiable copies; Set.copyOf does not keep the insertion order built up
            // in the LinkedHashSet.
            return new OpeningData(pos, connected, Set.copyOf(linkedGroups), List.copyOf(groups));
        }

        public static void encode(OpeningData data, FriendlyByteBuf buffer) {
            buffer.m_130064_(data.pos);
            buffer.writeBoolean(data.connected);
            // Each collection is preceded by its size as a varint so decode knows how many entries
            // follow; decode rejects more than 256 linked ids or more than MAX_GROUPS groups.
            buffer.m_130130_(data.linkedGroups.size());
            for (UUID linkedGroup : data.linkedGroups) {
                buffer.m_130077_(linkedGroup);
            }
            buffer.m_130130_(data.groups.size());
            for (GroupEntry group : data.groups) {
                buffer.m_130077_(group.id());
                buffer.m_130072_(group.name(), StageBoxDeviceData.MAX_NAME_LENGTH);
                buffer.writeBoolean(group.eligible());
            }
        }
    }
}
