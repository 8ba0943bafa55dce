// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Records finished vertices in memory instead of uploading them. Elements not given before
 * endVertex keep their defaults (white, no uv, overlay/light 0, zero normal).
 */
public class BufferBuilder implements VertexConsumer {
    /** One finished vertex. Colour channels are 0..255. */
    public record Vertex(float x, float y, float z, int red, int green, int blue, int alpha,
                         float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
    }

    private final List<Vertex> vertices = new ArrayList<>();
    private float x, y, z, u, v, normalX, normalY, normalZ;
    private int red = 255, green = 255, blue = 255, alpha = 255, overlay, light;
    private boolean started;

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        started = true;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int packedOverlay) {
        this.overlay = packedOverlay;
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int packedLight) {
        this.light = packedLight;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        this.normalX = x;
        this.normalY = y;
        this.normalZ = z;
        return this;
    }

    @Override
    public void m_5752_() {
        if (!started) {
            throw new IllegalStateException("endVertex without a position");
        }
        vertices.add(new Vertex(x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ));
        red = green = blue = alpha = 255;
        u = v = normalX = normalY = normalZ = 0.0F;
        overlay = light = 0;
        started = false;
    }

    /** The vertices finished so far. */
    public List<Vertex> vertices() {
        return vertices;
    }
}
