package com.example.stagebox.client.renderer;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Draws an LED wall's text. Only the group's root draws, for the whole wall, in the group's text
 * viewport on the front face; other members and a switched-off wall draw nothing. The text moves
 * by the wall's mode at its speed over game time, and a glyph is drawn only while it lies wholly
 * inside the viewport. The text scale sets the line height, capped at the viewport's height and,
 * for modes that do not move the text sideways, at the size that fits the viewport's width.
 */
public final class StageLedScreenBlockEntityRenderer implements BlockEntityRenderer<StageLedScreenBlockEntity> {
    /** A text line is half a block tall at 100 % text scale, and never taller than the viewport. */
    private static final float LINE_HEIGHT_AT_FULL_SCALE = 0.5F;
    /** Text sits this far in front of the front face so it does not fight with it. */
    private static final float FACE_OFFSET = 0.01F;
    private static final float EPSILON = 1.0E-4F;
    // Rates at 100 % speed; every mode scales them by speed / 100.
    private static final double SCROLL_BLOCKS_PER_SECOND = 4.0D;
    private static final double BLINKS_PER_SECOND = 4.0D;
    private static final double TYPED_CHARS_PER_SECOND = 12.0D;
    /** The typewriter holds the full text this many character steps before starting over. */
    private static final int TYPEWRITER_HOLD_STEPS = 10;
    private static final double WAVES_PER_SECOND = 2.0D;
    private static final double WAVE_PHASE_PER_GLYPH = 0.6D;
    private static final double HUE_TURNS_PER_SECOND = 1.0D;
    /** The rainbow mode spreads hues along the text by this much of a turn per glyph. */
    private static final double HUE_STEP_PER_GLYPH = 0.08D;
    private static final int FULL_BRIGHT = LightTexture.m_109885_(15, 15);

    private final Font font;

