// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;

/**
 * One sound source playing a stream, without an audio device. It keeps up to QUEUED_BUFFERS
 * buffers of PCM read from the stream. Each updateStream counts the head buffer as played (while
 * playing); if that leaves nothing queued the source has run dry and stops, like an under-run
 * device source; then the queue is refilled from the stream.
 */
public class Channel {
    /** Bytes asked of the stream per buffer. */
    public static final int BUFFER_SIZE = 8192;
    /** Buffers kept queued ahead. */
    public static final int QUEUED_BUFFERS = 4;

    /** The source id. */
    private int f_83642_;
    /** The attached stream, or null. */
    private AudioStream f_83645_;
    private final Deque<ByteBuffer> queued = new ArrayDeque<>();
    private boolean playing;
    private Vec3 position;

    public Channel(int source) {
        this.f_83642_ = source;
    }

    /** setSelfPosition */
    public void m_83654_(Vec3 position) {
        this.position = position;
    }

    /** Where the source is. */
    public Vec3 position() {
        return position;
    }

    /** Attaches the stream and queues its first buffers. */
    public void attachBufferStream(AudioStream stream) {
        f_83645_ = stream;
        queued.clear();
        fill();
    }

    /** play: starts playing the queued buffers (a source with nothing queued stays stopped). */
    public void m_83672_() {
        playing = !queued.isEmpty();
    }

    /** stop: stops playing and drops what is queued. */
    public void m_83683_() {
        playing = false;
        queued.clear();
    }

    /** stopped: true before play, after stop, and after the queue ran dry. */
    public boolean m_83680_() {
        return !playing;
    }

    /** updateStream: one buffer played, then refill from the stream. */
    public void m_83682_() {
        if (f_83645_ == null) {
            return;
        }
        if (playing && !queued.isEmpty()) {
            queued.removeFirst();
            if (queued.isEmpty()) {
                playing = false;
            }
        }
        fill();
    }

    private void fill() {
        while (queued.size() < QUEUED_BUFFERS) {
            ByteBuffer chunk;
            try {
                chunk = f_83645_.m_7118_(BUFFER_SIZE);
            } catch (IOException exception) {
                return;
            }
            if (chunk == null || !chunk.hasRemaining()) {
                return;
            }
            ByteBuffer copy = ByteBuffer.allocate(chunk.remaining());
            copy.put(chunk).flip();
            queued.addLast(copy);
        }
    }

    /** The buffers queued and not yet played, oldest first. */
    public List<ByteBuffer> queuedBuffers() {
        return List.copyOf(queued);
    }
}
