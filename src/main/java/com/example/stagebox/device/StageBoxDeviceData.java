/*
 * Stores, per server level, custom device names and named device groups as saved data, with a
 * revision counter. Mutators validate names through cleanName and check the caps on names, groups
 * and members before touching the maps. Each accepted change calls changed(), which bumps revision
 * and calls m_77762_. load and the save method share one layout through writeDevice and
 * readDevice, and load applies the same caps and name rules again, dropping entries that fail
 * them. removeDevice strips one device id from the names and from every group.
 */
package com.example.stagebox.device;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistente Gerätenamen und Gruppen einer Welt. */
public final class StageBoxDeviceData extends SavedData {
    /**
     * A name longer than 32 characters before stripping is rejected. There are at most 256 groups,
     * 256 members per group, 4096 members across all groups and 4096 custom names.
     */
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_GROUPS = 256;
    public static final int MAX_MEMBERS = 256;
    public static final int MAX_TOTAL_MEMBERS = 4096;
    private static final int MAX_NAMES = 4096;
    private static final String FILE_ID = "stagebox_devices";

    /**
     * Members are held as an unmodifiable Set.copyOf, so a group is changed by replacing the whole
     * record.
     */
    public record Group(UUID id, String name, Set<StageBoxDeviceId> members) {}

    private final Map<StageBoxDeviceId, String> names = new LinkedHashMap<>();
    private final Map<UUID, Group> groups = new LinkedHashMap<>();
    /**
     * Starts at 0 on each load and is never written to the tag.
     */
    private int revision;

    /**
     * Fetches the instance for this level by FILE_ID, with load as reader and the constructor as
     * factory for an empty instance.
     */
    public static StageBoxDeviceData get(ServerLevel level) {
        return level.m_8895_().m_164861_(StageBoxDeviceData::load, StageBoxDeviceData::new, FILE_ID);
    }

    /** Entfernt ausschließlich das im Level ersetzte Gerät, ohne beliebige BlockEntities zu laden. */
    public static void onBlockRemoved(Level level, StageBoxDeviceId.Kind kind, BlockPos pos) {
        // Non-server levels are ignored. Unlike get, this lookup passes no factory, and the null
        // check makes the call do nothing when no data is returned.
        if (level instanceof ServerLevel serverLevel) {
            var data = serverLevel.m_8895_().m_164858_(StageBoxDeviceData::load, FILE_ID);
            if (data != null) data.removeDevice(new StageBoxDeviceId(kind, pos));
        }
    }

    /**
     * An unnamed device falls back to its kind label plus a value taken from its position.
     */
    public String name(StageBoxDeviceId id) {
        return names.getOrDefault(id, id.kind().label() + " " + id.pos().m_123344_());
    }
    /**
     * Returns an immutable copy in insertion order.
     */
    public List<Group> groups() { return List.copyOf(groups.values()); }
    public Group group(UUID id) { return groups.get(id); }
    public int revision() { return revision; }

    private void changed() { revision++; m_77762_(); }
    /**
     * A name that is empty after stripping removes the custom name, so name() falls back to the
     * default. changed() runs even when the stored name is unchanged.
     */
    public boolean renameDevice(StageBoxDeviceId id, String name) {
        String clean = cleanName(name);
        // && binds tighter than ||: the rename is refused if the name is invalid, or if the id is
        // new and 4096 names already exist. An id that already has a name can still be renamed.
        if (clean == null || !names.containsKey(id) && names.size() >= MAX_NAMES) return false;
        if (clean.isEmpty()) names.remove(id); else names.put(id, clean);
        changed();
        return true;
    }

    /**
     * Returns a new random UUID, or null if the name is invalid or empty, or any cap would be
     * exceeded. Example: with 4000 members already grouped, a 100-member group is refused, since
     * 4100 exceeds 4096.
     */
    public UUID createGroup(String name, Set<StageBoxDeviceId> members) {
        String clean = cleanName(name);
        if (clean == null || clean.isEmpty() || groups.size() >= MAX_GROUPS || members.size() > MAX_MEMBERS
                || totalMembers() + members.size() > MAX_TOTAL_MEMBERS)
            return null;
        UUID id = UUID.randomUUID();
        groups.put(id, new Group(id, clean, Set.copyOf(members)));
        changed(); return id;
    }

    /**
     * The group's old size is subtracted before the total check, so only the net change counts.
     * Example: with a total of 4096 and this group at 200, a new set of 200 is accepted.
     */
    public boolean updateGroup(UUID id, String name, Set<StageBoxDeviceId> members) {
        String clean = cleanName(name);
        var previous = groups.get(id);
        if (previous == null || clean == null || clean.isEmpty() || members.size() > MAX_MEMBERS
                || totalMembers() - previous.members().size() + members.size() > MAX_TOTAL_MEMBERS)
            return false;
        groups.put(id, new Group(id, clean, Set.copyOf(members)));
        changed(); return true;
    }

