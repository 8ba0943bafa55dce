// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** A menu: the server's and the client's copies are kept in step through its data slots. */
public abstract class AbstractContainerMenu {
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final List<int[]> lastSent = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        if (this.menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return this.menuType;
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    /** The menu was closed for this player. */
    public void m_6877_(Player player) {
    }

    protected static void m_38886_(ContainerData data, int expectedCount) {
        if (data.m_6499_() < expectedCount) {
            throw new IllegalArgumentException("Container data count " + data.m_6499_() + " is smaller than expected " + expectedCount);
        }
    }

    /** Valid while the block there is still that block and the player is within 8 blocks of it. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    protected void m_38884_(ContainerData data) {
        this.dataSlots.add(data);
        this.lastSent.add(new int[data.m_6499_()]);
    }

    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /** Sends every data slot that changed since it was last sent. */
    public void m_38946_() {
        if (this.synchronizer == null) {
            return;
        }
        int index = 0;
        for (int i = 0; i < this.dataSlots.size(); i++) {
            ContainerData data = this.dataSlots.get(i);
            int[] sent = this.lastSent.get(i);
            for (int slot = 0; slot < data.m_6499_(); slot++, index++) {
                int value = data.m_6413_(slot);
                if (value != sent[slot]) {
                    sent[slot] = value;
                    this.synchronizer.m_142145_(this, index, value);
                }
            }
        }
    }

    /** A data slot's value arrived from the server. */
    public void m_7511_(int index, int value) {
        for (ContainerData data : this.dataSlots) {
            if (index < data.m_6499_()) {
                data.m_8050_(index, value);
                return;
            }
            index -= data.m_6499_();
        }
    }
}
