/*
 * Identifies a device by its kind and block position, and defines the capability bits that
 * StageBoxDeviceControl checks before applying commands.
 */
package com.example.stagebox.device;

import net.minecraft.core.BlockPos;

/** Stabile Endpunkt-ID inklusive Blockart. Die Position allein ist nicht ausreichend. */
public record StageBoxDeviceId(Kind kind, BlockPos pos) {
    /**
     * One bit per command; each Kind ORs the bits it accepts into its mask.
     */
    public static final int POWER = 1 << 0, SYNC = 1 << 1, COLOR = 1 << 2, BRIGHTNESS = 1 << 3,
            SPEED = 1 << 4, BEAM_SIZE = 1 << 5, BEAM_RANGE = 1 << 6, EFFECT = 1 << 7,
            SPREAD = 1 << 8, YAW = 1 << 9, PITCH = 1 << 10;

    /**
     * The position is replaced by the result of m_7949_ before it is stored, so equals and
     * hashCode use that value.
     */
    public StageBoxDeviceId { pos = pos.m_7949_(); }

    public enum Kind {
        /**
         * LASER and DISCO differ only in the SPREAD bit.
         */
        LASER("Laser", POWER | SYNC | COLOR | BRIGHTNESS | SPEED | BEAM_SIZE | BEAM_RANGE | EFFECT),
        DISCO("Disco", POWER | SYNC | COLOR | BRIGHTNESS | SPEED | BEAM_SIZE | BEAM_RANGE | SPREAD | EFFECT),
        LED_SCREEN("LED Screen", POWER | SYNC | COLOR | BRIGHTNESS | SPEED),
        PIXEL_LIGHT("Pixel Light", POWER | SYNC | COLOR | BRIGHTNESS | SPEED),
        SPOTLIGHT("Tracking Spotlight", POWER | SYNC | COLOR | BRIGHTNESS | SPEED),
        SMOKE("Smoke Machine", POWER | SYNC | SPEED),
        SPARK("Spark Fountain", POWER | SYNC),
        FLOODLIGHT("Stage Floodlight", POWER | SYNC);
        private final String label; private final int capabilities;
        Kind(String label, int capabilities) { this.label = label; this.capabilities = capabilities; }
        public String label() { return label; }
        /**
         * True if any bit of the argument is in the mask; for a single bit this is a plain
         * membership test.
         */
        public boolean supports(int bit) { return (capabilities & bit) != 0; }
        public int capabilities() { return capabilities; }
    }
}
