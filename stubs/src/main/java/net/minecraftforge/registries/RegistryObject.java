// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A named entry that resolves once its registry has been filled. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final ForgeRegistry<T> registry;

    RegistryObject(ResourceLocation id, ForgeRegistry<T> registry) {
        this.id = id;
        this.registry = registry;
    }

    @Override
    public T get() {
        T value = this.registry.getValue(this.id);
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + this.id);
        }
        return value;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public boolean isPresent() {
        return this.registry.containsKey(this.id);
    }
}
