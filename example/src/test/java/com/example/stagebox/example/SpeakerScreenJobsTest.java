/*
 * Checks the speaker screen from the client side: opening it on a speaker or a DJ controller,
 * closing it when the link breaks, and what each frame draws. frame renders one frame and returns
 * its texts. shows and click match labels through Game.reads, and click presses and releases at a
 * widget's centre and then ticks once. Tests open the screen with openSpeaker or by using the
 * controller, then drive it with clicks, typed characters and keys. The folder test writes files
 * under the game's stagebox_music folder and deletes them in a finally block, so the other tests
 * see only the Show playlist.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.client.screen.StageBoxSpeakerScreen;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 4 and 5: the speaker screen opened from a DJ controller, and its music tab as played. */
class SpeakerScreenJobsTest {
    /**
     * Two rows north of the origin; placed looking north, it faces south with its part at x -1.
     */
    static final BlockPos SPEAKER = new BlockPos(0, 64, -2);
    /** Faces south; the wing at x 3 takes wire at x 2. */
    static final BlockPos DJ = new BlockPos(4, 64, -3);
    /**
     * A new game for each test, because JUnit makes one instance per test method by default.
     */
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void aDjControllerOpensTheScreenInDjModeOnItsWiredSpeakerElseDisconnected() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, -2);
        Game.placeOnFloor(this.game, StageBox.DJ_CONTROLLER_ITEM.get(), 4, -3);
        // Used before any wire exists: the menu still opens, but only on the controller.
        this.game.useOn(DJ, Direction.SOUTH);
        StageBoxSpeakerMenu menu = assertInstanceOf(StageBoxSpeakerMenu.class, this.game.player.f_36096_);
        assertTrue(menu.isDjControllerContext() && !menu.hasConnectedSpeaker());
        // With no speaker, the menu's block position is the controller's own.
        assertEquals(DJ, menu.getBlockPos());
        // The notice is wrapped over lines.
        assertTrue(String.join(" ", frame()).contains(Component.m_237115_("gui.stagebox.dj_no_speaker").getString()));
        // Red wire at z -3 runs behind the speaker from x 0 to the x 2 cell that the controller's
        // wing takes.
        wire(this.game, 0, 2, -3);
        this.game.useOn(DJ, Direction.SOUTH);
        assertInstanceOf(StageBoxSpeakerScreen.class, Minecraft.m_91087_().f_91080_);
        menu = assertInstanceOf(StageBoxSpeakerMenu.class, this.game.player.f_36096_);
        assertTrue(menu.isDjControllerContext() && menu.hasConnectedSpeaker());
        // Once wired, the block position becomes the speaker's and the controller moves to the
        // interaction position.
        assertEquals(List.of(SPEAKER, DJ), List.of(menu.getBlockPos(), menu.getInteractionPos()));
    }

    @Test
    void theDjScreenClosesWhenItsWireIsCutOrThePlayerWalksAway() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, -2);
        Game.placeOnFloor(this.game, StageBox.DJ_CONTROLLER_ITEM.get(), 4, -3);
        wire(this.game, 0, 2, -3);
        this.game.useOn(DJ, Direction.SOUTH);
        assertInstanceOf(StageBoxSpeakerScreen.class, Minecraft.m_91087_().f_91080_);
        // Removing the x 1 wire splits the run; two ticks later the client must have no screen.
        this.game.breakBlock(new BlockPos(1, 64, -3));
        this.game.tick(2);
        assertNull(Minecraft.m_91087_().f_91080_);
        this.game.useOn(DJ, Direction.SOUTH);
        assertInstanceOf(StageBoxSpeakerScreen.class, Minecraft.m_91087_().f_91080_);
        // z 8.5 puts the player 11.5 blocks south of the controller, which must close the screen
        // again.
        this.game.moveTo(4.5, 64.0, 8.5);
        this.game.tick(2);
        assertNull(Minecraft.m_91087_().f_91080_);
    }

    @Test
    void theMusicTabListsSearchesShufflesAndShowsThePlayingLength() {
        openSpeaker();
        List<String> texts = frame();
        // Show is the open playlist, and its rows list Intro before Outro.
        assertTrue(texts.contains("> Show"));
        assertTrue(texts.indexOf("  Intro") >= 0 && texts.indexOf("  Intro") < texts.indexOf("  Outro"));
        // Shuffled, the two songs come in either order: a few presses show Outro first.
        for (int i = 0; i < 40 && frame().indexOf("  Outro") > frame().indexOf("  Intro"); i++) {
            click(this.game, "gui.stagebox.sort_random");
        }
        assertTrue(frame().indexOf("  Outro") < frame().indexOf("  Intro"));
        // Selects Outro's row, then Play; the tick after lets the server start it and sync back.
        click(this.game, "  Outro");
        click(this.game, "gui.stagebox.play");
        this.game.tick(1);
        // The playing-time line must show Outro's length of two seconds.
        assertTrue(frame().contains("0:00 / 0:02"));
        click(this.game, "gui.stagebox.search");
        for (char c : "IN".toCharArray()) {
            // Each character goes to the open screen in turn, so the search box receives "IN".
            Minecraft.m_91087_().f_91080_.m_5534_(c, 0);
        }
        // Only Intro's row is left; "> Outro" stays once, as the playing song's label.
        texts = frame();
        assertTrue(texts.contains("  Intro") && Collections.frequency(texts, "> Outro") == 1);
    }

    @Test
    void theScreenShowsItsLabelsInEnglishWithTheirValuesFilledIn() {
        openSpeaker();
        List<String> texts = frame();
        // The failure message prints every drawn text, so a missing label can be seen.
        assertTrue(texts.containsAll(List.of("StageBox Speaker", "Stopped", "Playlists", "Songs", "Play", "Volume: 100%")), texts.toString());
        // No drawn text may still hold a raw key with "stagebox.", so each key used has an English
        // line.
        assertTrue(texts.stream().noneMatch(text -> text.contains("stagebox.")));
    }

    @Test
    void onlyOggFilesInSubFoldersAreListedAndANewFolderShowsOnReopening() throws Exception {
        Path music = Game.GAME_DIR.resolve("stagebox_music");
        Path acts = music.resolve("Acts");
        // Adds an upper-case .OGG in a new Acts folder, a text file beside it, and an .ogg placed
        // straight in the music folder.
        List<Path> added = List.of(acts.resolve("Cheer.OGG"), acts.resolve("notes.txt"), music.resolve("Loose.ogg"));
        // The screen opens before these files exist, so the list it reads first has no Acts.
        openSpeaker();
        try {
            Files.createDirectories(acts);
            for (Path file : added) {
                Files.copy(music.resolve("Show/Intro.ogg"), file);
            }
            // Escape closes the screen, so the next use reopens it and reads the folders again.
            Minecraft.m_91087_().f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            this.game.useOn(SPEAKER, Direction.SOUTH);
            List<String> texts = frame();
            // Acts, first by name, is the one shown.
            assertTrue(texts.containsAll(List.of("> Acts", "  Show", "  Cheer")));
            // Cheer being listed shows the extension test ignores case; the text file and the
            // loose song must not appear.
            assertTrue(texts.stream().noneMatch(text -> text.contains("notes") || text.contains("Loose")));
        } finally {
            for (Path file : added) {
                // Files go first and then the folder, since deleting a folder that still holds
                // files fails.
                Files.delete(file);
            }
            Files.delete(acts);
        }
    }

    private void openSpeaker() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, -2);
        this.game.useOn(SPEAKER, Direction.SOUTH);
    }

    /**
     * Inclusive of both ends; nothing is laid when fromX exceeds toX.
     */
    static void wire(StageBoxExample game, int fromX, int toX, int z) {
        for (int x = fromX; x <= toX; x++) {
            Game.placeOnFloor(game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, z);
        }
    }

    /** The texts a frame draws. */
    static List<String> frame() {
        return Minecraft.m_91087_().f_91063_.render(0.0F).texts;
    }

    /** Whether a frame draws the text of that key (see Game.reads). */
    static boolean shows(String key) {
        // True if any text drawn this frame matches the key as Game.reads judges it.
        return frame().stream().anyMatch(text -> Game.reads(text, key));
    }

    /** Clicks the middle of the shown, active widget with that label or key's text; then a tick. */
    static void click(StageBoxExample game, String label) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // The first matching child wins, so of two widgets with the same text the earlier one is
        // clicked; orElseThrow fails the test when none matches.
        AbstractWidget widget = screen.children().stream()
                .filter(w -> w.f_93624_ && w.f_93623_ && Game.reads(w.m_6035_().getString(), label)).findFirst().orElseThrow();
        // The middle point: for example, a widget at x 10 with width 50 is clicked at 35.0.
        double x = widget.m_252754_() + widget.m_5711_() / 2.0;
        double y = widget.m_252907_() + widget.m_93694_() / 2.0;
        // The press must be reported as handled; the release follows at the same point.
        assertTrue(screen.m_6375_(x, y, 0));
        screen.m_6348_(x, y, 0);
        game.tick(1);
    }
}
