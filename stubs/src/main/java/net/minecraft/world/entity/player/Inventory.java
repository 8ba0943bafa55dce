// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** A player's inventory; the stand-in keeps what the player holds in the main hand. */
public class Inventory {
    public final Player f_35978_;
    private ItemStack selected = ItemStack.f_41583_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return this.selected;
    }

    public void setSelected(ItemStack stack) {
        this.selected = stack;
    }
}
