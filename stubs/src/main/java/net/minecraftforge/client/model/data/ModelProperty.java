// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.client.model.data;

/** A key for one value in ModelData; keys compare by identity. */
public class ModelProperty<T> {
}
