// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Records what is drawn instead of drawing it. Coordinates are recorded after the pose
 * transform, i.e. in screen pixels. A draw lying wholly outside the current scissor rectangle is
 * still recorded, with clipped = true, but its text is not added to texts.
 */
public class GuiGraphics {
    /** One draw: kind is "fill", "text" or "blit". For text, x2/y2 are the end of the text. */
    public record Draw(String kind, int x1, int y1, int x2, int y2, int color, String text, boolean clipped) {
    }

    public final List<Draw> draws = new ArrayList<>();
    /** Every text drawn (and not scissored away), in order. */
    public final List<String> texts = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill", x1, y1, x2, y2, color, null);
    }

    /** drawString (component) returns the x after the text. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawString returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        int width = font.m_92895_(text);
        if (!record("text", x, y, x + width, y + Font.LINE_HEIGHT - 1, color, text).clipped()) {
            texts.add(text);
        }
        return x + width;
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString (component) */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    /** drawWordWrap: one text line per wrapped line. */
    public void m_280554_(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (String line : font.split(text.getString(), lineWidth)) {
            m_280056_(font, line, x, y, color, false);
            y += Font.LINE_HEIGHT;
        }
    }

    /** blit a region of a texture of the given size into x, y, width, height. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        record("blit", x, y, x + width, y + height, 0xFFFFFFFF, texture.toString());
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {transformX(x1, y1), transformY(x1, y1), transformX(x2, y2), transformY(x2, y2)});
    }

    /** disableScissor */
    public void m_280618_() {
        scissors.pop();
    }

    private Draw record(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        int sx1 = transformX(x1, y1), sy1 = transformY(x1, y1);
        int sx2 = transformX(x2, y2), sy2 = transformY(x2, y2);
        int[] scissor = scissors.peek();
        boolean clipped = scissor != null
                && (Math.max(sx1, sx2) <= scissor[0] || Math.min(sx1, sx2) >= scissor[2]
                || Math.max(sy1, sy2) <= scissor[1] || Math.min(sy1, sy2) >= scissor[3]);
        Draw draw = new Draw(kind, sx1, sy1, sx2, sy2, color, text, clipped);
        draws.add(draw);
        return draw;
    }

    private int transformX(int x, int y) {
        return Math.round(pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F)).x);
    }

    private int transformY(int x, int y) {
        return Math.round(pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F)).y);
    }
}
