// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;

/**
 * Plays sounds on channels, without an audio device. Every sound is a streamed one (the only kind
 * the mod plays): it gets a channel of its own, at the sound's place, with the stream it gives
 * attached and playing. Each
 * tick moves every channel on and lets go of those that have stopped; a channel let go of, or a
 * sound stopped, closes its stream.
 */
public class SoundEngine {
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Map<SoundInstance, Playing> playing = new LinkedHashMap<>();
    private int nextSource = 1;

    /** Plays the sound; no sound definition is resolved here, so the stream is asked with none. */
    public void play(SoundInstance sound) {
        AudioStream stream = sound.getStream(soundBuffers, null, false).join();
        Channel channel = new Channel(nextSource++);
        channel.m_83654_(new Vec3(sound.m_7772_(), sound.m_7780_(), sound.m_7778_()));
        channel.attachBufferStream(stream);
        channel.m_83672_();
        playing.put(sound, new Playing(channel, stream));
    }

    public void stop(SoundInstance sound) {
        Playing stopped = playing.remove(sound);
        if (stopped != null) {
            stopped.channel().m_83683_();
            close(stopped.stream());
        }
    }

    /** Whether the sound has a channel still playing. */
    public boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    /** One tick: each channel updates its stream; the stopped ones are let go of. */
    public void tick() {
        Iterator<Playing> iterator = playing.values().iterator();
        while (iterator.hasNext()) {
            Playing next = iterator.next();
            next.channel().m_83682_();
            if (next.channel().m_83680_()) {
                iterator.remove();
                close(next.stream());
            }
        }
    }

    /** The channels playing, oldest first. */
    public List<Channel> channels() {
        return playing.values().stream().map(Playing::channel).toList();
    }

    private static void close(AudioStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record Playing(Channel channel, AudioStream stream) {
    }
}
