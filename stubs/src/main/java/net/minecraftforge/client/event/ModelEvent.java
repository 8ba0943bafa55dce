// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus events of the model bake in each resource reload. */
public abstract class ModelEvent extends Event {
    /** Before baking: models to bake besides the block states' own. */
    public static class RegisterAdditional extends ModelEvent {
        private final Set<ResourceLocation> models;

        public RegisterAdditional(Set<ResourceLocation> models) {
            this.models = models;
        }

        public void register(ResourceLocation model) {
            models.add(model);
        }
    }

    /** After baking: the baked models may be replaced before the client keeps them. */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
