// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.fml.config;

/** What a config registered with the loader provides. */
public interface IConfigSpec<T extends IConfigSpec<T>> {
}
