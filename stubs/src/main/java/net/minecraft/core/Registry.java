// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.core;

/** Marker for a registry's type in its ResourceKey (ResourceKey&lt;Registry&lt;T&gt;&gt;); the entries live in Forge's registries. */
public interface Registry<T> {
}