    public boolean deleteGroup(UUID id) {
        if (groups.remove(id) == null) return false;
        changed(); return true;
    }

    /**
     * Recomputed on each call by summing all group sizes.
     */
    private int totalMembers() { int count = 0; for (var group : groups.values()) count += group.members().size(); return count; }

    /**
     * Loops over a copy because groups.put replaces values while iterating. A group left empty is
     * kept, and revision only advances if something was actually removed.
     */
    public void removeDevice(StageBoxDeviceId id) {
        boolean changed = names.remove(id) != null;
        for (var group : List.copyOf(groups.values())) {
            if (!group.members().contains(id)) continue;
            var remaining = new LinkedHashSet<>(group.members());
            remaining.remove(id);
            groups.put(group.id(), new Group(group.id(), group.name(), Set.copyOf(remaining)));
            changed = true;
        }
        if (changed) changed();
    }

    /**
     * Returns null for null or over-long input or any control or section-sign character, otherwise
     * the stripped string, which may be empty. Length is checked before stripping, so 33
     * characters that include padding are rejected.
     */
    public static String cleanName(String value) {
        if (value == null || value.length() > MAX_NAME_LENGTH) return null;
        String clean = value.strip();
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if (Character.isISOControl(c) || c == '§') return null;
        }
        return clean;
    }

    /**
     * Entries are read in order until a cap is reached. Invalid device ids, invalid or empty names
     * and groups without an Id are skipped, and members beyond the per-group or total cap are
     * dropped.
     */
    private static StageBoxDeviceData load(CompoundTag tag) {
        var data = new StageBoxDeviceData();
        var nameTags = tag.m_128437_("Names", 10);
        for (int i = 0; i < nameTags.size() && data.names.size() < MAX_NAMES; i++) {
            var entry = nameTags.m_128728_(i);
            var id = readDevice(entry);
            String name = cleanName(entry.m_128461_("Name"));
            if (id != null && name != null && !name.isEmpty()) data.names.put(id, name);
        }
        var groupTags = tag.m_128437_("Groups", 10);
        int totalMembers = 0;
        for (int i = 0; i < groupTags.size() && data.groups.size() < MAX_GROUPS; i++) {
            var entry = groupTags.m_128728_(i);
            if (!entry.m_128403_("Id")) continue;
            String name = cleanName(entry.m_128461_("Name"));
            if (name == null || name.isEmpty()) continue;
            var members = new LinkedHashSet<StageBoxDeviceId>();
            var memberTags = entry.m_128437_("Members", 10);
            for (int j = 0; j < memberTags.size() && members.size() < MAX_MEMBERS
                    && totalMembers + members.size() < MAX_TOTAL_MEMBERS; j++) {
                var member = readDevice(memberTags.m_128728_(j));
                if (member != null) members.add(member);
            }
            // A duplicate Id replaces the earlier group in the map, but its members still add to
            // totalMembers.
            UUID id = entry.m_128342_("Id");
            data.groups.put(id, new Group(id, name, Set.copyOf(members)));
            totalMembers += members.size();
        }
        return data;
    }

    /**
     * Writes names and groups in the layout load reads; revision is not saved.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        var nameTags = new ListTag();
        names.forEach((id, name) -> { var entry = writeDevice(id); entry.m_128359_("Name", name); nameTags.add(entry); });
        tag.m_128365_("Names", nameTags);
        var groupTags = new ListTag();
        for (var group : groups.values()) {
            var entry = new CompoundTag();
            entry.m_128362_("Id", group.id()); entry.m_128359_("Name", group.name());
            var members = new ListTag();
            for (var member : group.members()) members.add(writeDevice(member));
            entry.m_128365_("Members", members); groupTags.add(entry);
        }
        tag.m_128365_("Groups", groupTags);
        return tag;
    }

    private static CompoundTag writeDevice(StageBoxDeviceId id) {
        var tag = new CompoundTag();
        tag.m_128359_("Kind", id.kind().name());
        // The position is stored as a single long, which readDevice reads back.
        tag.m_128356_("Pos", id.pos().m_121878_());
        return tag;
    }

    private static StageBoxDeviceId readDevice(CompoundTag tag) {
        // 4 = long tag
        if (!tag.m_128425_("Pos", 4)) return null;
        // valueOf throws IllegalArgumentException for an unknown kind name. It is mapped to null,
        // so load skips the entry.
        try { return new StageBoxDeviceId(
                StageBoxDeviceId.Kind.valueOf(tag.m_128461_("Kind")),
                BlockPos.m_122022_(tag.m_128454_("Pos"))); }
        catch (IllegalArgumentException ignored) { return null; }
    }
}
