package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.LineArraySpeakerBlockEntity;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.client.screen.FixtureEditorScreen;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.network.FixtureEditorPackets;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.network.StageBoxNetwork;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 19 and 20: a floodlight powered and synced from the device hub lights its beam with helper
 * light blocks; the fixture editor (sneak-use) aims it and sets a line array's transform; both are
 * drawn from their block model files in the pose the editor shows, the lens in the lamp colour.
 */
class FixtureJobsTest {
    static final BlockPos SPEAKER = new BlockPos(0, 64, 0);
    static final BlockPos DEVICE = new BlockPos(3, 64, 0);
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void aFloodlightPoweredFromTheHubLightsItsBeamAndTheEditorTurnsIt() {
        wire(this.game, StageBox.STAGE_FLOODLIGHT_ITEM.get());
        hub(StageBoxDeviceControl.Command.POWER, 1);
        // The axis from (3.5, 64.625, 0.5), south and 15 degrees up, ends 0.25 short of its 24
        // blocks: helpers at 75%, 90% and its end, on both sides.
        for (Level level : List.of(this.game.level, this.game.clientLevel)) {
            for (BlockPos at : List.of(new BlockPos(3, 69, 17), new BlockPos(3, 70, 21), new BlockPos(3, 70, 23))) {
                assertTrue(level.m_8055_(at).m_60713_(StageBox.FLOODLIGHT_LIGHT.get()), at.toString());
            }
        }
        // The yaw slider at 0.625 is 45 degrees; letting go commits it and the beam turns south-west.
        editor(0, 0.625);
        this.game.tick(1);
        assertEquals(45.0F, ((StageFloodlightBlockEntity) this.game.level.m_7702_(DEVICE)).getSettings().yawDegrees());
        assertTrue(this.game.level.m_8055_(new BlockPos(-13, 70, 16)).m_60713_(StageBox.FLOODLIGHT_LIGHT.get()));
        assertTrue(this.game.level.m_8055_(new BlockPos(3, 70, 23)).m_60795_());
        // Drawn: base, mount (turned by the yaw about the centre), head and the lit lens.
        List<Vec3> parts = world();
        assertEquals(96, parts.size());
        assertEquals(3.875, parts.subList(0, 24).stream().mapToDouble(p -> p.f_82479_).max().orElse(0), 1e-4);
        assertEquals(3.5 + Math.sqrt(2) / 16, parts.subList(24, 48).stream().mapToDouble(p -> p.f_82479_).max().orElse(0), 1e-4);
        assertEquals(LightTexture.m_109885_(15, 15), drawn().get(72).light());
    }

    @Test
    void aLitLensIsDrawnInTheLampColourAndADarkOneInGrey() {
        wire(this.game, StageBox.STAGE_FLOODLIGHT_MEGA_ITEM.get());
        hub(StageBoxDeviceControl.Command.POWER, 1);
        assertEquals(Set.of(List.of(255, 255, 255)), colours(72));
        hub(StageBoxDeviceControl.Command.POWER, 0);
        // 0x30343A: only the lens is tinted, the head before it stays white.
        assertEquals(Set.of(List.of(48, 52, 58)), colours(72));
        assertEquals(Set.of(List.of(255, 255, 255)), colours(48));
    }

