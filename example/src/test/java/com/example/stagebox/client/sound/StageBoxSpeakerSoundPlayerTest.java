package com.example.stagebox.client.sound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.example.Game;
import com.example.stagebox.example.StageBoxExample;
import com.mojang.blaze3d.audio.Channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The client plays a speaker's song as the server keeps it. The music folder holds the playlist
 * "Sweep": One.ogg and Two.ogg, each sweep.ogg (1 s of 8 kHz mono, a rising tone, so each stretch
 * of it differs). The stand-in's channels play a buffer (about half a second) a tick.
 */
class StageBoxSpeakerSoundPlayerTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    /** Samples of the song per tick: 8000 a second. */
    private static final int SAMPLES_PER_TICK = 400;
    private final StageBoxExample game = Game.open();
    private Path gameDirBefore;

    @BeforeEach
    void placeSpeaker(@TempDir Path gameDir) throws IOException {
        Path playlist = Files.createDirectories(gameDir.resolve("stagebox_music/Sweep"));
        for (String song : new String[] {"One.ogg", "Two.ogg"}) {
            try (InputStream in = getClass().getResourceAsStream("/sweep.ogg")) {
                Files.copy(in, playlist.resolve(song));
            }
        }
        this.gameDirBefore = FMLPaths.GAMEDIR.get();
        FMLPaths.loadAbsolutePaths(gameDir);
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), A.m_123341_(), A.m_123343_());
    }

    @AfterEach
    void close() {
        this.game.close();
        FMLPaths.loadAbsolutePaths(this.gameDirBefore);
    }

    @Test
    void aPlayingSpeakerStreamsItsSongFromWhereTheClockSays() throws IOException {
        StageBoxSpeakerBlockEntity speaker = serverSpeaker();
        speaker.playSelectionForConnectedNetwork("Sweep", "Sweep/One.ogg", 0, 0, 100);
        // Sought to tick 6 before the client hears it; it starts a tick later, at 7.
        speaker.seekPlaybackForConnectedNetwork(6, 20);
        this.game.tick(1);
        assertEquals(1, channels().size());
        int offset = (int) (this.game.clientLevel.m_46467_() - speaker.getPlayStartGameTime()) * SAMPLES_PER_TICK;
        ShortBuffer heard = channels().get(0).queuedBuffers().get(0).duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] first = new short[SAMPLES_PER_TICK];
        heard.get(first);
        short[] song = decodeSweep();
        assertArrayEquals(Arrays.copyOfRange(song, offset, offset + SAMPLES_PER_TICK), first);
    }

    @Test
    void pauseStopsTheSound() {
        StageBoxSpeakerBlockEntity speaker = serverSpeaker();
        speaker.playSelectionForConnectedNetwork("Sweep", "Sweep/One.ogg", 0, 0, 100);
        this.game.tick(1);
        Channel channel = channels().get(0);
        speaker.pausePlaybackForConnectedNetwork();
        this.game.tick(1);
        assertTrue(channel.m_83680_());
        assertTrue(channels().isEmpty());
    }

    @Test
    void theSongsEndIsReportedAndTheServerPlaysTheNext() {
        StageBoxSpeakerBlockEntity speaker = serverSpeaker();
        speaker.playSelectionForConnectedNetwork("Sweep", "Sweep/One.ogg", 0, 0, 100);
        // The client's sound starts at tick 16 with a fifth of a second left, played out a tick later.
        speaker.seekPlaybackForConnectedNetwork(15, 20);
        this.game.tick(3);
        // 18 ticks in: the server, on its own, would end the 20-tick song two ticks later.
        assertEquals("Sweep/Two.ogg", speaker.getPlayingSongPath());
        assertEquals(1, channels().size());
    }

    @Test
    void aWiredNetworkSoundsOnce() {
        // A second speaker at x 4, with red wire behind both (z -1) from x -1 to 4.
        BlockPos b = new BlockPos(4, 64, 0);
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), b.m_123341_(), b.m_123343_());
        for (int x = -1; x <= 4; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        serverSpeaker().playSelectionForConnectedNetwork("Sweep", "Sweep/One.ogg", 0, 0, 100);
        this.game.tick(1);
        assertTrue(((StageBoxSpeakerBlockEntity) this.game.clientLevel.m_7702_(b)).wantsPlayback());
        assertEquals(1, channels().size());
    }

    @Test
    void aWideNetworkSoundsFromAPlayingSpeakerBesideThePlayer() {
        // Speakers at x 0, 70 and 140, red wire behind them (z -1) from x -1 to 140; the player by the far one.
        for (int x = 16; x <= 141; x++) {
            for (int z = -1; z <= 1; z++) {
                this.game.level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        for (int x = 70; x <= 140; x += 70) {
            Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), x, 0);
        }
        for (int x = -1; x <= 140; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        this.game.moveTo(140.5, 64.0, 3.5);
        serverSpeaker().playSelectionForConnectedNetwork("Sweep", "Sweep/One.ogg", 0, 0, 100);
        this.game.tick(2);
        assertTrue(serverSpeaker().isAutoPaused());
        assertEquals(List.of(1, 140.0), List.of(channels().size(), channels().get(0).position().f_82479_));
        // Broken, it falls silent: the sound moves to the speaker at x 70, the nearest one still playing.
        this.game.breakBlock(new BlockPos(140, 64, 0));
        this.game.tick(1);
        Vec3 heardAt = channels().get(0).position();
        assertEquals(List.of(1, 70.0, 64.5, 0.5), List.of(channels().size(), heardAt.f_82479_, heardAt.f_82480_, heardAt.f_82481_));
    }

    @Test
    void aSongThatCannotBeOpenedIsReported() {
        serverSpeaker().playSelectionForConnectedNetwork("Sweep", "Sweep/Missing.ogg", 0, 0, 100);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            this.game.tick(2);
        } finally {
            System.setErr(err);
        }
        // The server logs the report.
        assertTrue(log.toString().contains("could not play Sweep/Missing.ogg on the speaker at"), log::toString);
        assertTrue(channels().isEmpty());
    }

    private StageBoxSpeakerBlockEntity serverSpeaker() {
        return (StageBoxSpeakerBlockEntity) this.game.level.m_7702_(A);
    }

    private static List<Channel> channels() {
        return Minecraft.m_91087_().m_91106_().channels();
    }

    /** The whole of sweep.ogg, decoded. */
    private short[] decodeSweep() throws IOException {
        byte[] bytes;
        try (InputStream in = getClass().getResourceAsStream("/sweep.ogg")) {
            bytes = in.readAllBytes();
        }
        ByteBuffer data = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ShortBuffer pcm = STBVorbis.stb_vorbis_decode_memory(data, stack.mallocInt(1), stack.mallocInt(1));
            short[] samples = new short[pcm.remaining()];
            pcm.get(samples);
            MemoryUtil.memFree(pcm);
            return samples;
        }
    }
}
