package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.client.screen.StageLedScreenScreen;

import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job 13: three LED screens side by side are one wall, set from its own screen and the speaker's
 * LED editor, drawn by its root, and split when the middle one is broken.
 */
class LedWallJobsTest {
    private static final BlockPos ROOT = new BlockPos(0, 64, -3);
    private static final BlockPos MIDDLE = new BlockPos(1, 64, -3);
    private static final BlockPos RIGHT = new BlockPos(2, 64, -3);
    private static final BlockPos SPEAKER = new BlockPos(4, 64, 0);
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void aWallIsSetFromItsScreenAndTheSpeakerDrawnByItsRootAndSplitByABreak() {
        wireWall();
        this.game.useOn(MIDDLE, Direction.SOUTH);
        Screen screen = assertInstanceOf(StageLedScreenScreen.class, Minecraft.m_91087_().f_91080_);
        this.game.tick(1);
        click(screen, "led_text");
        "HELLO".chars().forEach(c -> screen.m_5534_((char) c, 0));
        for (String key : List.of("led_color", "led_mode", "led_mode", "led_save")) {
            click(screen, key);
        }
        this.game.tick(1);
        for (BlockPos pos : List.of(ROOT, MIDDLE, RIGHT)) {
            StageLedScreenBlockEntity root = screen(screen(pos).getCachedGroupInfo().rootPos());
            assertEquals(List.of(ROOT, "HELLO", 0xFF4141, StageLedScreenBlockEntity.MODE_BOUNCE),
                    List.of(root.m_58899_(), root.getDisplayText(), root.getColorRgb(), root.getMode()));
        }
        assertEquals("HELLO", drawnText());

        // The speaker's LED editor, reached through the devices tab, lists the wall; synced to the
        // stopped speaker, the edited wall is off and draws nothing.
        this.game.player.m_6915_();
        this.game.useOn(SPEAKER, Direction.SOUTH);
        Screen speaker = Minecraft.m_91087_().f_91080_;
        for (String key : List.of("tab_devices", "manager.type_led_screen", "manager.default_device_name")) {
            click(speaker, key);
            this.game.tick(2);
        }
        assertEquals("HELLO", ((EditBox) widget(speaker, "led_text")).m_94155_());
        click(speaker, "led_text");
        "BYE ".chars().forEach(c -> speaker.m_5534_((char) c, 0));
        click(speaker, "led_sync_off");
        // Resizing the window before applying asks for the list again and keeps the unsent edits.
        speaker.init(Minecraft.m_91087_(), speaker.f_96543_ + 40, speaker.f_96544_);
        this.game.tick(2);
        click(speaker, "led_apply");
        this.game.tick(1);
        assertEquals(List.of("BYE HELLO", false), List.of(screen(ROOT).getDisplayText(), screen(ROOT).isScreenOn()));
        assertEquals("", drawnText());
        // Both halves of the split wall are walls of their own that keep its settings.
        this.game.breakBlock(MIDDLE);
        assertEquals(List.of(ROOT, RIGHT), List.of(screen(ROOT).getCachedGroupInfo().rootPos(), screen(RIGHT).getCachedGroupInfo().rootPos()));
        assertEquals("BYE HELLO", screen(RIGHT).getDisplayText());
    }

    @Test
    void theRootIsTheLowestThenLeftmostAndOnlyScreensFacingAlikeInThePlaneJoin() {
        // Looking west the screens face east; from their front, left is south (+z).
        this.game.look(90.0f, 0.0f);
        Game.placeOnFloor(this.game, StageBox.STAGE_LED_SCREEN_ITEM.get(), 5, -1);
        Game.placeOnFloor(this.game, StageBox.STAGE_LED_SCREEN_ITEM.get(), 5, 0);
        Game.placeOnFloor(this.game, StageBox.STAGE_LED_SCREEN_ITEM.get(), 4, 0);
        this.game.setSneaking(true);
        this.game.place(new ItemStack(StageBox.STAGE_LED_SCREEN_ITEM.get()), new BlockPos(5, 64, 0), Direction.UP);
        this.game.place(new ItemStack(StageBox.STAGE_LED_SCREEN_ITEM.get()), new BlockPos(5, 65, 0), Direction.SOUTH);
        this.game.look(180.0f, 0.0f);
        Game.placeOnFloor(this.game, StageBox.STAGE_LED_SCREEN_ITEM.get(), 5, -2);
        StageLedScreenBlockEntity.LedScreenGroupInfo wall = screen(new BlockPos(5, 65, 1)).getCachedGroupInfo();
        assertEquals(new BlockPos(5, 64, 0), wall.rootPos());
        assertEquals(Set.of(new BlockPos(5, 64, -1), new BlockPos(5, 64, 0), new BlockPos(5, 65, 0), new BlockPos(5, 65, 1)),
                Set.copyOf(wall.positions()));
    }

    /** Screens at x 0 to 2 (z -3) facing south, and a speaker at SPEAKER wired to the back of the right one. */
    private void wireWall() {
        for (int x = 0; x <= 2; x++) {
            Game.placeOnFloor(this.game, StageBox.STAGE_LED_SCREEN_ITEM.get(), x, -3);
        }
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 4, 0);
        for (int[] wire : new int[][] {{4, -1}, {4, -2}, {4, -3}, {4, -4}, {3, -4}, {2, -4}}) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), wire[0], wire[1]);
        }
    }

    private StageLedScreenBlockEntity screen(BlockPos pos) {
        return (StageLedScreenBlockEntity) this.game.level.m_7702_(pos);
    }

    /** The shown widget whose message is the text of key (under gui.stagebox.). */
    private static AbstractWidget widget(Screen screen, String key) {
        return screen.children().stream().filter(w -> w.f_93624_ && Game.reads(w.m_6035_().getString(), "gui.stagebox." + key))
                .findFirst().orElseThrow();
    }

    private static void click(Screen screen, String key) {
        AbstractWidget widget = widget(screen, key);
        screen.m_6375_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
    }

    /** The text a frame draws: the stand-in font puts each letter's code point in the u of its quad. */
    private static String drawnText() {
        Minecraft.m_91087_().f_91063_.render(0.0F);
        var vertices = Minecraft.m_91087_().m_91269_().m_110104_().drawn(Font.TEXT);
        return IntStream.range(0, vertices.size() / 4).map(i -> (int) vertices.get(i * 4).u())
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }
}
