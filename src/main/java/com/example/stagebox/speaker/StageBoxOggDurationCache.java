package com.example.stagebox.speaker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The length of each song of the music folder, read once per path from its OGG file with
 * stb_vorbis, in ticks (20 a second). 0 means the length is unknown: no such file (yet), or not
 * OGG Vorbis.
 */
public final class StageBoxOggDurationCache {
    private static final Map<String, Integer> DURATIONS = new ConcurrentHashMap<>();

    private StageBoxOggDurationCache() {
    }

    public static int getDurationTicks(String songPath) {
        String normalized = StageBoxMusicLibrary.normalizeSongPath(songPath);
        if (normalized.isEmpty()) {
            return 0;
        }
        Integer known = DURATIONS.get(normalized);
        if (known != null) {
            return known;
        }
        // Only a length that was read is kept, so a song copied in later is read then.
        int ticks = readDurationTicks(StageBoxMusicLibrary.getMusicDirectory().resolve(normalized));
        if (ticks > 0) {
            DURATIONS.put(normalized, ticks);
        }
        return ticks;
    }

    /** Read from memory, as stb_vorbis takes a file name in ASCII alone. */
    private static int readDurationTicks(Path file) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            return 0;
        }
        ByteBuffer data = MemoryUtil.memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            data.put(bytes).flip();
            IntBuffer error = stack.mallocInt(1);
            long decoder = STBVorbis.stb_vorbis_open_memory(data, error, null);
            if (decoder == 0L) {
                return 0;
            }
            try {
                return Math.round(STBVorbis.stb_vorbis_stream_length_in_seconds(decoder) * 20.0f);
            } finally {
                STBVorbis.stb_vorbis_close(decoder);
            }
        } finally {
            MemoryUtil.memFree(data);
        }
    }
}
