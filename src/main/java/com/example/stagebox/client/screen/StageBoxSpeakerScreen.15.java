package com.example.stagebox.client.screen;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.spark.SparkFountainColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
	private enum ButtonStyle {
		PRIMARY,
		SECONDARY,
		DANGER,
		LIST,
		SMALL,
		TAB
	}

	/**
	 * The order of this table is the order the color button steps through, and the last entry
	 * wraps to the first. The first six entries also form the GUI cycle palette. 0x1000000 and
	 * 0x1000001 lie outside 24-bit RGB, so they never collide with a real color.
	 */
	private static final int[] STAGE_LIGHT_COLORS = new int[] {
		0xFFFFFF, // 白色
		0xFF4141, // 红色
		0xFF9A32, // 橙色
		0xFFD966, // 黄色
		0x62FF9A, // 绿色
		0x32F6FF, // 青色
		0x42D9FF, // 蓝色
		0xB077FF, // 紫色
		0xFF4FA3, // 粉色
		0x1000000, // 彩虹
		0x1000001 // 循环
	};
	private static final int[] LED_TEXT_COLORS = new int[] {
		0xFFFFFF, // 白色
		0xFF4141, // 红色
		0xFFD966, // 黄色
		0x62FF9A, // 绿色
		0x42D9FF, // 蓝色
		0xB077FF, // 紫色
		0x32F6FF, // 青色
		0x1000000 // 彩虹
	};
	private static final int[] TRACKING_SPOTLIGHT_COLORS = new int[] {
		0xFFFFFF, // 白色
		0xFF4141, // 红色
		0xFF9A32, // 橙色
		0xFFD966, // 黄色
		0x62FF9A, // 绿色
		0x32F6FF, // 青色
		0x42D9FF, // 蓝色
		0xB077FF, // 紫色
		0xFF4FA3 // 粉色
	};

	private static int nextStageLightColor(int currentColor) {
		// The two values above 0xFFFFFF mean rainbow and cycle, and they must bypass the mask.
		// Masked, 0x1000000 becomes 0x000000, which is not in the table, so the button would jump
		// back to white.
		int normalizedColor = currentColor == 0x1000000 || currentColor == 0x1000001
			? currentColor
			: currentColor & 0xFFFFFF;

		for (int i = 0; i < STAGE_LIGHT_COLORS.length; i++) {
			if (STAGE_LIGHT_COLORS[i] == normalizedColor) {
				return STAGE_LIGHT_COLORS[(i + 1) % STAGE_LIGHT_COLORS.length];
			}
		}

		// Any color not in the table, including one set elsewhere, restarts the sequence at white.
		return STAGE_LIGHT_COLORS[0];
	}

	private static int nextLedTextColor(int currentColor) {
		// Only rainbow is special here. A stage-light cycle value would mask to 0x000001, miss the
		// table and reset to white.
		int normalizedColor = currentColor == 0x1000000
			? currentColor
			: currentColor & 0xFFFFFF;

		for (int i = 0; i < LED_TEXT_COLORS.length; i++) {
			if (LED_TEXT_COLORS[i] == normalizedColor) {
				return LED_TEXT_COLORS[(i + 1) % LED_TEXT_COLORS.length];
			}
		}

		return LED_TEXT_COLORS[0];
	}

	private static int nextTrackingSpotlightColor(int currentColor) {
		// This table has no special values, so rainbow or cycle masks to a near-black value that
		// misses and resets to white.
		int normalized = currentColor & 0xFFFFFF;

		for (int i = 0; i < TRACKING_SPOTLIGHT_COLORS.length; i++) {
			if (TRACKING_SPOTLIGHT_COLORS[i] == normalized) {
				return TRACKING_SPOTLIGHT_COLORS[(i + 1) % TRACKING_SPOTLIGHT_COLORS.length];
			}
		}

		return TRACKING_SPOTLIGHT_COLORS[0];
	}

	private static Component getTrackingSpotlightColorName(int colorRgb) {
		MutableComponent component;
		switch (colorRgb & 0xFFFFFF) {
			case 0x32F6FF:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_cyan");
				break;
			case 0x42D9FF:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_blue");
				break;
			case 0x62FF9A:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_green");
				break;
			case 0xB077FF:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_purple");
				break;
			case 0xFF4141:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_red");
				break;
			case 0xFF4FA3:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_pink");
				break;
			case 0xFF9A32:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_orange");
				break;
			case 0xFFD966:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_yellow");
				break;
			case 0xFFFFFF:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_white");
				break;
			default:
				// An unnamed color shows as six-digit hex. For example, 0x123456 shows as
				// "#123456". Locale.ROOT keeps the digits ASCII.
				component = Component.m_237113_("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
				break;
		}
		return component;
	}

	private static Component getPixelColorName(int colorRgb) {
		int normalized = colorRgb & 0xFFFFFF;

		// The first enum constant with a matching rgb wins, and alpha is ignored.
		for (PixelLightColor color : PixelLightColor.values()) {
			if (color.rgb() == normalized) {
				return Component.m_237115_(color.translationKey());
			}
		}

		return Component.m_237113_(String.format(Locale.ROOT, "#%06X", normalized));
	}

	private static Component getLedTextColorName(int colorRgb) {
		// Rainbow is checked before masking. Otherwise it would show as "#000000".
		if (colorRgb == 0x1000000) {
			return Component.m_237115_("gui.stagebox.led_color_rainbow");
		}

		MutableComponent component;
		switch (colorRgb & 0xFFFFFF) {
			case 0x32F6FF:
				component = Component.m_237115_("gui.stagebox.led_color_cyan");
				break;
			case 0x42D9FF:
				component = Component.m_237115_("gui.stagebox.led_color_blue");
				break;
			case 0x62FF9A:
				component = Component.m_237115_("gui.stagebox.led_color_green");
				break;
			case 0xB077FF:
				component = Component.m_237115_("gui.stagebox.led_color_purple");
				break;
			case 0xFF4141:
				component = Component.m_237115_("gui.stagebox.led_color_red");
				break;
			case 0xFFD966:
				component = Component.m_237115_("gui.stagebox.led_color_yellow");
				break;
			case 0xFFFFFF:
				component = Component.m_237115_("gui.stagebox.led_color_white");
				break;
			default:
				component = Component.m_237113_("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
				break;
		}
		return component;
	}

	private static Component getLedModeName(int mode) {
		String key;
		switch (StageLedScreenBlockEntity.clampMode(mode)) {
			case 1:
				key = "gui.stagebox.led_mode_left_to_right";
				break;
			case 2:
				key = "gui.stagebox.led_mode_still";
				break;
			case 3:
				key = "gui.stagebox.led_mode_blink";
				break;
			case 4:
				key = "gui.stagebox.led_mode_bounce";
				break;
			case 5:
				key = "gui.stagebox.led_mode_rainbow";
				break;
			case 6:
				key = "gui.stagebox.led_mode_up";
				break;
			case 7:
				key = "gui.stagebox.led_mode_down";
				break;
			case 8:
				key = "gui.stagebox.led_mode_vertical_bounce";
				break;
			case 9:
				key = "gui.stagebox.led_mode_diagonal_bounce";
				break;
			case 10:
				key = "gui.stagebox.led_mode_typewriter";
				break;
			case 11:
				key = "gui.stagebox.led_mode_wave";
				break;
			// Mode 0 and any value outside 1..11 after clampMode read as right to left.
			default:
				key = "gui.stagebox.led_mode_right_to_left";
				break;
		}
		return Component.m_237115_(key);
	}

	private static int nextEffectMode(int currentMode) {
		// This steps 0 → 1 → 2 → 0. Effect names and modes assume exactly three modes.
		return (Mth.m_14045_(currentMode, 0, 2) + 1) % 3;
	}

	private static Component getStageLightColorName(int colorRgb) {
		// Both special values are checked before masking. Otherwise 0x1000001 would show as
		// "#000001" instead of the cycle name.
		if (colorRgb == 0x1000000) {
			return Component.m_237115_("gui.stagebox.light_color_rainbow");
		}

		if (colorRgb == 0x1000001) {
			return Component.m_237115_("gui.stagebox.light_color_cycle");
		}

		MutableComponent component;
		switch (colorRgb & 0xFFFFFF) {
			case 0x32F6FF:
				component = Component.m_237115_("gui.stagebox.light_color_cyan");
				break;
			case 0x42D9FF:
				component = Component.m_237115_("gui.stagebox.light_color_blue");
				break;
			case 0x62FF9A:
				component = Component.m_237115_("gui.stagebox.light_color_green");
				break;
			case 0xB077FF:
				component = Component.m_237115_("gui.stagebox.light_color_purple");
				break;
			case 0xFF4141:
				component = Component.m_237115_("gui.stagebox.light_color_red");
				break;
			case 0xFF4FA3:
				component = Component.m_237115_("gui.stagebox.light_color_pink");
				break;
			case 0xFF9A32:
				component = Component.m_237115_("gui.stagebox.light_color_orange");
				break;
			case 0xFFD966:
				component = Component.m_237115_("gui.stagebox.light_color_yellow");
				break;
			case 0xFFFFFF:
				component = Component.m_237115_("gui.stagebox.light_color_white");
				break;
			default:
				component = Component.m_237113_("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
				break;
		}
		return component;
	}

	private static Component getStageLightEffectName(StageLightType lightType, int effectMode) {
		int clampedMode = Mth.m_14045_(effectMode, 0, 2);

		// The same mode number names a different effect for disco balls: 0 is spin or sweep, 1 is
		// sparkle or pulse, 2 is orbit or fan.
		if (lightType == StageLightType.DISCO_BALL) {
			MutableComponent component;
			switch (clampedMode) {
				case 1:
					component = Component.m_237115_("gui.stagebox.light_effect_sparkle");
					break;
				case 2:
					component = Component.m_237115_("gui.stagebox.light_effect_orbit");
					break;
				default:
					component = Component.m_237115_("gui.stagebox.light_effect_spin");
					break;
			}
			return component;
		}

		MutableComponent component;
		switch (clampedMode) {
			case 1:
				component = Component.m_237115_("gui.stagebox.light_effect_pulse");
				break;
			case 2:
				component = Component.m_237115_("gui.stagebox.light_effect_fan");
				break;
			default:
				component = Component.m_237115_("gui.stagebox.light_effect_sweep");
				break;
		}
		return component;
	}

	// 色相取相位的小数部分
	private static int rainbowColor(float phase) {
		// The result is cut to 24 bits so callers can OR in their own alpha. A phase of -0.25 also
		// lands at 0.75.
		return Mth.m_14169_(phase - Mth.m_14143_(phase), 0.85F, 1.0F) & 0xFFFFFF;
	}

	private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// The box is half-open: a point on the right or bottom edge is outside, so touching boxes
		// never both claim it.
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	private final List<AbstractWidget> musicWidgets = new ArrayList<>();
	private final List<AbstractWidget> deviceSidebarWidgets = new ArrayList<>();
	private final List<AbstractWidget> lightWidgets = new ArrayList<>();
	private final List<AbstractWidget> ledWidgets = new ArrayList<>();
	private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
	private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
	private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
	private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
	private final List<AbstractWidget> djControllerWidgets = new ArrayList<>();
	private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
	private int pixelMainColorRgb = 0x32F6FF;
	private int trackingSpotlightColor = 0xFFFFFF;
	private boolean smokeMachineActive;
	private boolean sparkFountainActive;
	/**
	 * This stores an ordinal, so it is read back through SparkFountainColor.byId rather than as
	 * RGB.
	 */
	private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();

	private <T extends AbstractWidget> T addMusicWidget(T widget) {
		// The widget is registered with the screen, and the returned instance is also kept in this
		// section's list.
		T added = this.m_142416_(widget);
		this.musicWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addDeviceSidebarWidget(T widget) {
		T added = this.m_142416_(widget);
		this.deviceSidebarWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addLightWidget(T widget) {
		T added = this.m_142416_(widget);
		this.lightWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addLedWidget(T widget) {
		T added = this.m_142416_(widget);
		this.ledWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addPixelWidget(T widget) {
		T added = this.m_142416_(widget);
		this.pixelWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addTrackingSpotlightWidget(T widget) {
		T added = this.m_142416_(widget);
		this.trackingSpotlightWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addSmokeMachineWidget(T widget) {
		T added = this.m_142416_(widget);
		this.smokeMachineWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addSparkFountainWidget(T widget) {
		T added = this.m_142416_(widget);
		this.sparkFountainWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addDjControllerWidget(T widget) {
		T added = this.m_142416_(widget);
		this.djControllerWidgets.add(added);
		return added;
	}

	private Button addMusicStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		// addStageBoxButton already registers the button, so only the section list is updated
		// here.
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.musicWidgets.add(button);
		return button;
	}

	private Button addDeviceSidebarStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.deviceSidebarWidgets.add(button);
		return button;
	}

	private Button addLightStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.lightWidgets.add(button);
		return button;
	}

	private Button addLedStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.ledWidgets.add(button);
		return button;
	}

	private Button addPixelStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.pixelWidgets.add(button);
		return button;
	}

	private Button addTrackingSpotlightStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.trackingSpotlightWidgets.add(button);
		return button;
	}

	private Button addSmokeMachineStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.smokeMachineWidgets.add(button);
		return button;
	}

	private Button addSparkFountainStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.sparkFountainWidgets.add(button);
		return button;
	}

	private Button addDjControllerStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.djControllerWidgets.add(button);
		return button;
	}

	private Button addStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		return this.m_142416_(new StageBoxButton(x, y, width, height, message, onPress, style));
	}

	private void setButtonSelected(Button button, boolean selected) {
		// Buttons that are not StageBoxButton ignore the selected state.
		if (button instanceof StageBoxButton stageBoxButton) {
			stageBoxButton.setSelected(selected);
		}
	}

	/**
	 * This must stay the inverse of sliderValueToBeamRange. 224 is the span 256 - 32, so 32 blocks
	 * maps to 0.0, 144 to 0.5 and 256 to 1.0. Changing either bound means changing both methods.
	 */
	private static double beamRangeToSliderValue(int beamRangeBlocks) {
		int clampedRange = Mth.m_14045_(beamRangeBlocks, 32, 256);
		return (clampedRange - 32) / 224.0D;
	}

	private static int sliderValueToBeamRange(double value) {
		// Rounding puts a slider value of 0.5 at 32 + 112 = 144 blocks, and a value of 0.001 at
		// 32.
		int range = 32 + (int) Math.round(Mth.m_14008_(value, 0.0D, 1.0D) * 224.0D);
		return Mth.m_14045_(range, 32, 256);
	}

	private float getVisualTime(float partialTick) {
		// Adding partialTick to the world tick count keeps animations smooth between ticks.
		// Without a level, time is just partialTick, so rainbow and pulse effects barely move.
		if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
			return (float) this.f_96541_.f_91073_.m_46467_() + partialTick;
		}

		return partialTick;
	}

	private void drawStageLightsBackground(GuiGraphics guiGraphics, int x, int y, float time) {
		int contentHeight = this.contentBottom() - 32;
		this.drawPanel(guiGraphics, x + 124, y + 32, 141, contentHeight, 0xEE111722, 0xFF253246);
		// Two 141-wide panels 147 apart leave a 6-pixel gap. The glow strips below follow those
		// bounds.
		this.drawPanel(guiGraphics, x + 124 + 147, y + 32, 141, contentHeight, 0xEE18202D, 0xFF314258);

		// The glow takes the live device color with a fixed 0x66 alpha, or a faint default when no
		// such lights are present.
		int laserGlow = this.f_97732_.hasLaserLights()
			? 0x66000000 | resolveGuiStageLightColor(this.f_97732_.getLaserColorRgb(), time, true)
			: 0x2232F6FF;
		int discoGlow = this.f_97732_.hasDiscoBallLights()
			? 0x66000000 | resolveGuiStageLightColor(this.f_97732_.getDiscoBallColorRgb(), time, false)
			: 0x22FF4FA3;

		guiGraphics.m_280509_(x + 124 + 2, y + 32 + 2, x + 124 + 139, y + 32 + 4, laserGlow);
		guiGraphics.m_280509_(x + 124 + 149, y + 32 + 2, x + 124 + 286, y + 32 + 4, discoGlow);
	}

	private void drawLedScreensBackground(GuiGraphics guiGraphics, int x, int y, float time) {
		int contentHeight = this.contentBottom() - 32;
		this.drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
		this.drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
		guiGraphics.m_280509_(x + 124 + 120, y + 52, x + 124 + 282, y + 210, 0x3305070A);

		int glow = this.ledScreens.isEmpty() ? 0x2232F6FF : 0x6632F6FF;
		guiGraphics.m_280509_(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, glow);
	}

	private void drawPixelLightsBackground(GuiGraphics guiGraphics, int x, int y, float time) {
		int contentHeight = this.contentBottom() - 32;
		this.drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
		this.drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
		guiGraphics.m_280509_(x + 124 + 120, y + 52, x + 124 + 282, y + 210, 0x3305070A);

		int color = this.getSelectedPixelGroup() == null
			? 0xFF32F6FF
			: PixelLightColor.isRainbow(this.pixelMainColorRgb)
			? rainbowColor(time * 0.018F)
			: this.pixelMainColorRgb;
		// With the wave term in -1..1, alpha swings between 0x38 (56) and 92, so the strip pulses
		// without going fully clear or opaque.
		int alpha = 0x38 + (int) ((Mth.m_14031_(time * 0.08F) + 1.0F) * 18.0F);

		// & binds tighter than | and << tighter than both, so this is (alpha << 24) | (color &
		// 0xFFFFFF). The mask stops a color's own alpha bits from corrupting the pulse.
		guiGraphics.m_280509_(
			x + 124 + 116,
			y + 32 + 2,
			x + 124 + 286,
			y + 32 + 4,
			alpha << 24 | color & 0xFFFFFF
		);
	}

	private void drawTrackingSpotlightBackground(GuiGraphics guiGraphics, int x, int y) {
		int contentHeight = this.contentBottom() - 32;
		this.drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
		this.drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
		guiGraphics.m_280509_(x + 124 + 120, y + 52, x + 124 + 282, y + 210, 0x3305070A);

		int color = this.getSelectedTrackingSpotlight() == null ? 0xFF32F6FF : this.trackingSpotlightColor;
		// The same precedence applies: the fixed 0x66 alpha is combined with the color's low 24
		// bits only.
		guiGraphics.m_280509_(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, 0x66000000 | color & 0xFFFFFF);
	}

	private void drawSmokeMachineBackground(GuiGraphics guiGraphics, int x, int y) {
		int contentHeight = this.contentBottom() - 32;
		this.drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
		this.drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
		guiGraphics.m_280509_(x + 124 + 120, y + 52, x + 124 + 282, y + 174, 0x3305070A);
		int glow = this.getSelectedSmokeMachine() == null ? 0x2232F6FF : this.smokeMachineActive ? 0x665BD6D0 : 0x333A4652;
		guiGraphics.m_280509_(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, glow);
	}

	private void drawSparkFountainBackground(GuiGraphics guiGraphics, int x, int y) {
		int contentHeight = this.contentBottom() - 32;
		this.drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
		this.drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
		guiGraphics.m_280509_(x + 124 + 120, y + 52, x + 124 + 282, y + 194, 0x3305070A);
		int color = SparkFountainColor.byId(this.sparkFountainColor).rgb();
		int glow = this.getSelectedSparkFountain() == null ? 0x22FFD25A : this.sparkFountainActive ? 0x66000000 | color : 0x333A4652;
		guiGraphics.m_280509_(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, glow);
	}

	// 循环模式只在前六种颜色之间切换
	private static int resolveGuiStageLightColor(int colorValue, float time, boolean laser) {
		if (colorValue == 0x1000000) {
			return rainbowColor(time * (laser ? 0.018F : 0.014F));
		}

		if (colorValue == 0x1000001) {
			// The cycle step lasts 18 ticks for lasers and 24 for disco balls. For example, at
			// time 100 the laser index is 100/18 = 5 (cyan) and the disco index is 100/24 = 4
			// (green). floorMod keeps the index in 0..5 even if the time is negative. Reordering
			// STAGE_LIGHT_COLORS changes this palette.
			int index = Math.floorMod((int) (time / (laser ? 18.0F : 24.0F)), 6);
			return STAGE_LIGHT_COLORS[index] & 0xFFFFFF;
		}

		return colorValue & 0xFFFFFF;
	}

	private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
		// Order matters because each fill paints over the last: border, inner fill inset by 1,
		// then a 1-pixel highlight inset by 2. Sizes under 4 give inverted rectangles.
		guiGraphics.m_280509_(x, y, x + width, y + height, borderColor);
		guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
		guiGraphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, 0x28FFFFFF);
	}

	private void drawNeonBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
		// The corners are covered by two edges each, so a translucent color looks stronger there.
		guiGraphics.m_280509_(x, y, x + width, y + 1, color);
		guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, color);
		guiGraphics.m_280509_(x, y, x + 1, y + height, color);
		guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, color);
	}

}
