/*
 * Checks the DJ controller through a speaker it is wired to. It covers placing and breaking the
 * controller's three cells, what the speaker screen lists, the controller's playback state, and
 * the vertices a frame draws for it. The speaker and controller positions, the click and shows
 * helpers, and the wiring routine come from SpeakerScreenJobsTest, so positions match that test.
 * send posts a speaker action and ticks twice before the state is read. modelVertices renders a
 * frame and keeps only the vertices of the controller's animated render type.
 */
package com.example.stagebox.example;

import static com.example.stagebox.example.SpeakerScreenJobsTest.DJ;
import static com.example.stagebox.example.SpeakerScreenJobsTest.SPEAKER;
import static com.example.stagebox.example.SpeakerScreenJobsTest.click;
import static com.example.stagebox.example.SpeakerScreenJobsTest.frame;
import static com.example.stagebox.example.SpeakerScreenJobsTest.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 18: the DJ controller, wired to a speaker, as the player places, uses and sees it. */
class DjControllerJobsTest {
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void aWiredControllerOpensDjModeShowsPlaybackIsListedAndIsDrawn() {
        wireControllerToSpeaker();
        for (Direction side : List.of(Direction.WEST, Direction.EAST)) {
            // A placed controller fills a part block on each side of its centre cell, west and
            // east.
            assertTrue(this.game.clientLevel.m_8055_(DJ.m_121945_(side)).m_60713_(StageBox.DJ_CONTROLLER_PART.get()));
        }
        this.game.useOn(DJ.m_121945_(Direction.WEST), Direction.SOUTH); // a wing passes the use on
        click(this.game, "  Intro");
        click(this.game, "gui.stagebox.play");
        // Playback shows in the controller's own block entity and in its block state on the
        // client.
        assertTrue(((DjControllerBlockEntity) this.game.clientLevel.m_7702_(DJ)).isNetworkPlaying()
                && this.game.clientLevel.m_8055_(DJ).m_61143_(DjControllerBlock.ACTIVE));
        click(this.game, "gui.stagebox.tab_devices");
        click(this.game, "gui.stagebox.dj_controllers");
        // The speaker's list of controllers shows this one as playing.
        assertTrue(shows("gui.stagebox.dj_controller_entry") && shows("gui.stagebox.dj_controller_playing"));
        // Drawn, in the red variant's palette.
        assertEquals(Set.of(List.of(210, 40, 40)),
                modelVertices().stream().map(v -> List.of(v.red(), v.green(), v.blue())).collect(Collectors.toSet()));
    }

    @Test
    void theModelMovesOnlyWhilePlayingAndTheStateFollowsPauseStopAndUnwiring() {
        wireControllerToSpeaker();
        this.game.useOn(SPEAKER, Direction.SOUTH);
        DjControllerBlockEntity controller = (DjControllerBlockEntity) this.game.clientLevel.m_7702_(DJ);
        send(SpeakerActionPacket.Action.PLAY);
        this.game.tick(10);
        List<BufferBuilder.Vertex> before = modelVertices();
        this.game.tick(1);
        // While playing, one more tick changes the drawn vertices, so the model is animating.
        assertNotEquals(before, modelVertices());
        send(SpeakerActionPacket.Action.PAUSE);
        assertEquals(StageBoxPlaybackState.PAUSED, controller.getNetworkPlaybackState());
        // On pause, the controller is neither playing nor active.
        assertFalse(controller.isNetworkPlaying() || this.game.clientLevel.m_8055_(DJ).m_61143_(DjControllerBlock.ACTIVE));
        before = modelVertices();
        this.game.tick(1);
        // Paused, a further tick leaves the vertices exactly as they were.
        assertEquals(before, modelVertices());
        send(SpeakerActionPacket.Action.STOP);
        assertEquals(StageBoxPlaybackState.STOPPED, controller.getNetworkPlaybackState());
        this.game.tick(2);
        // Breaking (1, 64, -3) leaves the controller unconnected, as the assert after the next
        // tick shows.
        this.game.breakBlock(new BlockPos(1, 64, -3));
        this.game.tick(1);
        assertFalse(controller.isNetworkConnected());
        // Unwired while already off, it holds the end of the off clip rather than playing it again.
        assertEquals(DjControllerBlockEntity.DjControllerAnimationPhase.OFF.durationSeconds(), controller.getAnimationTimeSeconds(0.0F));
    }

    @Test
    void placementNeedsBothWingCellsAndBreakingAWingRemovesTheWholeController() {
        Game.placeOnFloor(this.game, StageBox.SMOKE_MACHINE_ITEM.get(), 3, -3);
        Game.placeOnFloor(this.game, StageBox.DJ_CONTROLLER_RED_ITEM.get(), 4, -3);
        // The smoke machine at x 3 takes the west wing cell of a controller placed at x 4, so that
        // controller is not placed.
        assertTrue(this.game.level.m_8055_(DJ).m_60795_());
        BlockPos main = new BlockPos(8, 64, -3);
        Game.placeOnFloor(this.game, StageBox.DJ_CONTROLLER_RED_ITEM.get(), 8, -3);
        // Breaking the west wing at x 7 clears all three cells, from x 7 to 9.
        this.game.breakBlock(main.m_121945_(Direction.WEST));
        for (int x = 7; x <= 9; x++) {
            assertTrue(this.game.level.m_8055_(new BlockPos(x, 64, -3)).m_60795_());
        }
        // Only one controller item drops for the whole three-cell block.
        assertEquals(List.of(StageBox.DJ_CONTROLLER_RED_ITEM.get()), this.game.level.drops.stream().map(ItemStack::m_41720_).toList());
    }

    @Test
    void aControllerIsDrawnWhileAWingIsInViewThoughItsCentreIsNot() {
        Game.placeOnFloor(this.game, StageBox.DJ_CONTROLLER_RED_ITEM.get(), DJ.m_123341_(), DJ.m_123343_());
        // Looking north from x 1.6: the view ends about 51 degrees to the right, between the west wing and the centre.
        this.game.moveTo(1.6, 63.5, -1.5);
        assertFalse(modelVertices().isEmpty());
    }

    private void wireControllerToSpeaker() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), SPEAKER.m_123341_(), SPEAKER.m_123343_());
        Game.placeOnFloor(this.game, StageBox.DJ_CONTROLLER_RED_ITEM.get(), DJ.m_123341_(), DJ.m_123343_());
        SpeakerScreenJobsTest.wire(this.game, 0, 2, -3);
    }

    private void send(SpeakerActionPacket.Action action) {
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(SPEAKER, action, "Show", "Show/Outro.ogg", 100, 0, 40));
        this.game.tick(2);
    }

    /** The vertices a frame draws in the controller's render type. */
    private static List<BufferBuilder.Vertex> modelVertices() {
        // Renders a frame at partial tick 0 so the buffers hold what that frame drew.
        Minecraft.m_91087_().f_91063_.render(0.0F);
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        // Keeps only vertices from the render type named "stagebox_dj_animated_triangles". An
        // empty result means the controller was not drawn.
        return buffers.drawnTypes().stream().filter(type -> type.name().equals("stagebox_dj_animated_triangles"))
                .flatMap(type -> buffers.drawn(type).stream()).toList();
    }
}
