/*
 * Drives the speaker screen's device hub both by clicks and by raw requests, then checks the
 * world's device data and the devices' block entities. build() places a speaker, a smoke machine,
 * a laser and a disco ball on a wire, plus one laser off the wire, and then opens the screen.
 * click, type and shown act on the widgets of the open screen. send posts a Request stamped with
 * the current revision of the device data, then ticks once so the server applies it. Refused
 * requests are checked by asserting that nothing changed.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.device.StageBoxDeviceControl.Command;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.device.StageBoxDeviceId.Kind;
import com.example.stagebox.network.StageBoxDevicePackets.Action;
import com.example.stagebox.network.StageBoxDevicePackets.Request;
import com.example.stagebox.network.StageBoxNetwork;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Jobs 23 to 26: the speaker screen's device hub, driven by the player over a speaker with a smoke
 * machine (x 1), a laser (x 2) and a disco ball (x 3) wired behind it, and a laser (x 9) not wired.
 */
class DeviceHubJobsTest {
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 0);
    /**
     * Each id is a kind plus a cell at (x, 64, 0), the same cells build() places the devices in.
     * So light() and smoke() read the block entity behind each id.
     */
    private static final StageBoxDeviceId SMOKE = id(Kind.SMOKE, 1), LASER = id(Kind.LASER, 2), DISCO = id(Kind.DISCO, 3),
            AWAY = id(Kind.LASER, 9);
    private static final String M = "gui.stagebox.manager.";
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void theDevicesTabListsLiveStateAndRenamesAndCommandsADevice() {
        build();
        click("gui.stagebox.tab_devices");
        // shown returns the first matching widget, so this selects the first row still showing a
        // default name. The asserts that follow show that row is the laser.
        click(M + "default_device_name");
        click(M + "power_state");
        assertTrue(light(LASER).isActive());
        // The list came back with the laser on, so the same button now turns it off.
        click(M + "power_state");
        assertFalse(light(LASER).isActive());
        click(M + "sync_state");
        // Once synced with the speaker, the laser no longer offers a power button.
        assertTrue(light(LASER).isSyncWithSpeaker() && shown(M + "power_state").isEmpty());
        click(M + "rename_device");
        click(M + "name_hint");
        type("Front");
        click(M + "save");
        assertEquals("Front", data().name(LASER));
        // Its row, selected and so inactive, reads the new name.
        assertTrue(screen().children().stream().anyMatch(w -> w.f_93624_ && w.m_6035_().getString().equals("Front")));
    }

    @Test
    void deviceRequestsNeedAWiredDeviceAGoodNameAValueInRangeAndTheSpeakersMenu() {
        build();
        // The unwired laser cannot be renamed, and a name carrying a section-sign formatting code
        // is refused. Both devices keep the default name, made of kind and position.
        send(Action.RENAME_DEVICE, AWAY, null, "Far", List.of(), Command.POWER, 0);
        send(Action.RENAME_DEVICE, LASER, null, "\u00a7cRed", List.of(), Command.POWER, 0);
        assertEquals(List.of("Laser 9, 64, 0", "Laser 2, 64, 0"), List.of(data().name(AWAY), data().name(LASER)));
        send(Action.RENAME_DEVICE, LASER, null, "Front", List.of(), Command.POWER, 0);
        // A name of only spaces brings back the default, undoing "Front".
        send(Action.RENAME_DEVICE, LASER, null, "  ", List.of(), Command.POWER, 0);
        assertEquals("Laser 2, 64, 0", data().name(LASER));
        int brightness = light(LASER).getBrightnessPercent();
        // Brightness 201 is out of range, so the percentage stays at the value read before.
        send(Action.DEVICE_COMMAND, LASER, null, "", List.of(), Command.BRIGHTNESS, 201);
        send(Action.DEVICE_COMMAND, LASER, null, "", List.of(), Command.COLOR, 0x1000000);
        assertEquals(List.of(brightness, 0x1000000), List.of(light(LASER).getBrightnessPercent(), light(LASER).getColorRgb()));
        // An unwired group member is listed, offline.
        data().createGroup("Far", Set.of(AWAY));
        click("gui.stagebox.tab_devices");
        assertTrue(shown(M + "device_offline").isPresent());
        click("gui.stagebox.close");
        // The screen is closed, so this power request no longer turns the laser back on, although
        // the same request worked earlier with the menu open.
        send(Action.DEVICE_COMMAND, LASER, null, "", List.of(), Command.POWER, 1);
        assertFalse(light(LASER).isActive());
    }

    @Test
    void theGroupsTabCreatesFillsSwitchesRenamesAndDeletesAGroup() {
        build();
        // Names the laser and the disco ball so their rows can be clicked by those labels.
        names();
        click("gui.stagebox.manager.groups");
        click(M + "create_group");
        click(M + "group_name_hint");
        type("Front");
        click(M + "save");
        // The group just created is the only one, so it is at index 0.
        UUID group = data().groups().get(0).id();
        click(M + "group_entry");
        // Clicking a device's row toggles its membership in the open group.
        click("Laser");
        click("Disco");
        assertEquals(Set.of(LASER, DISCO), data().group(group).members());
        click(M + "all_power_on");
        // The power switch reaches members only, so the smoke machine, which is not in the group,
        // stays off.
        assertTrue(light(LASER).isActive() && light(DISCO).isActive() && !smoke().getSettings().active());
        click(M + "sync_enable_compact");
        assertTrue(light(LASER).isSyncWithSpeaker() && light(DISCO).isSyncWithSpeaker());
        // A second click takes the disco ball back out, so the members shown later are the laser
        // alone.
        click("Disco");
        click(M + "rename_compact");
        click(M + "group_name_hint");
        // Five backspaces erase "Front", which has five characters, before the new name is typed.
        for (int i = 0; i < 5; i++) {
            screen().m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        }
        type("Back");
        click(M + "save");
        assertEquals(List.of("Back", Set.of(LASER)), List.of(data().group(group).name(), data().group(group).members()));
        click(M + "delete_compact");
        assertTrue(data().groups().isEmpty());
    }

    @Test
    void groupEditsNeedTheCurrentListAndWiredNewMembers() {
        build();
        send(Action.CREATE_GROUP, null, null, "Far", List.of(AWAY), Command.POWER, 0);
        // A group whose only member is unwired is not created.
        assertTrue(data().groups().isEmpty());
        send(Action.CREATE_GROUP, null, null, "Front", List.of(LASER), Command.POWER, 0);
        UUID group = data().groups().get(0).id();
        for (Action action : List.of(Action.UPDATE_GROUP, Action.DELETE_GROUP)) {
            // Stamped one revision behind the current list, both the update and the delete are
            // dropped, so the group keeps the name "Front".
            StageBoxNetwork.sendToServer(new Request(SPEAKER, action, null, group, null, "Old", List.of(), Command.POWER, 0,
                    data().revision() - 1));
            this.game.tick(1);
        }
        assertEquals("Front", data().group(group).name());
        send(Action.UPDATE_GROUP, null, group, "Front", List.of(LASER, AWAY), Command.POWER, 0);
        // After a request that also adds the unwired laser, the group still holds only the wired
        // laser.
        assertEquals(Set.of(LASER), data().group(group).members());
        // Unwired, the laser may stay a member while a wired machine joins.
        this.game.breakBlock(new BlockPos(2, 64, -1));
        // The laser's wire cell was broken just above, yet the request keeps the laser and still
        // admits the wired smoke machine.
        send(Action.UPDATE_GROUP, null, group, "Front", List.of(LASER, SMOKE), Command.POWER, 0);
        assertEquals(Set.of(LASER, SMOKE), data().group(group).members());
    }

    @Test
    void quickAdjustSendsOneCommandToTheChosenDevices() {
        build();
        names();
        click("gui.stagebox.tab_devices");
        click(M + "quick_adjust");
        click("Laser");
        click("Disco");
        click(M + "power_state");
        click(M + "apply");
        assertTrue(light(LASER).isActive() && light(DISCO).isActive() && !smoke().getSettings().active());
    }

    @Test
    void aSelectionCommandReachesAllOrNone() {
        build();
        // A machine without brightness, a device twice, an unwired one, none, a value out of range.
        send(Action.SELECTION_COMMAND, null, null, "", List.of(LASER, SMOKE), Command.BRIGHTNESS, 40);
        // Covers a device listed twice, a selection with one unwired device, and an empty
        // selection.
        for (List<StageBoxDeviceId> members : List.of(List.of(LASER, LASER), List.of(LASER, AWAY), List.<StageBoxDeviceId>of())) {
            send(Action.SELECTION_COMMAND, null, null, "", members, Command.POWER, 1);
        }
        send(Action.SELECTION_COMMAND, null, null, "", List.of(LASER, SMOKE), Command.SPEED, 0);
        // None of the requests above took effect: the laser is still off and its brightness is not
        // 40.
        assertFalse(light(LASER).isActive() || light(LASER).getBrightnessPercent() == 40);
        send(Action.SELECTION_COMMAND, null, null, "", List.of(LASER, SMOKE), Command.SPEED, 60);
        // Speed 60 is accepted by both kinds, so the laser and the smoke machine both take it.
        assertEquals(List.of(60, 60), List.of(light(LASER).getSpeedPercent(), smoke().getSettings().outputSpeedPercent()));
    }

    @Test
    void locateOutlinesAWiredDeviceForAFewSeconds() {
        build();
        send(Action.LOCATE, AWAY, null, "", List.of(), Command.POWER, 0);
        // The unwired laser gets no outline.
        assertFalse(outlined());
        send(Action.LOCATE, LASER, null, "", List.of(), Command.POWER, 0);
        assertTrue(outlined());
        // The outline still shows 91 ticks after the request (one tick in send plus 90) and is
        // gone by tick 106.
        this.game.tick(90);
        assertTrue(outlined());
        this.game.tick(15);
        assertFalse(outlined());
    }

    /** The speaker facing south, red wire behind it from x -1 to 3, the devices in front, an unwired laser at x 9, the screen open. */
    private void build() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        Game.placeOnFloor(this.game, StageBox.SMOKE_MACHINE_ITEM.get(), 1, 0);
        Game.placeOnFloor(this.game, StageBox.STAGE_LASER_LIGHT_ITEM.get(), 2, 0);
        Game.placeOnFloor(this.game, StageBox.DISCO_BALL_LIGHT_ITEM.get(), 3, 0);
        Game.placeOnFloor(this.game, StageBox.STAGE_LASER_LIGHT_ITEM.get(), 9, 0);
        // The wire runs along z -1 behind x -1 to 3. x 9 is off the wire, which makes AWAY
        // unwired.
        for (int x = -1; x <= 3; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        this.game.useOn(SPEAKER, Direction.SOUTH);
    }

    private void names() {
        data().renameDevice(LASER, "Laser");
        data().renameDevice(DISCO, "Disco");
    }

    /** A request as the screen sends it, with the revision of the current list. */
    private void send(Action action, StageBoxDeviceId device, UUID group, String name, List<StageBoxDeviceId> members,
                      Command command, int value) {
        // A fresh revision each call, so the request is not dropped as stale.
        StageBoxNetwork.sendToServer(new Request(SPEAKER, action, device, group, null, name, members, command, value, data().revision()));
        this.game.tick(1);
    }

    /** Clicks the middle of the shown, active widget labelled so (or with that key's text), then a tick. */
    private void click(String label) {
        AbstractWidget widget = shown(label).orElseThrow(() -> new AssertionError("no button " + label));
        double x = widget.m_252754_() + widget.m_5711_() / 2.0;
        double y = widget.m_252907_() + widget.m_93694_() / 2.0;
        Screen screen = screen();
        // The screen must accept the press, otherwise the click missed and the test fails here.
        // The second call at the same point follows the press before the tick.
        assertTrue(screen.m_6375_(x, y, 0));
        screen.m_6348_(x, y, 0);
        this.game.tick(1);
    }

    private Optional<AbstractWidget> shown(String label) {
        // Keeps only widgets that are both shown and active. Game.reads matches the label either
        // as plain text or as that key's text.
        return screen().children().stream().filter(w -> w.f_93624_ && w.f_93623_ && Game.reads(w.m_6035_().getString(), label)).findFirst();
    }

    private void type(String text) {
        // Sends each character in turn to the open screen, in the order typed.
        text.chars().forEach(c -> screen().m_5534_((char) c, 0));
    }

    /** Whether the last frame drew the locate outline (the only lines drawn). */
    private boolean outlined() {
        return !Minecraft.m_91087_().m_91269_().m_110104_().drawn(RenderType.m_110504_()).isEmpty();
    }

    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    private static StageBoxDeviceId id(Kind kind, int x) {
        return new StageBoxDeviceId(kind, new BlockPos(x, 64, 0));
    }

    private StageBoxDeviceData data() {
        // The device data belongs to the server level, so names, groups and revisions are read
        // there.
        return StageBoxDeviceData.get(this.game.level);
    }

    private StageLightBlockEntity light(StageBoxDeviceId id) {
        return (StageLightBlockEntity) this.game.level.m_7702_(id.pos());
    }

    private SmokeMachineBlockEntity smoke() {
        return (SmokeMachineBlockEntity) this.game.level.m_7702_(SMOKE.pos());
    }
}
