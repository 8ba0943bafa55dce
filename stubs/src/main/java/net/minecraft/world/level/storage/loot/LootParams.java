// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.storage.loot;

/** What a block's drops are worked out from; the stand-in's drops need nothing from it. */
public class LootParams {
    public static class Builder {
    }
}
