// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with a fixed, ordered set of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String m_61708_() {
        return this.name;
    }

    public abstract List<T> m_6908_();

    /** The value's name, as block-state files spell it. */
    public abstract String m_6940_(T value);

    @Override
    public String toString() {
        return this.name;
    }
}
