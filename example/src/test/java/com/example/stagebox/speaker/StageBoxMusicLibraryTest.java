package com.example.stagebox.speaker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.example.Game;
import com.example.stagebox.example.StageBoxExample;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.StageBoxNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The one form song paths are stored and compared in, and what it refuses. */
class StageBoxMusicLibraryTest {
    @Test
    void pathsAreNormalizedAndUnsafeOrNonOggPathsRefused() {
        assertEquals("Show/Intro.ogg", StageBoxMusicLibrary.normalizeSongPath(" Show\\\\./Intro.ogg "));
        assertEquals("Show/Intro.ogg", StageBoxMusicLibrary.normalizeSongPath("Show/Intro.ogg"));
        for (String refused : new String[] {"", "   ", "../x.ogg", "Show/../../x.ogg", "/etc/x.ogg", "C:/x.ogg", "Show/a\u0000.ogg", "Show/notes.txt"}) {
            assertEquals("", StageBoxMusicLibrary.normalizeSongPath(refused), refused);
        }
        assertEquals("Show", StageBoxMusicLibrary.extractPlaylistName("Show/Intro.ogg"));
        assertEquals("", StageBoxMusicLibrary.extractPlaylistName("Intro.ogg"));
        assertEquals("Intro", StageBoxMusicLibrary.getSongDisplayName("Show/Intro.OGG"));
    }

    @Test
    void aSpeakerRefusesASongOutsideTheMusicFolder() {
        StageBoxExample game = Game.open();
        BlockPos speakerPos = new BlockPos(0, 64, 0);
        Game.placeOnFloor(game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        game.useOn(speakerPos, Direction.SOUTH);
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(speakerPos, SpeakerActionPacket.Action.PLAY, "..", "../x.ogg", 100, 0, 0));
        game.tick(1);
        StageBoxSpeakerBlockEntity speaker = (StageBoxSpeakerBlockEntity) game.level.m_7702_(speakerPos);
        assertEquals("", speaker.getPlayingSongPath());
        assertEquals(StageBoxPlaybackState.STOPPED, speaker.getPlaybackState());
        game.close();
    }
}
