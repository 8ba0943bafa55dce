// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** Data a level keeps beside its chunks, saved while dirty. */
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        this.dirty = true;
    }

    public boolean m_77764_() {
        return this.dirty;
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }
}
