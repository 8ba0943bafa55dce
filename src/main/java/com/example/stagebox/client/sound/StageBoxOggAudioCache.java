package com.example.stagebox.client.sound;

import com.example.stagebox.speaker.StageBoxOggDurationCache;

import java.util.Locale;

/**
 * Song lengths for the client's screens, read once per song path from the music folder through
 * the server's StageBoxOggDurationCache (the same folder and reading), and their "m:ss" form.
 */
public final class StageBoxOggAudioCache {
    private static final int TICKS_PER_SECOND = 20;

    private StageBoxOggAudioCache() {
    }

    /** The song's length in ticks; 0 when unknown (no such file, or not OGG Vorbis). */
    public static int getDurationTicks(String songPath) {
        return StageBoxOggDurationCache.getDurationTicks(songPath);
    }

    /**
     * Ticks as "m:ss", rounded down to the second. 0 or less gives "0:00", which is also what the
     * progress label shows for an unknown length.
     */
    public static String formatTicks(int ticks) {
        int totalSeconds = Math.max(0, ticks) / TICKS_PER_SECOND;
        return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