    @Test
    void aSyncedFloodlightFollowsPlaybackAndWaitsForTheChunksItsBeamReaches() {
        wire(this.game, StageBox.STAGE_FLOODLIGHT_LARGE_ITEM.get());
        hub(StageBoxDeviceControl.Command.POWER, 1);
        hub(StageBoxDeviceControl.Command.SYNC, 1);
        StageFloodlightBlockEntity lamp = (StageFloodlightBlockEntity) this.game.level.m_7702_(DEVICE);
        assertFalse(lamp.getSettings().active());
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(SPEAKER, SpeakerActionPacket.Action.PLAY, "Show", "Show/Outro.ogg", 100, 0, 0));
        this.game.tick(3);
        // On, but its lowest rays reach z 32, in a chunk not loaded: no helpers until it loads.
        assertTrue(lamp.getSettings().active());
        assertEquals(0, lights());
        this.game.level.m_6325_(0, 2);
        this.game.tick(2);
        // 13 rays of 32 blocks; the axis ends at (3.5, 72.84, 31.17).
        assertTrue(lights() > 30);
        assertTrue(this.game.level.m_8055_(new BlockPos(3, 72, 31)).m_60713_(StageBox.FLOODLIGHT_LIGHT.get()));
        this.game.breakBlock(DEVICE);
        assertEquals(0, lights());
    }

    @Test
    void theEditorSetsTheLineArrayTransformShowsTheDraftAndTheCabinetCollidesThere() {
        Game.placeOnFloor(this.game, StageBox.LINE_ARRAY_SPEAKER_ITEM.get(), 3, 0);
        LineArraySpeakerBlockEntity cabinet = (LineArraySpeakerBlockEntity) this.game.level.m_7702_(DEVICE);
        double top = top();
        // The pitch slider at 0.75 is 45 degrees: drawn at once, on the server after the next tick.
        editor(1, 0.75);
        Minecraft.m_91087_().f_91063_.render(0.0F);
        assertEquals(0.0F, cabinet.getTransform().pitch(), 0.0F);
        assertTrue(top() > top + 0.1);
        this.game.tick(1);
        assertEquals(45.0F, cabinet.getTransform().pitch());
        // Tilted about its rigging, the cabinet leaves the bottom of its cell and reaches into the one above.
        List<AABB> boxes = this.game.level.m_8055_(DEVICE).m_60742_(this.game.level, DEVICE, null).m_83299_();
        assertFalse(boxes.stream().anyMatch(new AABB(0.3, 0.1, 0.7, 0.31, 0.11, 0.71)::m_82381_));
        assertTrue(boxes.stream().anyMatch(new AABB(0.3, 1.3, 0.6, 0.31, 1.31, 0.61)::m_82381_));
    }

    @Test
    void commitsOutOfRangeFromAfarWithAStaleTokenOrForTheOtherFixtureAreIgnored() {
        wire(this.game, StageBox.STAGE_FLOODLIGHT_ITEM.get());
        StageFloodlightBlockEntity lamp = (StageFloodlightBlockEntity) this.game.level.m_7702_(DEVICE);
        commit(DEVICE, lamp.getEditorToken(), true, 85, 0);
        commit(DEVICE, lamp.getEditorToken(), false, 20, 0);
        commit(DEVICE, UUID.randomUUID(), true, 20, 0);
        this.game.moveTo(3.5, 64.0, 9.0);
        commit(DEVICE, lamp.getEditorToken(), true, 20, 0);
        assertEquals(0.0F, lamp.getSettings().yawDegrees());
        BlockPos at = new BlockPos(2, 64, 5);
        Game.placeOnFloor(this.game, StageBox.LINE_ARRAY_SPEAKER_ITEM.get(), 2, 5);
        LineArraySpeakerBlockEntity cabinet = (LineArraySpeakerBlockEntity) this.game.level.m_7702_(at);
        commit(at, cabinet.getEditorToken(), false, 20, 1.5F);
        assertEquals(0.0F, cabinet.getTransform().y(), 0.0F);
        commit(at, cabinet.getEditorToken(), false, 20, 1.0F);
        assertEquals(1.0F, cabinet.getTransform().y());
    }

    /** A speaker at SPEAKER and the device at DEVICE, both facing south, wired behind; the speaker's menu open. */
    static void wire(StageBoxExample game, ItemLike device) {
        Game.placeOnFloor(game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), SPEAKER.m_123341_(), SPEAKER.m_123343_());
        Game.placeOnFloor(game, device, DEVICE.m_123341_(), DEVICE.m_123343_());
        for (int x = -1; x <= DEVICE.m_123341_(); x++) {
            Game.placeOnFloor(game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        game.useOn(SPEAKER, Direction.SOUTH);
    }

    private void hub(StageBoxDeviceControl.Command command, int value) {
        StageBoxNetwork.sendToServer(new StageBoxDevicePackets.Request(SPEAKER, StageBoxDevicePackets.Action.DEVICE_COMMAND,
                new StageBoxDeviceId(StageBoxDeviceId.Kind.FLOODLIGHT, DEVICE), null, null, "", List.of(), command, value, 0));
        this.game.tick(2);
    }

    /** Sneak-uses the fixture at DEVICE, clicks the editor's slider in that row at the value and lets go. */
    private void editor(int row, double value) {
        this.game.setSneaking(true);
        this.game.useOn(DEVICE, Direction.SOUTH);
        this.game.setSneaking(false);
        FixtureEditorScreen screen = assertInstanceOf(FixtureEditorScreen.class, Minecraft.m_91087_().f_91080_);
        AbstractWidget slider = screen.children().get(row);
        double x = slider.m_252754_() + 4 + value * (slider.m_5711_() - 8);
        screen.m_6375_(x, slider.m_252907_() + 5, 0);
        screen.m_6348_(x, slider.m_252907_() + 5, 0);
    }

    /** A commit of yaw 10 with the pitch and offset y. */
    private void commit(BlockPos pos, UUID token, boolean floodlight, float pitch, float y) {
        StageBoxNetwork.sendToServer(new FixtureEditorPackets.Commit(pos, token, floodlight,
                new FixtureEditorPackets.Values(10, pitch, 0, 0, y, 0, 0xFFFFFF)));
        this.game.tick(1);
    }

    private long lights() {
        return this.game.level.loadedChunks().stream().flatMap(chunk -> chunk.blockStates().values().stream())
                .filter(state -> state.m_60713_(StageBox.FLOODLIGHT_LIGHT.get())).count();
    }

    /** The last frame's vertices of the fixture models, drawn looking north (so unturned), from the camera. */
    private static List<BufferBuilder.Vertex> drawn() {
        return Minecraft.m_91087_().m_91269_().m_110104_().drawn(RenderType.m_110446_(InventoryMenu.f_39692_));
    }

    /** The colours of the part drawn from the vertex at first on (24 vertices, one box). */
    private static Set<List<Integer>> colours(int first) {
        return drawn().subList(first, first + 24).stream().map(v -> List.of(v.red(), v.green(), v.blue()))
                .collect(Collectors.toSet());
    }

    private static List<Vec3> world() {
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        return drawn().stream().map(v -> camera.m_82520_(v.x(), v.y(), v.z())).toList();
    }

    private static double top() {
        return world().stream().mapToDouble(p -> p.f_82480_).max().orElse(0);
    }
}
