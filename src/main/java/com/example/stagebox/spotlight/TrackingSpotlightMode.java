/*
 * Three tracking spotlight aiming modes, each with a GUI translation key; byId maps a stored
 * integer back to a constant.
 */
package com.example.stagebox.spotlight;

import net.minecraft.util.Mth;

public enum TrackingSpotlightMode {
	FIXED("gui.stagebox.tracking_spotlight_mode_fixed"),
	NEAREST_PLAYER("gui.stagebox.tracking_spotlight_mode_nearest"),
	SELECTED_PLAYER("gui.stagebox.tracking_spotlight_mode_selected");

	private final String translationKey;

	TrackingSpotlightMode(String translationKey) {
		this.translationKey = translationKey;
	}

	public String translationKey() {
		return translationKey;
	}

	/**
	 * The id goes through Mth.m_14045_ with bounds 0 and values.length - 1 before it indexes
	 * values().
	 */
	public static TrackingSpotlightMode byId(int id) {
		TrackingSpotlightMode[] values = values();
		return values[Mth.m_14045_(id, 0, values.length - 1)];
	}
}
