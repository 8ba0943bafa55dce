package com.example.stagebox.client.sound;

import com.example.stagebox.speaker.StageBoxMusicLibrary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * One song of the music folder, decoded with stb_vorbis into 16-bit signed little-endian PCM in
 * the file's channels and sample rate, from a start position in ticks (20 a second). The file is
 * read into native memory when opened; close frees it and the decoder.
 */
public final class StageBoxOggAudioStream implements AudioStream {
    private static final int TICKS_PER_SECOND = 20;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final ByteBuffer EMPTY = BufferUtils.createByteBuffer(0);

    private final ByteBuffer fileData;
    private final long decoder;
    private final int channels;
    private final AudioFormat format;
    private boolean ended;
    private boolean closed;

    private StageBoxOggAudioStream(ByteBuffer fileData, long decoder, int channels, int sampleRate, boolean ended) {
        this.fileData = fileData;
        this.decoder = decoder;
        this.channels = channels;
        this.format = new AudioFormat(sampleRate, 16, channels, true, false);
        this.ended = ended;
    }

    /**
     * Opens a song, its path relative to the music folder, at startTicks. A start at or past the
     * end gives a stream with nothing to read. A missing file, one that is not OGG Vorbis or has
     * more than two channels, or a failed seek throws IOException.
     */
    public static StageBoxOggAudioStream open(String songPath, int startTicks) throws IOException {
        String normalized = StageBoxMusicLibrary.normalizeSongPath(songPath);
        if (normalized.isEmpty()) {
            throw new IOException("Not a song path: " + songPath);
        }
        Path file = StageBoxMusicLibrary.getMusicDirectory().resolve(normalized);
        ByteBuffer data = readFile(file);
        long decoder = 0L;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            decoder = STBVorbis.stb_vorbis_open_memory(data, error, null);
            if (decoder == 0L) {
                throw new IOException("Not an OGG Vorbis file: " + file + " (stb_vorbis error " + error.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbis.stb_vorbis_get_info(decoder, STBVorbisInfo.malloc(stack));
            int channels = info.channels();
            int sampleRate = info.sample_rate();
            // Minecraft's OpenAL channels play mono or stereo only
            if (channels < 1 || channels > 2) {
                throw new IOException("Unsupported channel count " + channels + ": " + file);
            }
            boolean ended = seekToTicks(decoder, sampleRate, startTicks, file);
            return new StageBoxOggAudioStream(data, decoder, channels, sampleRate, ended);
        } catch (IOException | RuntimeException e) {
            if (decoder != 0L) {
                STBVorbis.stb_vorbis_close(decoder);
            }
            MemoryUtil.memFree(data);
            throw e;
        }
    }

    private static ByteBuffer readFile(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new NoSuchFileException(file.toString());
        }
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = channel.size();
            if (size <= 0L || size > Integer.MAX_VALUE) {
                throw new IOException("Not an OGG Vorbis file: " + file + " (" + size + " bytes)");
            }
            ByteBuffer data = MemoryUtil.memAlloc((int) size);
            try {
                while (data.hasRemaining() && channel.read(data) >= 0) {
                    // Keep reading until the buffer is full or the file ends
                }
                data.flip();
                return data;
            } catch (IOException | RuntimeException e) {
                MemoryUtil.memFree(data);
                throw e;
            }
        }
    }

    /** Seeks to the sample of startTicks; true when that is at or past the end. */
    private static boolean seekToTicks(long decoder, int sampleRate, int startTicks, Path file) throws IOException {
        long startSample = (long) Math.max(0, startTicks) * sampleRate / TICKS_PER_SECOND;
        if (startSample == 0L) {
            return false;
        }
        long lengthSamples = Integer.toUnsignedLong(STBVorbis.stb_vorbis_stream_length_in_samples(decoder));
        if (lengthSamples > 0L && startSample >= lengthSamples) {
            return true;
        }
        if (!STBVorbis.stb_vorbis_seek(decoder, (int) Math.min(startSample, Integer.MAX_VALUE))) {
            throw new IOException("Could not seek to tick " + startTicks + " of " + file
                    + " (stb_vorbis error " + STBVorbis.stb_vorbis_get_error(decoder) + ")");
        }
        return false;
    }

    @Override
    public AudioFormat m_6206_() {
        return this.format;
    }

    /**
     * Decodes up to size bytes (whole sample frames). Gives an empty buffer once the song has
     * ended, after close, or when size is less than one frame.
     */
    @Override
    public synchronized ByteBuffer m_7118_(int size) throws IOException {
        if (this.closed || this.ended) {
            return EMPTY;
        }
        int frameBytes = this.channels * BYTES_PER_SAMPLE;
        int frames = Math.max(0, size) / frameBytes;
        if (frames == 0) {
            return EMPTY;
        }
        ByteBuffer pcm = BufferUtils.createByteBuffer(frames * frameBytes);
        int decoded = STBVorbis.stb_vorbis_get_samples_short_interleaved(this.decoder, this.channels, pcm.asShortBuffer());
        if (decoded <= 0) {
            this.ended = true;
            return EMPTY;
        }
        pcm.limit(decoded * frameBytes);
        return pcm;
    }

    /**
     * True while the song has more to decode and the stream is open: a channel of this stream that
     * ran dry while buffers were still queued may be played again.
     */
    public synchronized boolean isRecoverable() {
        return !this.closed && !this.ended;
    }

    @Override
    public synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        STBVorbis.stb_vorbis_close(this.decoder);
        MemoryUtil.memFree(this.fileData);
    }
}
