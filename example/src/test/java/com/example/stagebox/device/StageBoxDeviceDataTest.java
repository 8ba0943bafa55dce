/*
 * Tests StageBoxDeviceData through its calls and through the tags it saves and loads. Ids are
 * lasers along x at y 64, z 0, so an x value is enough to make a distinct id. Raw tags carry a
 * Kind name and a packed Pos long, the shape of the Names and Groups entries. The round-trip and
 * load tests reach the data through a MinecraftServer built from a save tag, as a restart would.
 */
package com.example.stagebox.device;

import static com.example.stagebox.device.StageBoxDeviceData.MAX_GROUPS;
import static com.example.stagebox.device.StageBoxDeviceData.MAX_MEMBERS;
import static com.example.stagebox.device.StageBoxDeviceData.MAX_TOTAL_MEMBERS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.example.stagebox.device.StageBoxDeviceId.Kind;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * Guards the world's device names and groups: name cleaning, the name and group caps, removal of
 * a broken device, and that a save loads back with the same caps and without unreadable entries.
 */
class StageBoxDeviceDataTest {
    private static StageBoxDeviceId laser(int x) {
        return new StageBoxDeviceId(Kind.LASER, new BlockPos(x, 64, 0));
    }

    /**
     * Builds count ids at x from, from + 1 and upward; the x values differ, so the set's size is
     * count.
     */
    private static Set<StageBoxDeviceId> lasers(int from, int count) {
        var set = new LinkedHashSet<StageBoxDeviceId>();
        for (int x = from; x < from + count; x++) set.add(laser(x));
        return set;
    }

    /**
     * An entry as the save holds it, with the kind as its enum name and Pos as the long from
     * m_121878_.
     */
    private static CompoundTag device(String kind, long pos) {
        var tag = new CompoundTag();
        tag.m_128359_("Kind", kind);
        tag.m_128356_("Pos", pos);
        return tag;
    }

    @Test
    void renameCleansNamesAndCapsNewIds() {
        var data = new StageBoxDeviceData();
        var id = laser(1);
        // An unnamed id reads as its kind's label followed by its coordinates.
        assertEquals("Laser 1, 64, 0", data.name(id));
        assertTrue(data.renameDevice(id, "  Front  "));
        assertTrue(data.renameDevice(id, "Front"));
        assertEquals("Front", data.name(id));
        assertEquals(2, data.revision(), "an unchanged name still counts as a change");
        assertTrue(data.m_77764_(), "a change marks the data for saving");
        // The 32-character limit counts the whitespace that strip() removes afterwards.
        assertFalse(data.renameDevice(id, " " + "x".repeat(31) + " "));
        // Here 1 + 30 + 1 is 32 characters and passes, where the 1 + 31 + 1 above is 33 and fails.
        assertTrue(data.renameDevice(id, " " + "x".repeat(30) + " "));
        assertFalse(data.renameDevice(id, "a\tb"));
        assertFalse(data.renameDevice(id, "§cRed"));
        assertFalse(data.renameDevice(id, null));
        // Still 3: only the 32-character rename raised it, while the tab, the section sign and
        // null were refused.
        assertEquals(3, data.revision(), "a refused name changes nothing");
        assertTrue(data.renameDevice(id, "   "));
        assertEquals("Laser 1, 64, 0", data.name(id), "a blank name restores the default");

        // Gives names to 4096 distinct ids; past that, a new id is refused, while an id that
        // already has a name can still be renamed.
        for (int x = 0; x < 4096; x++) data.renameDevice(laser(x), "n");
        assertFalse(data.renameDevice(laser(5000), "new id"));
        assertTrue(data.renameDevice(laser(7), "old id"));
    }

    @Test
    void groupsRespectNameMemberAndCountCaps() {
        var data = new StageBoxDeviceData();
        // A name of spaces alone is refused even with a single member.
        assertNull(data.createGroup("  ", lasers(0, 1)));
        assertNull(data.createGroup("Big", lasers(0, MAX_MEMBERS + 1)));
        UUID small = data.createGroup("Small", lasers(0, 1));
        assertFalse(data.updateGroup(small, "Small", lasers(0, MAX_MEMBERS + 1)));
        assertFalse(data.updateGroup(small, "", lasers(0, 1)));
        // Adds 15 full groups at x 1000, 2000 and upward, so their members never overlap.
        for (int i = 1; i < MAX_TOTAL_MEMBERS / MAX_MEMBERS; i++) {
            data.createGroup("Full", lasers(i * 1000, MAX_MEMBERS));
        }
        // 1 + 15 * 256 members so far: a full group would pass its own cap but not the total.
        assertNull(data.createGroup("Over", lasers(0, MAX_MEMBERS)));
        // 3841 + 255 = 4096 fits exactly, so the total cap counts members across every group.
        assertNotNull(data.createGroup("Last", lasers(0, MAX_MEMBERS - 1)));
        assertTrue(data.updateGroup(small, "Same size", Set.of(laser(-1))), "same size passes at the cap");
        // Two members would make 4097.
        assertFalse(data.updateGroup(small, "Grown", lasers(-2, 2)));
        assertEquals(new StageBoxDeviceData.Group(small, "Same size", Set.of(laser(-1))), data.group(small));

        assertTrue(data.deleteGroup(small));
        assertFalse(data.deleteGroup(small));
        assertFalse(data.updateGroup(small, "Gone", Set.of()));
        while (data.groups().size() < MAX_GROUPS) assertNotNull(data.createGroup("Empty", Set.of()));
        assertNull(data.createGroup("One too many", Set.of()));
    }

