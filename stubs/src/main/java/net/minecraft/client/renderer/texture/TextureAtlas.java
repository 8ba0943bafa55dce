// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * An atlas that places each sprite, on first request, in the next free cell of a 64 x 64 grid
 * (so every sprite gets its own uv square of 1/64).
 */
public class TextureAtlas {
    private static final int CELLS = 64;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /** getSprite */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, key -> {
            int index = sprites.size() % (CELLS * CELLS);
            float u0 = (index % CELLS) / (float) CELLS;
            float v0 = (index / CELLS) / (float) CELLS;
            return new TextureAtlasSprite(location, key, u0, u0 + 1.0F / CELLS, v0, v0 + 1.0F / CELLS);
        });
    }
}
