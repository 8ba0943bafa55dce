// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * A fixed-width font: every character is CHAR_WIDTH pixels wide, lines are LINE_HEIGHT apart.
 * Text drawn into a buffer source becomes one quad per character in the TEXT render type; the
 * font's "texture" is addressed by code point, so each vertex's u is its character's code point.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public static final int LINE_HEIGHT = 9;
    /** The render type text is drawn with: position, colour, uv (code point) and light. */
    public static final RenderType TEXT = RenderType.m_173215_("text",
            new VertexFormat("position", "color", "uv0", "uv2"), VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_().m_110691_(false));

    /** lineHeight */
    public final int f_92710_ = LINE_HEIGHT;

    /**
     * drawInBatch: one quad per character, CHAR_WIDTH x LINE_HEIGHT from (x, y) with y downward,
     * placed by the matrix, in the ARGB colour and packed light given. Shadow and background are
     * not drawn. Returns the x after the text.
     */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        VertexConsumer consumer = buffers.m_6299_(TEXT);
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        int alpha = color >>> 24;
        float left = x;
        for (int codePoint : text.codePoints().toArray()) {
            float right = left + CHAR_WIDTH;
            float[][] corners = {{left, y}, {left, y + LINE_HEIGHT}, {right, y + LINE_HEIGHT}, {right, y}};
            for (float[] corner : corners) {
                consumer.m_252986_(matrix, corner[0], corner[1], 0.0F).m_6122_(red, green, blue, alpha)
                        .m_7421_(codePoint, 0.0F).m_85969_(packedLight).m_5752_();
            }
            left = right;
        }
        return (int) left;
    }

    /** How text in the world is drawn against what is behind it. */
    public enum DisplayMode {
        NORMAL
    }

    /** width of a string */
    public int m_92895_(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** width of a component's text */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest start of the text that fits in maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, chars);
    }

    /** Breaks text into lines no wider than maxWidth, at spaces where possible. */
    public List<String> split(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    lines.add(rest.substring(0, perLine));
                    rest = rest.substring(perLine);
                } else {
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(rest);
        }
        return lines;
    }
}