    @Test
    void removedDeviceLosesNameAndMembershipsButEmptyGroupsStay() {
        ServerLevel level = new MinecraftServer(new CompoundTag()).m_129783_();
        StageBoxDeviceData.onBlockRemoved(level, Kind.LASER, BlockPos.f_121853_);
        assertNull(level.m_8895_().m_164858_(tag -> null, "stagebox_devices"), "removal creates no data");
        var data = StageBoxDeviceData.get(level);
        data.createGroup("Other", Set.of(laser(5)));
        UUID solo = data.createGroup("Solo", Set.of(laser(1)));
        UUID pair = data.createGroup("Pair", lasers(1, 2));
        data.renameDevice(laser(1), "Gone soon");
        // Taken after setup so each later removal shows up as its own revision step.
        int revision = data.revision();

        // First the same position with another kind, then the same kind at another position:
        // neither matches an id that has a name or a group.
        StageBoxDeviceData.onBlockRemoved(level, Kind.DISCO, laser(1).pos());
        StageBoxDeviceData.onBlockRemoved(level, Kind.LASER, new BlockPos(99, 64, 0));
        assertEquals(revision, data.revision(), "another kind or position is not this device");
        // One removal drops the name and both memberships, yet moves the revision by a single
        // step.
        StageBoxDeviceData.onBlockRemoved(level, Kind.LASER, laser(1).pos());
        assertEquals(revision + 1, data.revision());
        assertEquals("Laser 1, 64, 0", data.name(laser(1)));
        // Solo loses its only member, but the group itself remains.
        assertEquals(Set.of(), data.group(solo).members());
        assertEquals(Set.of(laser(2)), data.group(pair).members());
    }

    @Test
    void savedDataLoadsBackAfterServerRestart() {
        var server = new MinecraftServer(new CompoundTag());
        var data = StageBoxDeviceData.get(server.m_129783_());
        data.renameDevice(new StageBoxDeviceId(Kind.SPARK, new BlockPos(-5, -60, 7)), "Sparky");
        data.createGroup("Front", Set.of(laser(1), new StageBoxDeviceId(Kind.SMOKE, new BlockPos(2, 3, -4))));
        data.createGroup("Empty", Set.of());

        // close returns the server's save; a second server built from it loads the data again.
        var loaded = StageBoxDeviceData.get(new MinecraftServer(server.m_7570_()).m_129783_());
        assertEquals("Sparky", loaded.name(new StageBoxDeviceId(Kind.SPARK, new BlockPos(-5, -60, 7))));
        // Group equality covers ids, names and members, and the empty group is kept as well.
        assertEquals(data.groups(), loaded.groups());
        assertEquals(0, loaded.revision(), "the revision is not saved");
    }

    @Test
    void loadSkipsUnreadableEntriesAndAppliesCaps() {
        var tag = new CompoundTag();
        var names = new ListTag();
        long pos = laser(1).pos().m_121878_();
        // Three names for laser 1 that a rename would refuse: a colour code, 33 characters, and a
        // blank.
        for (String name : List.of("§cRed", "x".repeat(33), "  ")) {
            var entry = device("LASER", pos);
            entry.m_128359_("Name", name);
            names.add(entry);
        }
        // An unknown kind makes the entry unreadable, so laser 2 keeps its default name.
        var unknownKind = device("ROBOT", laser(2).pos().m_121878_());
        unknownKind.m_128359_("Name", "Robot");
        names.add(unknownKind);
        var good = device("LASER", laser(3).pos().m_121878_());
        // Loading strips the name as renaming does, giving Kept.
        good.m_128359_("Name", " Kept ");
        names.add(good);
        tag.m_128365_("Names", names);

        var groups = new ListTag();
        var noId = new CompoundTag();
        noId.m_128359_("Name", "No id");
        var blankName = new CompoundTag();
        blankName.m_128362_("Id", new UUID(1, 0));
        blankName.m_128359_("Name", " ");
        groups.addAll(List.of(noId, blankName));
        // Seventeen groups, each with a member lacking Pos followed by 300 lasers from x 0.
        for (int i = 0; i < 17; i++) {
            var group = new CompoundTag();
            group.m_128362_("Id", new UUID(0, i));
            group.m_128359_("Name", "G" + i);
            var members = new ListTag();
            members.add(new CompoundTag()); // no Pos
            for (int x = 0; x < 300; x++) members.add(device("LASER", laser(x).pos().m_121878_()));
            group.m_128365_("Members", members);
            groups.add(group);
        }
        tag.m_128365_("Groups", groups);

        var save = new CompoundTag();
        save.m_128365_("Data", new CompoundTag());
        // The level reads its data from Data, under the same stagebox_devices key that the removal
        // test looks up.
        save.m_128469_("Data").m_128365_("stagebox_devices", tag);
        var data = StageBoxDeviceData.get(new MinecraftServer(save).m_129783_());
        // All three bad names are skipped, so laser 1 has no name.
        assertEquals("Laser 1, 64, 0", data.name(laser(1)));
        assertEquals("Laser 2, 64, 0", data.name(laser(2)));
        assertEquals("Kept", data.name(laser(3)));
        // The group without an id and the blank-named group are dropped; all 17 good ones stay,
        // even the one the total cap empties.
        assertEquals(17, data.groups().size());
        // The member without Pos is skipped and the rest are cut to the first MAX_MEMBERS, x 0
        // upward.
        assertEquals(lasers(0, MAX_MEMBERS), data.group(new UUID(0, 0)).members());
        // Sixteen groups of 256 reach the 4096 total first, leaving no room for the last.
        assertEquals(Set.of(), data.group(new UUID(0, 16)).members(), "the total cap empties the 17th group");
    }
}
