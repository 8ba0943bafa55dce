/*
 * Immutable snapshot of a tracking spotlight's settings: on/off, speaker sync, aiming mode, chosen
 * target, and beam and motion numbers. The compact constructor normalizes the mode, target name,
 * colour and numeric components, so defaults(), the with-copiers and direct construction all pass
 * through it. The mode is kept as an int ordinal, and the target's display name travels beside its
 * UUID.
 */
package com.example.stagebox.spotlight;

import java.util.UUID;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public record TrackingSpotlightSettings(
	boolean active,
	boolean syncWithSpeaker,
	int mode,
	@Nullable UUID selectedTargetUuid,
	String selectedTargetName,
	int trackingRangeBlocks,
	int rotationSpeedPercent,
	int colorRgb,
	int brightnessPercent,
	int beamSizePercent,
	int beamRangeBlocks,
	int homePanDegrees,
	int homeTiltDegrees
) {
	public static final int MIN_TRACKING_RANGE = 8;
	public static final int MAX_TRACKING_RANGE = 256;
	public static final int DEFAULT_TRACKING_RANGE = 64;
	public static final int MIN_ROTATION_SPEED = 10;
	public static final int MAX_ROTATION_SPEED = 300;
	public static final int DEFAULT_ROTATION_SPEED = 100;
	public static final int MIN_BEAM_RANGE = 8;
	public static final int MAX_BEAM_RANGE = 256;
	public static final int DEFAULT_BEAM_RANGE = 128;
	public static final int MIN_BRIGHTNESS = 0;
	public static final int MAX_BRIGHTNESS = 200;
	public static final int MIN_BEAM_SIZE = 10;
	public static final int MAX_BEAM_SIZE = 200;
	public static final int DEFAULT_BEAM_SIZE = 55;
	public static final int DEFAULT_BRIGHTNESS = 100;
	public static final int DEFAULT_COLOR = 0xFFFFFF;
	public static final int MIN_HOME_PAN = -180;
	public static final int MAX_HOME_PAN = 180;
	public static final int DEFAULT_HOME_PAN = 0;
	public static final int MIN_HOME_TILT = -15;
	public static final int MAX_HOME_TILT = 90;
	public static final int DEFAULT_HOME_TILT = 45;
	public static final int MAX_TARGET_NAME_LENGTH = 64;

	/**
	 * Runs on every construction; each numeric field goes through Mth.m_14045_ with its MIN_ and
	 * MAX_ constants, and the record fields take the reassigned parameters.
	 */
	public TrackingSpotlightSettings {
		// The byId then ordinal() round trip leaves an int that is the ordinal of an existing
		// TrackingSpotlightMode constant.
		mode = TrackingSpotlightMode.byId(mode).ordinal();
		selectedTargetName = sanitizeTargetName(selectedTargetName);
		trackingRangeBlocks = Mth.m_14045_(trackingRangeBlocks, MIN_TRACKING_RANGE, MAX_TRACKING_RANGE);
		rotationSpeedPercent = Mth.m_14045_(rotationSpeedPercent, MIN_ROTATION_SPEED, MAX_ROTATION_SPEED);
		// keep only the 24 RGB bits
		colorRgb &= 0xFFFFFF;
		brightnessPercent = Mth.m_14045_(brightnessPercent, MIN_BRIGHTNESS, MAX_BRIGHTNESS);
		beamSizePercent = Mth.m_14045_(beamSizePercent, MIN_BEAM_SIZE, MAX_BEAM_SIZE);
		beamRangeBlocks = Mth.m_14045_(beamRangeBlocks, MIN_BEAM_RANGE, MAX_BEAM_RANGE);
		homePanDegrees = Mth.m_14045_(homePanDegrees, MIN_HOME_PAN, MAX_HOME_PAN);
		homeTiltDegrees = Mth.m_14045_(homeTiltDegrees, MIN_HOME_TILT, MAX_HOME_TILT);
	}

	/**
	 * Inactive, unsynced, FIXED mode, with no target UUID and an empty name; every DEFAULT_ value
	 * already lies inside its MIN_/MAX_ pair.
	 */
	public static TrackingSpotlightSettings defaults() {
		return new TrackingSpotlightSettings(
			false,
			false,
			TrackingSpotlightMode.FIXED.ordinal(),
			null,
			"",
			DEFAULT_TRACKING_RANGE,
			DEFAULT_ROTATION_SPEED,
			DEFAULT_COLOR,
			DEFAULT_BRIGHTNESS,
			DEFAULT_BEAM_SIZE,
			DEFAULT_BEAM_RANGE,
			DEFAULT_HOME_PAN,
			DEFAULT_HOME_TILT
		);
	}

	/**
	 * Copies every other component unchanged; because it calls the canonical constructor,
	 * normalization runs again.
	 */
	public TrackingSpotlightSettings withActive(boolean active) {
		return new TrackingSpotlightSettings(
			active,
			syncWithSpeaker,
			mode,
			selectedTargetUuid,
			selectedTargetName,
			trackingRangeBlocks,
			rotationSpeedPercent,
			colorRgb,
			brightnessPercent,
			beamSizePercent,
			beamRangeBlocks,
			homePanDegrees,
			homeTiltDegrees
		);
	}

	/**
	 * The name is passed raw and sanitized by the constructor; a null UUID is accepted.
	 */
	public TrackingSpotlightSettings withSelectedTarget(@Nullable UUID targetUuid, String targetName) {
		return new TrackingSpotlightSettings(
			active,
			syncWithSpeaker,
			mode,
			targetUuid,
			targetName,
			trackingRangeBlocks,
			rotationSpeedPercent,
			colorRgb,
			brightnessPercent,
			beamSizePercent,
			beamRangeBlocks,
			homePanDegrees,
			homeTiltDegrees
		);
	}

	/**
	 * Null becomes "", strip() removes surrounding whitespace, then the result is cut to its first
	 * MAX_TARGET_NAME_LENGTH (64) chars, e.g. "  abc  " gives "abc".
	 */
	public static String sanitizeTargetName(@Nullable String targetName) {
		if (targetName == null) {
			return "";
		}
		String trimmed = targetName.strip();
		return trimmed.length() <= MAX_TARGET_NAME_LENGTH ? trimmed : trimmed.substring(0, MAX_TARGET_NAME_LENGTH);
	}

	@Nullable
	@Override
	public UUID selectedTargetUuid() {
		return selectedTargetUuid;
	}
}
