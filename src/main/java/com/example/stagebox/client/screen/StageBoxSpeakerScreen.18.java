package com.example.stagebox.client.screen;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.client.sound.StageBoxOggAudioCache;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageLightControlPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Screen state lives in these fields, and the sliders read and write them. The LED values stay on
 * this screen, while volume, light and seek changes are sent as updates.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private int ledSpeedPercent = 45;
    private int ledBrightnessPercent = 100;
    private int ledTextScalePercent = 100;
    private int volumePercent = 100;

    /**
     * Playback position shown while the user drags the progress slider. The field durationTicks at
     * or below zero means no known length.
     */
    private int displayPlaybackTicks;
    private int durationTicks;

    private enum LedSliderKind {
        SPEED,
        BRIGHTNESS,
        TEXT_SCALE
    }

    private class LedScreenSlider extends AbstractSliderButton {
        private final LedSliderKind kind;

        LedScreenSlider(int x, int y, int width, int height, LedSliderKind kind) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        /**
         * Pushes the current percent field into the slider position and label. It writes the
         * position directly, without clamping it.
         */
        void syncValue() {
            // Text scale covers 50..2000 percent across the slider
            double value = switch (kind) {
                case SPEED -> ledSpeedPercent / 100.0D;
                case BRIGHTNESS -> ledBrightnessPercent / 100.0D;
                // For example, 100 percent gives 50 / 1950, about 0.026, and 2000 percent gives
                // 1.0.
                case TEXT_SCALE -> (ledTextScalePercent - 50) / 1950.0D;
            };
            this.f_93577_ = value;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            switch (kind) {
                case SPEED -> m_93666_(Component.m_237110_("gui.stagebox.led_speed", ledSpeedPercent));
                case BRIGHTNESS -> m_93666_(Component.m_237110_("gui.stagebox.led_brightness", ledBrightnessPercent));
                case TEXT_SCALE -> m_93666_(Component.m_237110_("gui.stagebox.led_text_scale", ledTextScalePercent));
            }
        }

        /**
         * Only the local LED fields change here. Each value passes through the block entity
         * clamps, so it stays within the range that entity accepts.
         */
        @Override
        protected void m_5697_() {
            switch (kind) {
                case SPEED -> ledSpeedPercent = StageLedScreenBlockEntity.clampSpeed((int) Math.round(this.f_93577_ * 100.0D));
                case BRIGHTNESS -> ledBrightnessPercent = StageLedScreenBlockEntity.clampBrightness((int) Math.round(this.f_93577_ * 100.0D));
                // Inverse of the mapping in syncValue. Position 0.5 gives 50 + 975, which is 1025
                // percent.
                case TEXT_SCALE -> ledTextScalePercent = StageLedScreenBlockEntity.clampTextScale(50 + (int) Math.round(Mth.m_14008_(this.f_93577_, 0.0D, 1.0D) * 1950.0D));
            }
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case SPEED -> -13437185;
                case BRIGHTNESS -> -10289254;
                case TEXT_SCALE -> -45149;
            };
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, accent);
        }
    }
    private class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int width, int height, int volumePercent) {
            // Volume is clamped to 0..100 both when it is set and when it is read back, so the
            // label and the sent value always agree.
            super(x, y, width, height, Component.m_237119_(), Mth.m_14045_(volumePercent, 0, 100) / 100.0D);
            m_5695_();
        }

        void setVolumePercent(int volumePercent) {
            this.f_93577_ = Mth.m_14045_(volumePercent, 0, 100) / 100.0D;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            m_93666_(Component.m_237110_("gui.stagebox.volume", percent));
        }

        /**
         * An update is sent on every value change, not only on release.
         */
        @Override
        protected void m_5697_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            sendVolumeUpdate(percent);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, -13437185);
        }
    }

    private class StageLightSpeedSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightSpeedSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0.5D);
            this.lightType = lightType;
            m_5695_();
        }

        /**
         * Speed runs from 1 to 300 percent across the slider. For example, 100 gives 99 / 299,
         * about 0.331.
         */
        void setSpeedPercent(int speedPercent) {
            this.f_93577_ = (Mth.m_14045_(speedPercent, 1, 300) - 1) / 299.0D;
            m_5695_();
        }

        /**
         * The starting position 0.5 reads as 1 + round(149.5), which is 151.
         */
        private int speedPercent() {
            return 1 + (int) Math.round(this.f_93577_ * 299.0D);
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_("gui.stagebox.light_speed", speedPercent()));
        }

        @Override
        protected void m_5697_() {
            sendLightControl(lightType, StageLightControlPacket.Action.SPEED, speedPercent());
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = lightType == StageLightType.DISCO_BALL
                    ? -45149
                    : -13437185;
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, accent);
        }
    }

    private class StageLightBrightnessSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightBrightnessSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 1.0D);
            this.lightType = lightType;
            m_5695_();
        }

        void setBrightnessPercent(int brightnessPercent) {
            this.f_93577_ = Mth.m_14045_(brightnessPercent, 0, 100) / 100.0D;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            m_93666_(Component.m_237110_("gui.stagebox.light_brightness", percent));
        }

        @Override
        protected void m_5697_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            sendLightControl(lightType, StageLightControlPacket.Action.BRIGHTNESS, percent);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, -10289254);
        }
    }

    private class StageLightBeamSizeSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightBeamSizeSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0.65D);
            this.lightType = lightType;
            m_5695_();
        }

        void setBeamSizePercent(int beamSizePercent) {
            this.f_93577_ = Mth.m_14045_(beamSizePercent, 0, 100) / 100.0D;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            m_93666_(Component.m_237110_("gui.stagebox.light_beam_size", percent));
        }

        @Override
        protected void m_5697_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            sendLightControl(lightType, StageLightControlPacket.Action.BEAM_SIZE, percent);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, -22963);
        }
    }

    private class StageLightBeamRangeSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        /**
         * The label and the sent value both convert through sliderValueToBeamRange, so they show
         * the same block count. The starting position corresponds to 128 blocks.
         */
        StageLightBeamRangeSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), beamRangeToSliderValue(128));
            this.lightType = lightType;
            m_5695_();
        }

        void setBeamRangeBlocks(int beamRangeBlocks) {
            this.f_93577_ = beamRangeToSliderValue(beamRangeBlocks);
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int blocks = sliderValueToBeamRange(this.f_93577_);
            m_93666_(Component.m_237110_("gui.stagebox.light_beam_range", blocks));
        }

        @Override
        protected void m_5697_() {
            sendLightControl(lightType, StageLightControlPacket.Action.BEAM_RANGE, sliderValueToBeamRange(this.f_93577_));
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, -9647105);
        }
    }

    /**
     * Dragging only moves the local display. One seek goes out on release, and the seeking flag
     * stays true from click to release.
     */
    private class ProgressSlider extends AbstractSliderButton {
        private boolean seeking;

        ProgressSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            m_5695_();
        }

        boolean isSeeking() {
            return seeking;
        }

        /**
         * The parameter only places the slider. The label and ticksFromValue read the screen's
         * durationTicks field instead.
         */
        void setProgressTicks(int playbackTicks, int durationTicks) {
            if (durationTicks > 0) {
                this.f_93577_ = Mth.m_14008_(playbackTicks / (double) durationTicks, 0.0D, 1.0D);
            } else {
                this.f_93577_ = 0.0D;
            }
            m_5695_();
        }

        /**
         * The flag is set before super so the value change it causes happens while seeking is
         * already true.
         */
        @Override
        public void m_5716_(double mouseX, double mouseY) {
            seeking = true;
            super.m_5716_(mouseX, mouseY);
        }

        @Override
        protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
            super.m_7212_(mouseX, mouseY, dragX, dragY);
        }

        @Override
        public void m_7691_(double mouseX, double mouseY) {
            // Seek is sent only once the drag or click is released
            if (seeking) {
                seeking = false;
                sendSeekUpdate(ticksFromValue());
            }
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237113_(StageBoxOggAudioCache.formatTicks(ticksFromValue())
                    + " / "
                    + StageBoxOggAudioCache.formatTicks(durationTicks)));
        }

        /**
         * Changes the displayed time only. Nothing is sent until release.
         */
        @Override
        protected void m_5697_() {
            displayPlaybackTicks = ticksFromValue();
            m_5695_();
        }

        /**
         * With no known duration, every position maps to tick 0.
         */
        private int ticksFromValue() {
            if (durationTicks <= 0) {
                return 0;
            }
            // The upper bound is one tick before the end. For example, with duration 1200 and
            // position 1.0, the seek goes to 1199.
            return Mth.m_14045_((int) Math.round(this.f_93577_ * durationTicks), 0, Math.max(0, durationTicks - 1));
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, -45149);
        }
    }

    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accentColor) {
        renderStageBoxSlider(guiGraphics, slider, value, accentColor, false);
    }

    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accentColor, boolean fitMessage) {
        int x = slider.m_252754_();
        int y = slider.m_252907_();
        int width = slider.m_5711_();
        int height = slider.m_93694_();

        // The panel and label are drawn dimmer when f_93623_ is false.
        drawPanel(guiGraphics, x, y, width, height, -300869854, slider.f_93623_ ? -13548968 : -15064528);

        // The track is inset 6 px on each side, sits 6 px above the bottom, and is 3 px tall. For
        // example, width 150 gives a 138 px track.
        int trackX = x + 6;
        int trackY = y + height - 6;
        int trackWidth = width - 12;
        guiGraphics.m_280509_(trackX, trackY, trackX + trackWidth, trackY + 3, -14339514);

        // The value is clamped so the fill and knob never leave the track. For example, 0.5 on a
        // 138 px track fills 69 px.
        int filled = (int) Math.round(trackWidth * Mth.m_14008_(value, 0.0D, 1.0D));
        guiGraphics.m_280509_(trackX, trackY, trackX + filled, trackY + 3, accentColor);

        // The knob is 5 px wide, centred on the fill end, and extends 2 px above and below the
        // track.
        int knobX = trackX + filled;
        guiGraphics.m_280509_(knobX - 2, trackY - 2, knobX + 3, trackY + 5, -1);

        int textColor = slider.f_93623_ ? -1 : -9997436;
        int messageWidth = this.f_96547_.m_92852_(slider.m_6035_());
        // Shrink the label to fit when requested and it is wider than the slider
        if (fitMessage && messageWidth > width - 4) {
            // For example, a 100 px slider with a 128 px label gives a scale of 96 / 128 = 0.75.
            float scale = (width - 4) / (float) messageWidth;
            guiGraphics.m_280168_().m_85836_();
            // The pose is translated to the label centre before scaling, so the text drawn at 0,0
            // stays centred and only shrinks. The push and pop must stay paired.
            guiGraphics.m_280168_().m_252880_(x + width / 2.0F, y + 4.0F, 0.0F);
            guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
            guiGraphics.m_280653_(
                    this.f_96547_,
                    slider.m_6035_(),
                    0,
                    0,
                    textColor
            );
            guiGraphics.m_280168_().m_85849_();
        } else {
            guiGraphics.m_280653_(
                    this.f_96547_,
                    slider.m_6035_(),
                    x + width / 2,
                    y + 4,
                    textColor
            );
        }
    }
}
