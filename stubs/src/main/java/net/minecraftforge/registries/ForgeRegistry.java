// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** One registry: entries by name in registration order; a name or a value can be registered once. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new ConcurrentHashMap<>();

    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> names = new IdentityHashMap<>();

    private ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    /** The registry with that key, made empty the first time it is asked for. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <V> ForgeRegistry<V> byKey(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) BY_KEY.computeIfAbsent(key, ignored -> new ForgeRegistry(key));
    }

    public ResourceKey<Registry<V>> getRegistryKey() {
        return this.key;
    }

    public synchronized void register(ResourceLocation name, V value) {
        if (this.entries.containsKey(name) || this.names.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + name + " in " + this.key.m_135782_());
        }
        this.entries.put(name, value);
        this.names.put(value, name);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return this.names.get(value);
    }

    @Override
    public synchronized V getValue(ResourceLocation name) {
        return this.entries.get(name);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation name) {
        return this.entries.containsKey(name);
    }

    @Override
    public synchronized Collection<V> getValues() {
        return Collections.unmodifiableCollection(this.entries.values());
    }
}
