package com.example.stagebox.client.screen;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Holds the editor values for four fixture types as plain screen fields. The slider inner classes
 * read and write them directly, and each group has its own dirty flag.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {

    /**
     * Defaults must lie inside the range their slider uses. For example, pixel speed is 1..1000,
     * tail length 1..200, smoke lifetime 40..300 and spark height 2..20.
     */
    private int pixelSpeedPercent = 50;
    private int pixelBrightnessPercent = 100;
    private int pixelTailLength = 6;
    private boolean pixelEditorDirty;

    private int trackingSpotlightRange = 64;
    private int trackingSpotlightRotationSpeed = 100;
    private int trackingSpotlightBrightness = 100;
    private int trackingSpotlightBeamSize = 55;
    private int trackingSpotlightBeamRange = 128;
    private int trackingSpotlightPan = 0;
    private int trackingSpotlightTilt = 45;
    private boolean trackingSpotlightEditorDirty;

    private int smokeMachineDensity = 100;
    private int smokeMachineOutputSpeed = 100;
    private int smokeMachineSpread = 75;
    private int smokeMachineRise = 60;
    private int smokeMachineLifetime = 120;
    private int smokeMachineFrequency = 100;
    private boolean smokeMachineEditorDirty;

    private int sparkFountainHeight = 7;
    private int sparkFountainWidth = 100;
    private int sparkFountainIntensity = 100;
    private int sparkFountainDensity = 100;
    private int sparkFountainDuration = 30;
    private int sparkFountainFrequency = 100;
    private int sparkFountainSparkle = 100;
    private boolean sparkFountainEditorDirty;

    private enum PixelSliderKind {
        SPEED,
        BRIGHTNESS,
        TAIL_LENGTH
    }

    private enum TrackingSpotlightSliderKind {
        TRACKING_RANGE,
        ROTATION_SPEED,
        BRIGHTNESS,
        BEAM_SIZE,
        BEAM_RANGE,
        PAN,
        TILT
    }

    private enum SmokeMachineSliderKind {
        DENSITY,
        OUTPUT_SPEED,
        SPREAD,
        RISE,
        LIFETIME,
        FREQUENCY
    }

    private enum SparkFountainSliderKind {
        HEIGHT,
        WIDTH,
        INTENSITY,
        DENSITY,
        DURATION,
        FREQUENCY,
        SPARKLE
    }

    /**
     * This is a non-static inner class, so every slider works on the enclosing screen's fields and
     * not on its own copy.
     */
    private class PixelLightSlider extends AbstractSliderButton {
        private final PixelSliderKind kind;

        PixelLightSlider(int x, int y, int width, int height, PixelSliderKind kind) {
            // The 0.0D passed here is only a placeholder, because syncValue() replaces it straight
            // away.
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            // kind must be assigned before syncValue(), since switching on a null enum throws
            // NullPointerException.
            syncValue();
        }

        /**
         * Copies the current field into the slider position without setting the dirty flag, so
         * pushing values in from code is not counted as a user edit.
         */
        void syncValue() {
            switch (kind) {
                // Speed uses a square-root curve so low speeds get more slider travel
                case SPEED -> this.f_93577_ = Math.sqrt(Mth.m_14008_((pixelSpeedPercent - 1) / 999.0D, 0.0D, 1.0D));
                case BRIGHTNESS -> this.f_93577_ = pixelBrightnessPercent / 100.0D;
                // Tail length 1..200 spans 199 steps. The default 6 gives 5/199 ≈ 0.0251.
                case TAIL_LENGTH -> this.f_93577_ = (pixelTailLength - 1) / 199.0D;
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // A switch statement on an enum does not have to cover every constant. A new kind
            // added without a case here silently gets no label.
            switch (kind) {
                case SPEED -> m_93666_(Component.m_237110_("gui.stagebox.pixel_speed", pixelSpeedPercent));
                case BRIGHTNESS -> m_93666_(Component.m_237110_("gui.stagebox.pixel_brightness", pixelBrightnessPercent));
                case TAIL_LENGTH -> m_93666_(Component.m_237110_("gui.stagebox.pixel_tail_length", pixelTailLength));
            }
        }

        @Override
        protected void m_5697_() {
            switch (kind) {
                // Squaring undoes the square root used in syncValue(). Speed 50 gives sqrt(49/999)
                // ≈ 0.2215, and 0.2215² × 999 ≈ 49.0, so 1 + 49 returns 50.
                case SPEED -> pixelSpeedPercent = Mth.m_14045_(1 + (int) Math.round(this.f_93577_ * this.f_93577_ * 999.0D), 1, 1000);
                case BRIGHTNESS -> pixelBrightnessPercent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
                // Worked round trip: 0.0251 × 199 ≈ 5.0, so 1 + 5 returns the tail length 6.
                case TAIL_LENGTH -> pixelTailLength = Mth.m_14045_(1 + (int) Math.round(this.f_93577_ * 199.0D), 1, 200);
            }
            // Only user-driven value changes reach this point, so the flag means the pixel
            // settings were edited in this screen.
            pixelEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // A switch expression on an enum must be exhaustive. Adding a PixelSliderKind constant
            // will not compile until it gets a colour here.
            int accent = switch (kind) {
                case SPEED -> 0xFF32F6FF;
                case BRIGHTNESS -> 0xFF62FF9A;
                case TAIL_LENGTH -> 0xFFFF4FA3;
            };
            renderStageBoxSlider(graphics, this, this.f_93577_, accent);
        }
    }

    private class SmokeMachineSlider extends AbstractSliderButton {
        private final SmokeMachineSliderKind kind;

        SmokeMachineSlider(int x, int y, int width, int height, SmokeMachineSliderKind kind) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            switch (kind) {
                case DENSITY -> this.f_93577_ = normalized(smokeMachineDensity, 10, 200);
                case OUTPUT_SPEED -> this.f_93577_ = normalized(smokeMachineOutputSpeed, 10, 200);
                case SPREAD -> this.f_93577_ = normalized(smokeMachineSpread, 0, 200);
                case RISE -> this.f_93577_ = normalized(smokeMachineRise, 0, 200);
                case LIFETIME -> this.f_93577_ = normalized(smokeMachineLifetime, 40, 300);
                case FREQUENCY -> this.f_93577_ = normalized(smokeMachineFrequency, 10, 200);
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            switch (kind) {
                case DENSITY -> m_93666_(Component.m_237110_("gui.stagebox.smoke_density", smokeMachineDensity));
                case OUTPUT_SPEED -> m_93666_(Component.m_237110_("gui.stagebox.smoke_output_speed", smokeMachineOutputSpeed));
                case SPREAD -> m_93666_(Component.m_237110_("gui.stagebox.smoke_spread", smokeMachineSpread));
                case RISE -> m_93666_(Component.m_237110_("gui.stagebox.smoke_rise", smokeMachineRise));
                // Lifetime is stored in ticks and shown in seconds
                case LIFETIME -> m_93666_(Component.m_237110_("gui.stagebox.smoke_lifetime", String.format(Locale.ROOT, "%.1f", smokeMachineLifetime / 20.0D)));
                case FREQUENCY -> m_93666_(Component.m_237110_("gui.stagebox.smoke_frequency", smokeMachineFrequency));
            }
        }

        @Override
        protected void m_5697_() {
            switch (kind) {
                case DENSITY -> smokeMachineDensity = denormalized(this.f_93577_, 10, 200);
                case OUTPUT_SPEED -> smokeMachineOutputSpeed = denormalized(this.f_93577_, 10, 200);
                case SPREAD -> smokeMachineSpread = denormalized(this.f_93577_, 0, 200);
                case RISE -> smokeMachineRise = denormalized(this.f_93577_, 0, 200);
                case LIFETIME -> smokeMachineLifetime = denormalized(this.f_93577_, 40, 300);
                case FREQUENCY -> smokeMachineFrequency = denormalized(this.f_93577_, 10, 200);
            }
            smokeMachineEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case DENSITY, LIFETIME -> 0xFF32F6FF;
                case OUTPUT_SPEED, FREQUENCY -> 0xFFFF4FA3;
                case SPREAD, RISE -> 0xFF62FF9A;
            };
            renderStageBoxSlider(graphics, this, this.f_93577_, accent, true);
        }

        private static double normalized(int value, int min, int max) {
            // The double cast stops integer division, which would only ever yield 0 or 1. Callers
            // must pass max > min, because min == max divides by zero and gives NaN or infinity.
            return Mth.m_14008_((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        private static int denormalized(double value, int min, int max) {
            // Example: tracking range 64 on 8..256 normalizes to 56/248 ≈ 0.2258, and 8 +
            // round(0.2258 × 248) = 8 + 56 returns 64.
            return Mth.m_14045_(min + (int) Math.round(Mth.m_14008_(value, 0.0D, 1.0D) * (max - min)), min, max);
        }
    }

    private class SparkFountainSlider extends AbstractSliderButton {
        private final SparkFountainSliderKind kind;

        SparkFountainSlider(int x, int y, int width, int height, SparkFountainSliderKind kind) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            switch (kind) {
                case HEIGHT -> this.f_93577_ = normalized(sparkFountainHeight, 2, 20);
                case WIDTH -> this.f_93577_ = normalized(sparkFountainWidth, 25, 200);
                case INTENSITY -> this.f_93577_ = normalized(sparkFountainIntensity, 10, 200);
                case DENSITY -> this.f_93577_ = densityNormalized(sparkFountainDensity);
                case DURATION -> this.f_93577_ = normalized(sparkFountainDuration, 5, 100);
                case FREQUENCY -> this.f_93577_ = normalized(sparkFountainFrequency, 10, 200);
                case SPARKLE -> this.f_93577_ = normalized(sparkFountainSparkle, 0, 200);
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            switch (kind) {
                case HEIGHT -> m_93666_(Component.m_237110_("gui.stagebox.spark_height", sparkFountainHeight));
                case WIDTH -> m_93666_(Component.m_237110_("gui.stagebox.spark_width", sparkFountainWidth));
                case INTENSITY -> m_93666_(Component.m_237110_("gui.stagebox.spark_intensity", sparkFountainIntensity));
                case DENSITY -> m_93666_(Component.m_237110_("gui.stagebox.spark_density", sparkFountainDensity));
                // Duration is stored in ticks and shown in seconds
                case DURATION -> m_93666_(Component.m_237110_("gui.stagebox.spark_duration", String.format(Locale.ROOT, "%.2f", sparkFountainDuration / 20.0D)));
                case FREQUENCY -> m_93666_(Component.m_237110_("gui.stagebox.spark_frequency", sparkFountainFrequency));
                case SPARKLE -> m_93666_(Component.m_237110_("gui.stagebox.spark_sparkle", sparkFountainSparkle));
            }
        }

        @Override
        protected void m_5697_() {
            switch (kind) {
                case HEIGHT -> sparkFountainHeight = denormalized(this.f_93577_, 2, 20);
                case WIDTH -> sparkFountainWidth = denormalized(this.f_93577_, 25, 200);
                case INTENSITY -> sparkFountainIntensity = denormalized(this.f_93577_, 10, 200);
                case DENSITY -> sparkFountainDensity = densityDenormalized(this.f_93577_);
                case DURATION -> sparkFountainDuration = denormalized(this.f_93577_, 5, 100);
                case FREQUENCY -> sparkFountainFrequency = denormalized(this.f_93577_, 10, 200);
                case SPARKLE -> sparkFountainSparkle = denormalized(this.f_93577_, 0, 200);
            }
            sparkFountainEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case HEIGHT, DENSITY -> 0xFF32F6FF;
                case WIDTH, DURATION -> 0xFF62FF9A;
                case INTENSITY -> 0xFFFFA64D;
                case FREQUENCY, SPARKLE -> 0xFFFF4FA3;
            };
            renderStageBoxSlider(graphics, this, this.f_93577_, accent, true);
        }

        private static double normalized(int value, int min, int max) {
            return Mth.m_14008_((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        private static int denormalized(double value, int min, int max) {
            return Mth.m_14045_(min + (int) Math.round(Mth.m_14008_(value, 0.0D, 1.0D) * (max - min)), min, max);
        }

        // Lower half of the slider covers 10-200, upper half covers 200-1000
        private static double densityNormalized(int density) {
            // Worked values: 10 gives 0.0, 105 gives 0.25, 200 gives 0.5 and 1000 gives 1.0. One
            // step in the lower half is worth far less density than one step in the upper half.
            int clamped = Mth.m_14045_(density, 10, 1000);
            if (clamped <= 200) {
                return 0.5D * (clamped - 10) / 190.0D;
            }
            // Example: density 600 gives 0.5 + 0.5 × 400/800 = 0.75.
            return 0.5D + 0.5D * (clamped - 200.0D) / 800.0D;
        }

        private static int densityDenormalized(double sliderValue) {
            double clamped = Mth.m_14008_(sliderValue, 0.0D, 1.0D);
            // Exactly 0.5 takes this lower branch, whose result is held to 10..200. The upper
            // branch starts from 200, so both halves share the 200 end point and the value has no
            // jump at the midpoint.
            if (clamped <= 0.5D) {
                return Mth.m_14045_((int) Math.round(Mth.m_14139_(clamped * 2.0D, 10.0D, 200.0D)), 10, 200);
            }
            return Mth.m_14045_((int) Math.round(Mth.m_14139_((clamped - 0.5D) * 2.0D, 200.0D, 1000.0D)), 200, 1000);
        }
    }

    private class TrackingSpotlightSlider extends AbstractSliderButton {
        private final TrackingSpotlightSliderKind kind;

        TrackingSpotlightSlider(int x, int y, int width, int height, TrackingSpotlightSliderKind kind) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            switch (kind) {
                // Tracking range and beam range share the 8..256 span. The defaults 64 and 128 sit
                // at about 0.226 and 0.484.
                case TRACKING_RANGE -> this.f_93577_ = normalized(trackingSpotlightRange, 8, 256);
                case ROTATION_SPEED -> this.f_93577_ = normalized(trackingSpotlightRotationSpeed, 10, 300);
                case BRIGHTNESS -> this.f_93577_ = normalized(trackingSpotlightBrightness, 0, 200);
                case BEAM_SIZE -> this.f_93577_ = normalized(trackingSpotlightBeamSize, 10, 200);
                case BEAM_RANGE -> this.f_93577_ = normalized(trackingSpotlightBeamRange, 8, 256);
                // Pan runs from -180 to 180, so the default 0 lands exactly in the middle at 0.5.
                case PAN -> this.f_93577_ = normalized(trackingSpotlightPan, -180, 180);
                // Tilt runs from -15 to 90, a span of 105. The default 45 maps to 60/105 ≈ 0.571.
                case TILT -> this.f_93577_ = normalized(trackingSpotlightTilt, -15, 90);
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            switch (kind) {
                case TRACKING_RANGE -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_tracking_range_short", trackingSpotlightRange));
                case ROTATION_SPEED -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_rotation_speed_short", trackingSpotlightRotationSpeed));
                case BRIGHTNESS -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_brightness_short", trackingSpotlightBrightness));
                case BEAM_SIZE -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_beam_size_short", trackingSpotlightBeamSize));
                case BEAM_RANGE -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_beam_range", trackingSpotlightBeamRange));
                case PAN -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_pan", trackingSpotlightPan));
                case TILT -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_tilt", trackingSpotlightTilt));
            }
        }

        @Override
        protected void m_5697_() {
            switch (kind) {
                case TRACKING_RANGE -> trackingSpotlightRange = denormalized(this.f_93577_, 8, 256);
                case ROTATION_SPEED -> trackingSpotlightRotationSpeed = denormalized(this.f_93577_, 10, 300);
                case BRIGHTNESS -> trackingSpotlightBrightness = denormalized(this.f_93577_, 0, 200);
                case BEAM_SIZE -> trackingSpotlightBeamSize = denormalized(this.f_93577_, 10, 200);
                case BEAM_RANGE -> trackingSpotlightBeamRange = denormalized(this.f_93577_, 8, 256);
                case PAN -> trackingSpotlightPan = denormalized(this.f_93577_, -180, 180);
                case TILT -> trackingSpotlightTilt = denormalized(this.f_93577_, -15, 90);
            }
            // Every tracking spotlight slider shares this one flag, so the screen cannot tell
            // which setting was changed, only that one was.
            trackingSpotlightEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Like the other accent switches, this one must name every TrackingSpotlightSliderKind
            // constant, or the code fails to compile.
            int accent = switch (kind) {
                case TRACKING_RANGE, BEAM_RANGE -> 0xFF32F6FF;
                case ROTATION_SPEED, PAN, TILT -> 0xFFFF4FA3;
                case BRIGHTNESS, BEAM_SIZE -> 0xFF62FF9A;
            };
            renderStageBoxSlider(graphics, this, this.f_93577_, accent, true);
        }

        private static double normalized(int value, int min, int max) {
            return Mth.m_14008_((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        private static int denormalized(double value, int min, int max) {
            return Mth.m_14045_(min + (int) Math.round(Mth.m_14008_(value, 0.0D, 1.0D) * (max - min)), min, max);
        }
    }
}
