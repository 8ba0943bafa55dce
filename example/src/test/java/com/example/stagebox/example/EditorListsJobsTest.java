/*
 * Checks that the speaker screen's spotlight, smoke and spark editors show device state taken from
 * the lists the server sends, not from what the client already had. The test wires the three
 * devices behind a speaker and turns each on with a control packet. It then closes the screen with
 * escape and opens it again. Finally it opens each editor from the devices tab and looks for that
 * editor's power-on label. click matches the text of a key under gui.stagebox. and ticks twice, so
 * a list requested by the click can arrive before the next lookup.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.network.SpeakerSmokeMachineControlPacket;
import com.example.stagebox.network.SpeakerSparkFountainControlPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightControlPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The speaker screen's tracking-spotlight, smoke-machine and spark-fountain editors show the
 * devices from the lists the server sends when the player picks one on the devices tab.
 */
class EditorListsJobsTest {
    /**
     * Each position is the floor cell (x, z) used at placement, raised to y 64, where placeOnFloor
     * puts the block.
     */
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 0);
    private static final BlockPos SPOTLIGHT = new BlockPos(3, 64, 0);
    private static final BlockPos SMOKE = new BlockPos(5, 64, 0);
    private static final BlockPos SPARK = new BlockPos(7, 64, 0);
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void eachEditorShowsTheDeviceTheServerLists() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        Game.placeOnFloor(this.game, StageBox.TRACKING_SPOTLIGHT_ITEM.get(), 3, 0);
        Game.placeOnFloor(this.game, StageBox.SMOKE_MACHINE_ITEM.get(), 5, 0);
        Game.placeOnFloor(this.game, StageBox.SPARK_FOUNTAIN_ITEM.get(), 7, 0);
        // A red wire along z -1 from x -1 to 7 runs behind the speaker and all three devices.
        for (int x = -1; x <= 7; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        this.game.useOn(SPEAKER, Direction.SOUTH);
        // Each packet sends default settings with the device switched on.
        StageBoxNetwork.sendToServer(new SpeakerTrackingSpotlightControlPacket(SPEAKER, SPOTLIGHT, TrackingSpotlightSettings.defaults().withActive(true)));
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineControlPacket(SPEAKER, SMOKE, SmokeMachineSettings.defaults().withActive(true)));
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainControlPacket(SPEAKER, SPARK, SparkFountainSettings.defaults().withActive(true)));
        // One tick so the server applies all three packets before the screen closes.
        this.game.tick(1);
        // Reopened, the screen knows the devices (on) only from the lists it asks the server for.
        Minecraft.m_91087_().f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        this.game.useOn(SPEAKER, Direction.SOUTH);
        Screen screen = Minecraft.m_91087_().f_91080_;
        click(screen, "tab_devices");
        // Each pair is the key of a device-type button, then the key of the power-on label its
        // editor shows once the device is on.
        for (List<String> editor : List.of(List.of("manager.type_spotlight", "tracking_spotlight_power_on"),
                List.of("manager.type_smoke", "smoke_power_on"), List.of("manager.type_spark", "spark_power_on"))) {
            click(screen, editor.get(0));
            // Opens the device's row, which still carries the default name.
            click(screen, "manager.default_device_name");
            // The message names the editor whose label was missing.
            assertTrue(shown(screen).stream().anyMatch(text -> Game.reads(text, "gui.stagebox." + editor.get(1))), editor.get(1));
        }
    }

    /** The labels of the shown widgets. */
    private static List<String> shown(Screen screen) {
        // Keeps shown widgets, active or not, so labels of inactive controls also count.
        return screen.children().stream().filter(w -> w.f_93624_).map(w -> w.m_6035_().getString()).toList();
    }

    /** Clicks the shown widget whose label is the text of key (under gui.stagebox.); then two ticks. */
    private void click(Screen screen, String key) {
        AbstractWidget widget = screen.children().stream()
                .filter(w -> w.f_93624_ && Game.reads(w.m_6035_().getString(), "gui.stagebox." + key)).findFirst().orElseThrow();
        // Presses one pixel inside the widget's top-left corner. The press result is not checked,
        // so a missed click only shows up when the next lookup fails.
        screen.m_6375_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
        this.game.tick(2);
    }
}
