/*
 * Holds immutable floodlight settings whose constructor forces the colour to white, clamps yaw to
 * -180..180 and pitch to -80..80, and turns NaN or infinite angles into 0.
 */
package com.example.stagebox.floodlight;

import net.minecraft.util.Mth;

public record StageFloodlightSettings(
		boolean active,
		boolean syncWithSpeaker,
		int colorRgb,
		float yawDegrees,
		float pitchDegrees
) {
	public StageFloodlightSettings {
		colorRgb = 0xFFFFFF;
		yawDegrees = Float.isFinite(yawDegrees) ? Mth.m_14036_(yawDegrees, -180.0F, 180.0F) : 0.0F;
		pitchDegrees = Float.isFinite(pitchDegrees) ? Mth.m_14036_(pitchDegrees, -80.0F, 80.0F) : 0.0F;
	}

	public static StageFloodlightSettings defaults() {
		// Starts switched off, not synced, aimed 15 degrees upward.
		return new StageFloodlightSettings(false, false, 0xFFFFFF, 0.0F, 15.0F);
	}

	public StageFloodlightSettings withActive(boolean active) {
		return new StageFloodlightSettings(active, syncWithSpeaker, colorRgb, yawDegrees, pitchDegrees);
	}
}
