package com.example.stagebox.client.sound;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * A speaker's song as the sound engine plays it, at a place and volume, under the jukebox slider.
 * It goes by the music disc "cat" sound event, a streamed sound, so the engine asks it for a stream;
 * the stream it gives is the song's own.
 */
final class StageBoxSpeakerSoundInstance extends AbstractSoundInstance {
    private static final ResourceLocation STREAMED_SOUND = new ResourceLocation("minecraft", "music_disc.cat");

    private final StageBoxOggAudioStream stream;

    StageBoxSpeakerSoundInstance(StageBoxOggAudioStream stream, Vec3 position, float volume) {
        super(STREAMED_SOUND, SoundSource.RECORDS, RandomSource.m_216327_());
        this.stream = stream;
        this.f_119575_ = position.f_82479_;
        this.f_119576_ = position.f_82480_;
        this.f_119577_ = position.f_82481_;
        this.f_119573_ = volume;
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return CompletableFuture.completedFuture(this.stream);
    }
}
