/*
 * Checks that pixel lights joined through faces form one group, that settings sent from a wired
 * speaker reach every member on the client, and that each mode colours the members as its rules
 * say. Each test places blocks on the floor through Game. It then changes settings either by
 * packets through the speaker or directly on the group root, and ticks so the server state reaches
 * the client level. drawn renders a frame and returns the block-atlas vertices, and colours maps
 * each quad back to the pixel it belongs to, so the assertions check what is drawn.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.network.SpeakerPixelLightControlPacket;
import com.example.stagebox.network.SpeakerPixelLightListRequestPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.pixel.PixelLightSettings;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 14: a row of pixel lights wired behind a speaker is one group, set from the speaker, sent to clients, drawn. */
class PixelLightJobsTest {
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 0);
    private static final BlockPos ROOT = new BlockPos(0, 64, -2);
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void aRowOfPixelsIsOneGroupSetFromTheSpeakerSentToTheClientAndDrawn() {
        wirePixels();
        var group = PixelLightNetworkManager.findComponent(this.game.level, new BlockPos(3, 64, -2));
        assertEquals(List.of(ROOT, 4), List.of(group.rootPos(), group.size()));
        // Before any settings are sent, the row draws no quads at all.
        assertEquals(0, drawn().size());
        // The speaker is used, then asked for its pixel list, before the control packet is sent;
        // two ticks let the change reach the client level.
        this.game.useOn(SPEAKER, Direction.SOUTH);
        StageBoxNetwork.sendToServer(new SpeakerPixelLightListRequestPacket(SPEAKER));
        this.game.tick(1);
        PixelLightSettings settings = settings(PixelLightMode.SOLID, false);
        StageBoxNetwork.sendToServer(new SpeakerPixelLightControlPacket(SPEAKER, ROOT, settings));
        this.game.tick(2);
        // Every member's client block entity gets the group's state; only the row's outer faces are drawn.
        assertEquals(settings, ((PixelLightBlockEntity) this.game.clientLevel.m_7702_(new BlockPos(2, 64, -2))).getSettings());
        // Four pixels with four long-side faces each plus the row's two end faces make 18 quads of
        // 4 vertices, 72 in all.
        assertEquals(4 * (4 * 4 + 2), drawn().size());
        assertEquals(List.of(RED, RED, RED, RED), colours());
    }

    @Test
    void pixelsJoinThroughFacesTheLowestIsRootAndABreakSplitsKeepingTheSettings() {
        for (int x = 5; x <= 7; x++) {
            Game.placeOnFloor(this.game, StageBox.PIXEL_LIGHT_ITEM.get(), x, 0);
        }
        // (8, 64, 1) meets (7, 64, 0) only at an edge, so it stays out of the group.
        Game.placeOnFloor(this.game, StageBox.PIXEL_LIGHT_ITEM.get(), 8, 1);
        // Using the top of (5, 64, 0) puts a pixel at (5, 65, 0), and using that pixel's west face
        // puts one at (4, 65, 0).
        this.game.place(new ItemStack(StageBox.PIXEL_LIGHT_ITEM.get()), new BlockPos(5, 64, 0), Direction.UP);
        this.game.place(new ItemStack(StageBox.PIXEL_LIGHT_ITEM.get()), new BlockPos(5, 65, 0), Direction.WEST);
        var group = PixelLightNetworkManager.findComponent(this.game.level, new BlockPos(4, 65, 0));
        // Of the members at the lowest y, 64, the root is the one at x 5.
        assertEquals(new BlockPos(5, 64, 0), group.rootPos());
        assertEquals(Set.of(new BlockPos(5, 64, 0), new BlockPos(6, 64, 0), new BlockPos(7, 64, 0), new BlockPos(5, 65, 0),
                new BlockPos(4, 65, 0)), Set.copyOf(group.positions()));
        PixelLightSettings settings = settings(PixelLightMode.WAVE, true);
        PixelLightBlockEntity.applySettingsForGroup((PixelLightBlockEntity) this.game.level.m_7702_(group.rootPos()), settings, null);
        // Breaking (6, 64, 0) leaves (4, 65, 0), (5, 65, 0) and (5, 64, 0) on one side and (7, 64,
        // 0) alone on the other.
        this.game.breakBlock(new BlockPos(6, 64, 0));
        var left = PixelLightNetworkManager.findComponent(this.game.level, new BlockPos(4, 65, 0));
        var right = PixelLightNetworkManager.findComponent(this.game.level, new BlockPos(7, 64, 0));
        assertEquals(List.of(3, 1, settings, settings), List.of(left.size(), right.size(), left.settings(this.game.level),
                right.settings(this.game.level)));
    }

    @Test
    void theModesColourTheMembersAsTheirRulesSay() {
        wirePixels();
        Map<PixelLightMode, List<Integer>> seen = new EnumMap<>(PixelLightMode.class);
        for (PixelLightMode mode : PixelLightMode.values()) {
            apply(settings(mode, false));
            seen.put(mode, colours());
        }
        assertEquals(List.of(RED, RED, RED, RED), seen.get(PixelLightMode.SOLID));
        // Either phase of the alternation passes.
        assertTrue(Set.of(List.of(RED, BLUE, RED, BLUE), List.of(BLUE, RED, BLUE, RED)).contains(seen.get(PixelLightMode.ALTERNATE)));
        assertEquals(4, Set.copyOf(seen.get(PixelLightMode.RAINBOW)).size());
        for (PixelLightMode uniform : List.of(PixelLightMode.PULSE, PixelLightMode.COLOR_CYCLE, PixelLightMode.STROBE)) {
            assertEquals(1, Set.copyOf(seen.get(uniform)).size(), uniform.name());
        }
        assertTrue(Set.copyOf(seen.get(PixelLightMode.CHASE)).size() > 1);
        List<Integer> rainbow = seen.get(PixelLightMode.RAINBOW);
        apply(settings(PixelLightMode.RAINBOW, true));
        // Reversed, the rainbow runs the other way along the row, so the colours of x 0 to 3 come
        // in the opposite order.
        assertEquals(List.of(rainbow.get(3), rainbow.get(2), rainbow.get(1), rainbow.get(0)), colours());
    }

    /** A speaker at SPEAKER with red wire behind it, and pixels at x 0 to 3 behind the wire. */
    private void wirePixels() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        for (int x = -1; x <= 0; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        for (int x = 0; x < 4; x++) {
            Game.placeOnFloor(this.game, StageBox.PIXEL_LIGHT_ITEM.get(), x, -2);
        }
    }

    /** Active settings in red and blue, at full brightness, with a tail of one. */
    private static PixelLightSettings settings(PixelLightMode mode, boolean reverse) {
        // The mode is sent as its ordinal, so the order of PixelLightMode's constants decides
        // which mode a settings value means.
        return new PixelLightSettings(true, false, mode.ordinal(), RED, BLUE, 50, 100, reverse, 1);
    }

    private void apply(PixelLightSettings settings) {
        // Settings go straight to the server root with no player; one tick carries them to the
        // client before a frame is drawn.
        PixelLightBlockEntity.applySettingsForGroup((PixelLightBlockEntity) this.game.level.m_7702_(ROOT), settings, null);
        this.game.tick(1);
    }

    /** The colours a frame draws on the pixels at x 0 to 3. */
    private static List<Integer> colours() {
        Map<BlockPos, Integer> byPixel = new HashMap<>();
        List<BufferBuilder.Vertex> vertices = drawn();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        for (int i = 0; i < vertices.size(); i += 4) {
            // Half a block in from the middle of a face (corners a and c) is its pixel.
            BufferBuilder.Vertex a = vertices.get(i);
            BufferBuilder.Vertex c = vertices.get(i + 2);
            // The corner average is the middle of the face; stepping back half the normal lands
            // inside the block, e.g. a top face at y 65 over (0, 64, -2) gives (0.5, 64.5, -1.5),
            // which floors to that pixel; the colour is packed as 0xRRGGBB.
            byPixel.put(BlockPos.m_274446_(camera.m_82520_((a.x() + c.x() - a.normalX()) / 2, (a.y() + c.y() - a.normalY()) / 2,
                    (a.z() + c.z() - a.normalZ()) / 2)), a.red() << 16 | a.green() << 8 | a.blue());
        }
        // A pixel with no drawn face yields null in its slot, so the list comparison fails.
        return IntStream.range(0, 4).mapToObj(x -> byPixel.get(new BlockPos(x, 64, -2))).toList();
    }

    private static List<BufferBuilder.Vertex> drawn() {
        // A frame is rendered first so the buffer holds the vertices of the current state rather
        // than of an earlier frame.
        Minecraft.m_91087_().f_91063_.render(0.0F);
        return Minecraft.m_91087_().m_91269_().m_110104_().drawn(RenderType.m_110446_(InventoryMenu.f_39692_));
    }
}
