// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved data of one level by name. Saving keeps each piece's tag; a storage made from saved
 * tags loads each piece from its tag the first time it is asked for.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved;

    public DimensionDataStorage(Map<String, CompoundTag> saved) {
        this.saved = new HashMap<>(saved);
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData data = this.cache.get(name);
        if (data == null && this.saved.containsKey(name)) {
            data = loader.apply(this.saved.get(name));
            this.cache.put(name, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = m_164858_(loader, name);
        if (data == null) {
            data = factory.get();
            this.cache.put(name, data);
        }
        return data;
    }

    /** Saves every dirty piece; returns all saved tags by name. */
    public Map<String, CompoundTag> m_78151_() {
        this.cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                this.saved.put(name, data.m_7176_(new CompoundTag()));
                data.m_77760_(false);
            }
        });
        return Map.copyOf(this.saved);
    }
}
