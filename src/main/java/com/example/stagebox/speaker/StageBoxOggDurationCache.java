package com.example.stagebox.speaker;

import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;

/**
 * The length of each song of the music folder, read once per path from its OGG file with
 * stb_vorbis, in ticks (20 a second). 0 means the length is unknown: no such file, or not OGG
 * Vorbis.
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
        return DURATIONS.computeIfAbsent(normalized, path -> readDurationTicks(StageBoxMusicLibrary.getMusicDirectory().resolve(path)));
    }

    private static int readDurationTicks(Path file) {
        if (!Files.isRegularFile(file)) {
            return 0;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            long decoder = STBVorbis.stb_vorbis_open_filename(file.toString(), error, null);
            if (decoder == 0L) {
                return 0;
            }
            try {
                return Math.round(STBVorbis.stb_vorbis_stream_length_in_seconds(decoder) * 20.0f);
            } finally {
                STBVorbis.stb_vorbis_close(decoder);
            }
        }
    }
}
