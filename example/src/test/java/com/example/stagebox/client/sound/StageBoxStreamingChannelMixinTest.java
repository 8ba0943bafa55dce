package com.example.stagebox.client.sound;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.audio.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;

/**
 * Guards the Channel mixin: a channel of a song that has more to play, whose source ran dry with
 * buffers still queued, is played again by the next updateStream; one stopped on purpose stays
 * stopped. The mixin asks OpenAL for the source's queued buffers, and there is no sound card
 * here, so the source is a real one on an OpenAL Soft loopback device.
 */
class StageBoxStreamingChannelMixinTest {
    @Test
    void aChannelThatRanDryIsPlayedAgain(@TempDir Path gameDir) throws IOException {
        // tone.ogg: 3 s of 8 kHz mono, more than the channel's four queued buffers hold
        Path song = gameDir.resolve("stagebox_music/test/tone.ogg");
        Files.createDirectories(song.getParent());
        try (InputStream in = getClass().getResourceAsStream("/tone.ogg")) {
            Files.copy(in, song);
        }
        Path gameDirBefore = FMLPaths.GAMEDIR.get();
        FMLPaths.loadAbsolutePaths(gameDir);
        long device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
        long context = ALC10.alcCreateContext(device, new int[] {SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT,
                SOFTLoopback.ALC_STEREO_SOFT, SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT,
                ALC10.ALC_FREQUENCY, 44100, 0});
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        try (StageBoxOggAudioStream stream = StageBoxOggAudioStream.open("test/tone.ogg", 0)) {
            int source = AL10.alGenSources();
            Channel channel = new Channel(source);
            // Played before anything was queued, the source stops at once, as one that ran dry.
            channel.m_83672_();
            channel.attachBufferStream(stream);
            // The source gets the PCM the channel queued, as the game's Channel hands it to OpenAL.
            for (ByteBuffer pcm : channel.queuedBuffers()) {
                int buffer = AL10.alGenBuffers();
                AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16,
                        BufferUtils.createByteBuffer(pcm.remaining()).put(pcm.duplicate()).flip(), 8000);
                AL10.alSourceQueueBuffers(source, buffer);
            }
            channel.m_83682_();
            assertFalse(channel.m_83680_());

            // Stopped on purpose, it stays stopped, though the source still has buffers queued.
            channel.m_83683_();
            channel.m_83682_();
            assertTrue(channel.m_83680_());
        } finally {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
            FMLPaths.loadAbsolutePaths(gameDirBefore);
        }
    }
}
