// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.nbt;

/**
 * A tag holding one number (a byte, int, long or float tag by its type id); any numeric tag reads
 * back as any number type.
 */
public final class NumericTag implements Tag {
    private final Number value;
    private final byte id;

    NumericTag(Number value, byte id) {
        this.value = value;
        this.id = id;
    }

    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }
}
