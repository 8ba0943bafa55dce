// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * One quad of a baked model. Vertices are 4 x 8 ints: x, y, z (float bits), colour, u, v (float
 * bits), packed light, packed normal.
 */
public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite,
                     boolean shade, boolean hasAmbientOcclusion) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    /** getVertices */
    public int[] m_111303_() {
        return vertices;
    }

    /** getTintIndex; -1 when untinted */
    public int m_111305_() {
        return tintIndex;
    }

    /** getDirection */
    public Direction m_111306_() {
        return direction;
    }

    /** getSprite */
    public TextureAtlasSprite m_173410_() {
        return sprite;
    }

    /** isShade */
    public boolean m_111307_() {
        return shade;
    }

    public boolean hasAmbientOcclusion() {
        return hasAmbientOcclusion;
    }
}
