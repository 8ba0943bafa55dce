/*
 * Saves a world and reopens it from the CompoundTag that close returns, then checks that a
 * speaker's selected song, a smoke machine's custom name and a device group all come back. Speaker
 * state is set the same way a player sets it: the item is placed, the block is used, and a packet
 * is sent to the server, which takes effect on the next tick. Names and groups are set directly on
 * the level's StageBoxDeviceData. The second test checks that closing a game empties the static
 * list of loaded speakers for that level.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.StageBoxNetwork;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Jobs 27 and 28: state is saved and loaded with the world; unloading a level clears its caches. */
class StateJobsTest {
    /**
     * placeOnFloor takes only x and z; the y of 64 here is where the tests then find the placed
     * blocks.
     */
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 0);
    private static final BlockPos MACHINE = new BlockPos(3, 64, 0);

    @Test
    void blockEntityStateNamesAndGroupsSurviveSaveAndLoad() {
        StageBoxExample game = Game.open();
        Game.placeOnFloor(game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        Game.placeOnFloor(game, StageBox.SMOKE_MACHINE_ITEM.get(), 3, 0);
        game.useOn(SPEAKER, Direction.SOUTH);
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(SPEAKER, SpeakerActionPacket.Action.SELECT, "Show", "Show/Outro.ogg", 100, 0, 0));
        // One tick lets the server handle the queued SELECT packet before the world is saved.
        game.tick(1);
        StageBoxDeviceId machine = new StageBoxDeviceId(StageBoxDeviceId.Kind.SMOKE, MACHINE);
        StageBoxDeviceData data = StageBoxDeviceData.get(game.level);
        data.renameDevice(machine, "Fog left");
        // The returned group id is kept so that the same group can be looked up in the reloaded
        // data.
        UUID group = data.createGroup("Effects", Set.of(machine));
        // close hands back the saved world as a tag, and openWorld rebuilds a game from it.
        CompoundTag save = game.close();

        StageBoxExample reopened = StageBoxExample.openWorld(save);
        // The cast relies on the block entity at SPEAKER still being a speaker after the reload.
        StageBoxSpeakerBlockEntity speaker = (StageBoxSpeakerBlockEntity) reopened.level.m_7702_(SPEAKER);
        assertEquals("Show/Outro.ogg", speaker.getSelectedSongPath());
        StageBoxDeviceData loaded = StageBoxDeviceData.get(reopened.level);
        assertEquals("Fog left", loaded.name(machine));
        assertEquals(Set.of(machine), loaded.group(group).members());
        reopened.close();
    }

    @Test
    void unloadingALevelForgetsItsSpeakers() {
        StageBoxExample game = Game.open();
        Game.placeOnFloor(game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        game.tick(1);
        ServerLevel level = game.level;
        // The tick registers the placed speaker, so exactly one is listed for this level.
        assertEquals(1, StageBoxSpeakerBlockEntity.getLoadedSpeakers(level).size());
        game.close();
        // The level reference is kept past close so that the static lookup can still be asked
        // about the closed level.
        assertTrue(StageBoxSpeakerBlockEntity.getLoadedSpeakers(level).isEmpty());
    }
}
