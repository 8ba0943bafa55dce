// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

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
}
