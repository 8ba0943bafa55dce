// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** The baked models by id; an id with no model gives the empty missing model. */
public class ModelManager {
    private final BakedModel missingModel = new SimpleBakedModel(List.of());
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    public void register(ResourceLocation id, BakedModel model) {
        models.put(id, model);
    }

    /** getModel */
    public BakedModel getModel(ResourceLocation id) {
        return models.getOrDefault(id, missingModel);
    }

    /**
     * The bake of a resource reload: a model for every state of every registered block, under its
     * model location, and one for each extra id. The stand-in reads no model files, so each block
     * state's model is empty; an extra id (asked for by name, and the mod ships no file for it)
     * bakes as the game's missing model, a full cube.
     */
    public Map<ResourceLocation, BakedModel> bakeModels(Set<ResourceLocation> extra) {
        Map<ResourceLocation, BakedModel> baked = new HashMap<>();
        for (Block block : ForgeRegistries.BLOCKS.getValues()) {
            for (BlockState state : block.m_49965_().m_61056_()) {
                baked.put(BlockModelShaper.m_110895_(state), new SimpleBakedModel(List.of()));
            }
        }
        for (ResourceLocation id : extra) {
            baked.put(id, missingCube());
        }
        return baked;
    }

    /** A unit cube: per side one untinted quad with the missing sprite, x, y, z from 0 to 1. */
    private static BakedModel missingCube() {
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_)
                .apply(new ResourceLocation("minecraft", "missingno"));
        int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction side : Direction.values()) {
            int axis = side.m_122434_().ordinal();
            int[] data = new int[32];
            for (int vertex = 0; vertex < 4; vertex++) {
                float[] position = new float[3];
                position[axis] = side.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0F : 0.0F;
                position[(axis + 1) % 3] = corners[vertex][0];
                position[(axis + 2) % 3] = corners[vertex][1];
                int offset = vertex * 8;
                data[offset] = Float.floatToIntBits(position[0]);
                data[offset + 1] = Float.floatToIntBits(position[1]);
                data[offset + 2] = Float.floatToIntBits(position[2]);
                data[offset + 3] = -1;
                data[offset + 4] = Float.floatToIntBits(corners[vertex][0] == 0 ? sprite.m_118409_() : sprite.m_118410_());
                data[offset + 5] = Float.floatToIntBits(corners[vertex][1] == 0 ? sprite.m_118411_() : sprite.m_118412_());
                data[offset + 7] = (side.m_122429_() * 127 & 0xFF) | (side.m_122430_() * 127 & 0xFF) << 8
                        | (side.m_122431_() * 127 & 0xFF) << 16;
            }
            quads.add(new BakedQuad(data, -1, side, sprite, true, true));
        }
        return new SimpleBakedModel(quads);
    }

    /** Keeps the models of a finished bake in place of the previous ones. */
    public void apply(Map<ResourceLocation, BakedModel> baked) {
        models.clear();
        models.putAll(baked);
    }
}
