// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.nbt;

/** A tag holding one number; any numeric tag reads back as any number type. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
}