    public StageLedScreenBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
    }

    @Override
    public void m_6922_(StageLedScreenBlockEntity screen, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = screen.getCachedGroupInfo();
        // Settings live on the root, so the root alone draws the whole wall.
        if (groupInfo == null || !groupInfo.isRoot(screen.m_58899_()) || !screen.isScreenOn()
                || screen.getBrightnessPercent() <= 0) {
            return;
        }

        String text = screen.getRenderedText();
        int[] codePoints = text.codePoints().toArray();
        String[] glyphs = new String[codePoints.length];
        float[] glyphX = new float[codePoints.length];
        int textPixels = 0;
        for (int i = 0; i < codePoints.length; i++) {
            glyphs[i] = new String(Character.toChars(codePoints[i]));
            glyphX[i] = textPixels;
            textPixels += font.m_92895_(glyphs[i]);
        }

        // Viewport edges in wall units: columns to the right of the root, rows up from it.
        StageLedScreenBlockEntity.LedTextViewport viewport = groupInfo.textViewport();
        float left = viewport.x();
        float right = viewport.x() + viewport.width();
        float bottom = viewport.y() - viewport.height() * 0.5F;
        float top = viewport.y() + viewport.height() * 0.5F;
        int mode = screen.getMode();
        // Wall units per font pixel.
        float pixel = Math.min(LINE_HEIGHT_AT_FULL_SCALE * screen.getTextScalePercent() / 100.0F,
                viewport.height()) / font.f_92710_;
        if (!movesSideways(mode) && textPixels > 0) {
            // Text that never moves sideways would stay cut at the edges, so it shrinks to fit.
            pixel = Math.min(pixel, viewport.width() / textPixels);
        }
        float textWidth = textPixels * pixel;
        float lineHeight = font.f_92710_ * pixel;

        double seconds = ((double) screen.m_58904_().m_46467_() + partialTick) / 20.0D;
        double speed = screen.getSpeedPercent() / 100.0D;
        double travel = seconds * speed * SCROLL_BLOCKS_PER_SECOND;

        // Where the line starts (its left edge) and its top edge, before per-glyph effects.
        float startX = left + (viewport.width() - textWidth) * 0.5F;
        float lineTop = viewport.y() + lineHeight * 0.5F;
        switch (mode) {
            case StageLedScreenBlockEntity.MODE_RIGHT_TO_LEFT ->
                    startX = right - (float) (travel % (viewport.width() + textWidth));
            case StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT ->
                    startX = left - textWidth + (float) (travel % (viewport.width() + textWidth));
            case StageLedScreenBlockEntity.MODE_BOUNCE ->
                    startX = left + bounce(travel, viewport.width() - textWidth);
            // Up and down stay within the viewport and start over at the far edge, since a line
            // only partly inside is not drawn at all.
            case StageLedScreenBlockEntity.MODE_UP ->
                    lineTop = bottom + lineHeight + rise(travel, viewport.height() - lineHeight);
            case StageLedScreenBlockEntity.MODE_DOWN ->
                    lineTop = top - rise(travel, viewport.height() - lineHeight);
            case StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE ->
                    lineTop = bottom + lineHeight + bounce(travel, viewport.height() - lineHeight);
            case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> {
                // One distance on both axes, so the text travels at 45 degrees between the edges.
                startX = left + bounce(travel, viewport.width() - textWidth);
                lineTop = bottom + lineHeight + bounce(travel, viewport.height() - lineHeight);
            }
            case StageLedScreenBlockEntity.MODE_BLINK -> {
                if ((seconds * speed * BLINKS_PER_SECOND) % 1.0D >= 0.5D) {
                    return;
                }
            }
            default -> {
            }
        }

        int visibleGlyphs = glyphs.length;
        if (mode == StageLedScreenBlockEntity.MODE_TYPEWRITER) {
            int step = (int) (seconds * speed * TYPED_CHARS_PER_SECOND % (glyphs.length + TYPEWRITER_HOLD_STEPS));
            visibleGlyphs = Math.min(glyphs.length, step);
        }
        // The wave bobs glyphs in the room the line leaves free in the viewport.
        float waveAmplitude = (viewport.height() - lineHeight) * 0.5F;
        double huePhase = seconds * speed * HUE_TURNS_PER_SECOND;
        int brightness = screen.getBrightnessPercent();

        pose.m_85836_();
        pose.m_252880_(0.5F, 0.5F, 0.5F);
        // Local +Z now leaves the front face, +X runs to the wall's right and +Y up.
        pose.m_252781_(Axis.f_252436_.m_252977_(-screen.getFacing().m_122435_()));
        // Origin at the root's front face, bottom left as seen from the front: wall units from here.
        pose.m_252880_(-0.5F, -0.5F, 0.5F + FACE_OFFSET);
        // Font pixels from here on; the font's y runs downward.
        pose.m_85841_(pixel, -pixel, pixel);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i < visibleGlyphs; i++) {
            float glyphLeft = startX + glyphX[i] * pixel;
            float glyphRight = glyphLeft + font.m_92895_(glyphs[i]) * pixel;
            float glyphTop = lineTop;
            if (mode == StageLedScreenBlockEntity.MODE_WAVE) {
                glyphTop += waveAmplitude * (float) Math.sin(
                        Math.PI * 2.0D * seconds * speed * WAVES_PER_SECOND + i * WAVE_PHASE_PER_GLYPH);
            }
            if (glyphLeft < left - EPSILON || glyphRight > right + EPSILON
                    || glyphTop - lineHeight < bottom - EPSILON || glyphTop > top + EPSILON) {
                continue;
            }
            int rgb;
            if (mode == StageLedScreenBlockEntity.MODE_RAINBOW) {
                rgb = hue(huePhase + i * HUE_STEP_PER_GLYPH);
            } else if (screen.getColorRgb() == StageLedScreenBlockEntity.RAINBOW_COLOR) {
                rgb = hue(huePhase);
            } else {
                rgb = screen.getColorRgb();
            }
            font.m_271703_(glyphs[i], glyphLeft / pixel, -glyphTop / pixel, 0xFF000000 | dim(rgb, brightness),
                    false, matrix, buffers, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        }
        pose.m_85849_();
    }

    /** The root's text spans the whole wall, past its own block. */
    @Override
    public boolean m_5932_(StageLedScreenBlockEntity screen) {
        return true;
    }

    /** Whether the mode carries the text sideways, so a line wider than the viewport is shown. */
    private static boolean movesSideways(int mode) {
        return mode == StageLedScreenBlockEntity.MODE_RIGHT_TO_LEFT
                || mode == StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT
                || mode == StageLedScreenBlockEntity.MODE_BOUNCE
                || mode == StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE;
    }

    /** From 0 up to range as distance grows, then from 0 again; 0 when there is no room. */
    private static float rise(double distance, float range) {
        return range < EPSILON ? 0.0F : (float) (distance % range);
    }

    /**
     * Back and forth between 0 and range (which may be negative) as distance grows. Example: range
     * 2 gives 0, 1, 2, 1, 0 for distances 0 to 4.
     */
    private static float bounce(double distance, float range) {
        float span = Math.abs(range);
        if (span < EPSILON) {
            return 0.0F;
        }
        float phase = (float) (distance % (2.0D * span));
        return Math.signum(range) * (phase <= span ? phase : 2.0F * span - phase);
    }

    /** Full-saturation colour at a hue phase in turns; only the fraction counts. */
    private static int hue(double phase) {
        return Mth.m_14169_((float) (phase - Math.floor(phase)), 1.0F, 1.0F) & 0xFFFFFF;
    }

    /** Scales each channel by brightness percent. Example: 0xFF8040 at 50 gives 0x7F4020. */
    private static int dim(int rgb, int brightnessPercent) {
        int red = (rgb >> 16 & 0xFF) * brightnessPercent / 100;
        int green = (rgb >> 8 & 0xFF) * brightnessPercent / 100;
        int blue = (rgb & 0xFF) * brightnessPercent / 100;
        return red << 16 | green << 8 | blue;
    }
}
