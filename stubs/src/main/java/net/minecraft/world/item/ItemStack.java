// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

/** Some of one item. */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private final int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = this.item == null ? 0 : count;
    }

    /** The item, or null for the empty stack. */
    public Item m_41720_() {
        return this.item;
    }

    public boolean m_41619_() {
        return this.item == null || this.count <= 0;
    }

    @Override
    public String toString() {
        return this.count + " " + this.item;
    }
}
