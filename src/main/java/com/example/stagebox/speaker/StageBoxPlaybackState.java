/*
 * Models a stage box's three playback states with simple predicates, a numeric ranking used when
 * states are merged, and two decoders that return a fallback instead of throwing.
 */
package com.example.stagebox.speaker;

public enum StageBoxPlaybackState {
    STOPPED,
    PLAYING,
    PAUSED;

    public boolean isPlaying() {
        return this == PLAYING;
    }

    public boolean isPaused() {
        return this == PAUSED;
    }

    public boolean isStopped() {
        return this == STOPPED;
    }

    /**
     * If merged states are combined by keeping the higher number, PLAYING (2) outranks PAUSED (1),
     * which outranks STOPPED (0).
     */
    public int mergePriority() {
        return switch (this) {
            case PLAYING -> 2;
            case PAUSED -> 1;
            case STOPPED -> 0;
        };
    }

    public static StageBoxPlaybackState byId(int id) {
        StageBoxPlaybackState[] values = values();
        // Out-of-range ids such as −1 or 3 give STOPPED, not the nearest constant as the effect
        // enums' byId does.
        return id >= 0 && id < values.length ? values[id] : STOPPED;
    }

    /**
     * valueOf is case-sensitive, so "playing" returns the fallback just as null, blank or unknown
     * names do.
     */
    public static StageBoxPlaybackState byName(String name, StageBoxPlaybackState fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
