/*
 * Tests lights wired behind a speaker and set in two ways. A StageLightControlPacket names a light
 * type through the speaker, and the device hub's Request names a kind and a position. Each helper
 * sends one packet from the client and ticks once, then reads block state or StageLightBlockEntity
 * values from the server level. wireLights places the speaker, laser, disco ball and wire and
 * opens the speaker menu, and it has to come before send or hub. beams renders a frame and counts
 * vertices per render type by name, which is how drawn beams are checked.
 */
package com.example.stagebox.example;

import static com.example.stagebox.block.StageLightBlock.ACTIVE;
import static com.example.stagebox.block.StageLightBlock.ATTACHMENT;
import static com.example.stagebox.block.StageLightBlock.FACING;
import static com.example.stagebox.light.StageLightType.DISCO_BALL;
import static com.example.stagebox.light.StageLightType.LASER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.device.StageBoxDeviceControl.Command;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.device.StageBoxDeviceId.Kind;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLightControlPacket;
import com.example.stagebox.network.StageLightControlPacket.Action;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 12: a laser and a disco ball wired behind a speaker: placed, set from the speaker and the hub, beams drawn. */
class StageLightJobsTest {
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 0);
    /**
     * The laser is two blocks north of the speaker and the disco ball one east of it; wire at z -1
     * from x -1 to 1 lies between them.
     */
    private static final BlockPos LASER_POS = new BlockPos(0, 64, -2);
    private static final BlockPos DISCO_POS = new BlockPos(1, 64, -2);
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void lightsArePlacedSetFromTheSpeakerAndTheHubAndDrawBeamsWhileOn() {
        wireLights();
        // Placed looking north on the floor, and on the laser's east side: facing south, on the clicked face, off.
        var laser = this.game.level.m_8055_(LASER_POS);
        // Compares the laser's facing, attachment and off state with the disco ball's attachment
        // in one assertion.
        assertEquals(List.of(Direction.SOUTH, Direction.UP, false, Direction.EAST), List.of(laser.m_61143_(FACING),
                laser.m_61143_(ATTACHMENT), laser.m_61143_(ACTIVE), this.game.level.m_8055_(DISCO_POS).m_61143_(ATTACHMENT)));
        // Nothing with a "stagebox_" type name is drawn while both lights are off.
        assertEquals(0, beams("stagebox_"));
        send(LASER, Action.ACTIVE, 1);
        send(LASER, Action.SPEED, 120);
        // The laser is set from the speaker by type, and the disco ball through the hub by
        // position.
        hub(Kind.DISCO, Command.POWER, 1);
        hub(Kind.DISCO, Command.COLOR, 0xFF0000);
        // The laser is read from its block property, while the disco ball is read from its entity.
        assertTrue(this.game.level.m_8055_(LASER_POS).m_61143_(ACTIVE) && light(DISCO_POS).isActive());
        // The disco ball reads speed 50, since only power and colour were sent to it.
        assertEquals(List.of(120, 50, 0xFF0000), List.of(light(LASER_POS).getSpeedPercent(), light(DISCO_POS).getSpeedPercent(),
                light(DISCO_POS).getColorRgb()));
        // Each beam type must draw at least one vertex once its light is on.
        assertTrue(beams("laser_core") > 0 && beams("disco_core") > 0);
    }

    @Test
    void theHubKeepsToRangesAndSyncedLightsAndOtherPlayersAreLeftAlone() {
        wireLights();
        // The hub refuses a value out of range, but lets a laser take the rainbow.
        hub(Kind.LASER, Command.SPEED, 0);
        hub(Kind.LASER, Command.COLOR, StageLightBlockEntity.RAINBOW_COLOR);
        assertEquals(List.of(50, StageLightBlockEntity.RAINBOW_COLOR), List.of(light(LASER_POS).getSpeedPercent(),
                light(LASER_POS).getColorRgb()));
        // A light following the stopped speaker stays off; a player without the speaker's menu is ignored.
        send(LASER, Action.SYNC, 1);
        send(LASER, Action.ACTIVE, 1);
        this.game.player.m_6915_();
        send(DISCO_BALL, Action.ACTIVE, 1);
        // Either light being active fails the test.
        assertFalse(light(LASER_POS).isActive() || light(DISCO_POS).isActive());
    }

    @Test
    void lightsWiredLaterTakeTheSettingsTheNetworkKnowsForTheirType() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        Game.placeOnFloor(this.game, StageBox.STAGE_LASER_LIGHT_ITEM.get(), 0, -2);
        for (int x = -1; x <= 1; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        this.game.useOn(SPEAKER, Direction.SOUTH);
        // Five settings go to the only laser wired so far; the lights placed later must pick them
        // up.
        send(LASER, Action.SPEED, 225);
        send(LASER, Action.COLOR, StageLightBlockEntity.RAINBOW_COLOR);
        send(LASER, Action.EFFECT, 2);
        send(LASER, Action.BRIGHTNESS, 40);
        send(LASER, Action.ACTIVE, 1);
        // A second laser, first by position, and a disco ball are wired in later.
        Game.placeOnFloor(this.game, StageBox.STAGE_LASER_LIGHT_ITEM.get(), -1, -2);
        this.game.place(new ItemStack(StageBox.DISCO_BALL_LIGHT_ITEM.get()), LASER_POS, Direction.EAST);
        // Two ticks give the new lights time to take the settings.
        this.game.tick(2);
        // 225, rainbow, effect 2, brightness 40 and on: the values sent above, in the order
        // settings reads them.
        List<Object> set = List.of(225, StageLightBlockEntity.RAINBOW_COLOR, 2, 40, true);
        // The new laser and the first must both match.
        assertEquals(List.of(set, set), List.of(settings(new BlockPos(-1, 64, -2)), settings(LASER_POS)));
        // The disco ball keeps 50, 100 and off, so the laser settings do not pass to it.
        assertEquals(List.of(50, 100, false), List.of(light(DISCO_POS).getSpeedPercent(),
                light(DISCO_POS).getBrightnessPercent(), light(DISCO_POS).isActive()));
    }

    private List<Object> settings(BlockPos pos) {
        // Reads five values in a fixed order, so two lights can be compared as one list.
        StageLightBlockEntity light = light(pos);
        return List.of(light.getSpeedPercent(), light.getColorRgb(), light.getEffectMode(), light.getBrightnessPercent(),
                light.isActive());
    }

    /** The speaker, the laser on the floor and the disco ball on the laser's east side, wired behind; its menu open. */
    private void wireLights() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        Game.placeOnFloor(this.game, StageBox.STAGE_LASER_LIGHT_ITEM.get(), 0, -2);
        // Placed against the laser's east face, so it lands at DISCO_POS with an EAST attachment.
        this.game.place(new ItemStack(StageBox.DISCO_BALL_LIGHT_ITEM.get()), LASER_POS, Direction.EAST);
        for (int x = -1; x <= 1; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        // Opens the speaker menu from its south face; the light packets act for a player who holds
        // it.
        this.game.useOn(SPEAKER, Direction.SOUTH);
    }

    private void send(StageLightType type, Action action, int value) {
        // Names only the speaker and a light type, never a light's position.
        StageBoxNetwork.sendToServer(new StageLightControlPacket(SPEAKER, type, action, value));
        this.game.tick(1);
    }

    private void hub(Kind kind, Command command, int value) {
        // LASER maps to LASER_POS and any other kind to DISCO_POS.
        StageBoxDeviceId id = new StageBoxDeviceId(kind, kind == Kind.LASER ? LASER_POS : DISCO_POS);
        // A DEVICE_COMMAND request carries only the id, command and value; every other field is
        // null, empty or zero.
        StageBoxNetwork.sendToServer(new StageBoxDevicePackets.Request(SPEAKER, StageBoxDevicePackets.Action.DEVICE_COMMAND,
                id, null, null, "", List.of(), command, value, 0));
        this.game.tick(1);
    }

    private StageLightBlockEntity light(BlockPos pos) {
        // The cast fails if no light entity is at that position.
        return (StageLightBlockEntity) this.game.level.m_7702_(pos);
    }

    /** Vertices a frame draws in the render types whose name holds the given part. */
    private static int beams(String namePart) {
        // Renders first, so the buffer source holds this frame's draws.
        Minecraft.m_91087_().f_91063_.render(0.0F);
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        // Sums the vertex counts of every drawn type whose name contains the part; for example,
        // matching types with 48 and 24 vertices give 72.
        return buffers.drawnTypes().stream().filter(type -> type.name().contains(namePart)).mapToInt(type -> buffers.drawn(type).size()).sum();
    }
}
