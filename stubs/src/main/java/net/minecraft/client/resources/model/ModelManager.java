// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.resources.ResourceLocation;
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
     * model location, and one for each extra id. The stand-in reads no model files, so each baked
     * model is empty.
     */
    public Map<ResourceLocation, BakedModel> bakeModels(Set<ResourceLocation> extra) {
        Map<ResourceLocation, BakedModel> baked = new HashMap<>();
        for (Block block : ForgeRegistries.BLOCKS.getValues()) {
            for (BlockState state : block.m_49965_().m_61056_()) {
                baked.put(BlockModelShaper.m_110895_(state), new SimpleBakedModel(List.of()));
            }
        }
        for (ResourceLocation id : extra) {
            baked.put(id, new SimpleBakedModel(List.of()));
        }
        return baked;
    }

    /** Keeps the models of a finished bake in place of the previous ones. */
    public void apply(Map<ResourceLocation, BakedModel> baked) {
        models.clear();
        models.putAll(baked);
    }
}
