// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.entity;

/** The type of an entity; only named by the spawn rule a block gives. */
public class EntityType<T extends Entity> {
}
