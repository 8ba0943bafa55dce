// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** A reload in two steps: prepare a value from the resources, then apply it. */
public abstract class SimplePreparableReloadListener<T> {
    /** prepare */
    protected abstract T m_5944_(ResourceManager resourceManager, ProfilerFiller profiler);

    /** apply */
    protected abstract void m_5787_(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);

    /** Runs prepare and then apply with its result, on this thread. */
    public final void reload(ResourceManager resourceManager, ProfilerFiller profiler) {
        m_5787_(m_5944_(resourceManager, profiler), resourceManager, profiler);
    }
}
