// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package com.mojang.datafixers.types;

/** A data-fixer type (Mojang's DataFixerUpper); block entity types are built without one. */
public abstract class Type<A> {
}
