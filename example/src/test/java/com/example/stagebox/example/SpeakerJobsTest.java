/*
 * Drives two speakers through the server packet path and checks their block entities. Each test
 * opens a fresh game and closes it afterwards. Speakers are placed with the Game helpers. Every
 * action goes out as a SpeakerActionPacket addressed to A, followed by one tick, and both speakers
 * are then read back from the server level at A and B. wireTwoSpeakers must run before any packet
 * is sent, because it lays the shared wire and asserts that A's speaker menu is open.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.SpeakerPlaybackEndedPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxPlaybackState;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3, 6, 7 and 9: two speakers wired together behind them play the "Show" playlist in step,
 * as the speaker screen drives them.
 */
class SpeakerJobsTest {
    /**
     * A sits at the origin and B four blocks east on the same row, so a wire run at z -1 from x -1
     * to 4 passes behind both bodies and A's part cell at x -1.
     */
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private static final BlockPos B = new BlockPos(4, 64, 0);
    /**
     * JUnit makes a new instance for each test method by default, so every test gets its own game.
     */
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        // Runs even when an assertion fails, so the next Game.open starts from nothing.
        this.game.close();
    }

    @Test
    void placingBuildsBothCellsAndBreakingEitherRemovesBoth() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        // Placed looking north, the speaker faces the player (south); its part is west of it.
        assertEquals(Direction.SOUTH, this.game.level.m_8055_(A).m_61143_(StageBoxSpeakerBlock.FACING));
        assertTrue(this.game.level.m_8055_(A.m_121945_(Direction.WEST)).m_60713_(StageBox.STAGEBOX_SPEAKER_PART.get()));
        // The client level must also hold the speaker, so placement is checked as synced to the
        // client and not only set on the server.
        assertTrue(this.game.clientLevel.m_8055_(A).m_60713_(StageBox.STAGEBOX_SPEAKER.get()));
        // Breaking the part cell rather than the body checks that removal spreads from the part to
        // the main cell.
        this.game.breakBlock(A.m_121945_(Direction.WEST));
        assertTrue(this.game.level.m_8055_(A).m_60795_());
        assertTrue(this.game.level.m_8055_(A.m_121945_(Direction.WEST)).m_60795_());
        // The single-element list means exactly one speaker item drops for the two cells.
        assertEquals(List.of(StageBox.STAGEBOX_SPEAKER_ITEM.get()), this.game.level.drops.stream().map(ItemStack::m_41720_).toList());
        // A speaker whose part cell is taken cannot be placed.
        Game.placeOnFloor(this.game, StageBox.SMOKE_MACHINE_ITEM.get(), -1, 0);
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        // Air at A shows the whole placement was refused, not just the part.
        assertTrue(this.game.level.m_8055_(A).m_60795_());
    }

    @Test
    void screenActionsReachEveryWiredSpeakerInStep() {
        // Every action below is sent to A only, so any effect seen at B has to come through the
        // wire.
        wireTwoSpeakers();
        // send fills in the playlist "Show" for any non-empty path, so SELECT and PLAY both name
        // Show/Intro.ogg.
        send(SpeakerActionPacket.Action.SELECT, "Show/Intro.ogg", 0);
        send(SpeakerActionPacket.Action.PLAY, "Show/Intro.ogg", 0);
        for (StageBoxSpeakerBlockEntity speaker : speakers()) {
            assertEquals(StageBoxPlaybackState.PLAYING, speaker.getPlaybackState());
            assertEquals("Show/Intro.ogg", speaker.getPlayingSongPath());
            assertEquals(20, speaker.getPlayingDurationTicks());
        }
        // One PLAY must leave A and B with the same playback revision.
        assertEquals(speakers().get(0).getPlaybackRevision(), speakers().get(1).getPlaybackRevision());
        send(SpeakerActionPacket.Action.PAUSE, "", 0);
        assertTrue(speakers().stream().allMatch(speaker -> speaker.getPlaybackState() == StageBoxPlaybackState.PAUSED));
        // For SEEK, send puts 10 in the seek slot and 20 in the last slot, and both speakers must
        // land on tick 10.
        send(SpeakerActionPacket.Action.SEEK, "", 10);
        assertTrue(speakers().stream().allMatch(speaker -> speaker.getPlaybackTicks() == 10));
        send(SpeakerActionPacket.Action.RESUME, "", 0);
        // Only VOLUME carries 40 in the volume slot; every other action sends 100 there.
        send(SpeakerActionPacket.Action.VOLUME, "", 40);
        // isActive also confirms that the RESUME before it reached both speakers.
        assertTrue(speakers().stream().allMatch(speaker -> speaker.isActive() && speaker.getVolumePercent() == 40));
        send(SpeakerActionPacket.Action.STOP, "", 0);
        assertTrue(speakers().stream().allMatch(speaker -> speaker.getPlaybackState() == StageBoxPlaybackState.STOPPED));
    }

    @Test
    void theNextSongFollowsAndTheListWraps() {
        wireTwoSpeakers();
        send(SpeakerActionPacket.Action.PLAY, "Show/Intro.ogg", 0);
        // 25 ticks is past Intro's 20, so B must have moved on to Outro without any further
        // packet.
        this.game.tick(25);
        assertEquals("Show/Outro.ogg", speakers().get(1).getPlayingSongPath());
        // A client's report that Outro ended moves the network on, back to the first song.
        StageBoxSpeakerBlockEntity speaker = speakers().get(0);
        this.game.tick(36);
        // The report names A, the song and the revision A holds now; the following tick lets the
        // server handle it.
        StageBoxNetwork.sendToServer(new SpeakerPlaybackEndedPacket(A, "Show/Outro.ogg", speaker.getPlaybackRevision()));
        this.game.tick(1);
        // Intro again means the list wrapped from the last song back to the first.
        assertEquals("Show/Intro.ogg", speaker.getPlayingSongPath());
        assertEquals(StageBoxPlaybackState.PLAYING, speaker.getPlaybackState());
    }

    @Test
    void aSpeakerWithNoPlayerInRangePausesAndResumes() {
        wireTwoSpeakers();
        send(SpeakerActionPacket.Action.PLAY, "Show/Outro.ogg", 0);
        // Moves the player 300 blocks south, far from both speakers, while Outro plays.
        this.game.moveTo(0.5, 64.0, 300.5);
        this.game.tick(5);
        // Both speakers must show the pause within 5 ticks.
        assertTrue(speakers().stream().allMatch(speaker -> speaker.isAutoPaused() && !speaker.isActive()));
        // Back to 3 blocks south of A.
        this.game.moveTo(0.5, 64.0, 3.5);
        this.game.tick(5);
        assertTrue(speakers().stream().noneMatch(StageBoxSpeakerBlockEntity::isAutoPaused));
        // A must be playing again, not merely no longer marked auto-paused.
        assertTrue(speakers().get(0).isActive());
    }

    /** Speakers at A and B facing south, with red wire behind both (z -1) from x -1 to 4. */
    private void wireTwoSpeakers() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), A.m_123341_(), A.m_123343_());
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), B.m_123341_(), B.m_123343_());
        // x -1 covers A's part cell to the west, and x 4 ends behind B.
        for (int x = -1; x <= 4; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        this.game.useOn(A, Direction.SOUTH);
        assertInstanceOf(StageBoxSpeakerMenu.class, this.game.serverPlayer.f_36096_);
    }

    /**
     * Builds the packet for A: playlist "Show" only when a path is given, volume 100 unless the
     * action is VOLUME, and value and 20 in the last two slots only for SEEK. For example,
     * send(SEEK, "", 10) gives playlist "", volume 100, 10, 20.
     */
    private void send(SpeakerActionPacket.Action action, String songPath, int value) {
        String playlist = songPath.isEmpty() ? "" : "Show";
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(A, action, playlist, songPath, action == SpeakerActionPacket.Action.VOLUME ? value : 100,
                action == SpeakerActionPacket.Action.SEEK ? value : 0, action == SpeakerActionPacket.Action.SEEK ? 20 : 0));
        // One tick lets the server handle the packet before the caller asserts.
        this.game.tick(1);
    }

    /**
     * Reads both entities from the server level on every call, so assertions see current state;
     * the cast fails if either cell holds no speaker entity.
     */
    private List<StageBoxSpeakerBlockEntity> speakers() {
        return List.of((StageBoxSpeakerBlockEntity) this.game.level.m_7702_(A), (StageBoxSpeakerBlockEntity) this.game.level.m_7702_(B));
    }
}
