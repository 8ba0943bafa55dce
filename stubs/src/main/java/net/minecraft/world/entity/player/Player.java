// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.m_20084_(gameProfile.getId());
        this.inventory = new Inventory(this);
        this.f_36095_ = new InventoryMenu(this.inventory);
        this.f_36096_ = this.f_36095_;
    }

    public GameProfile m_36316_() {
        return this.gameProfile;
    }

    public Inventory m_150109_() {
        return this.inventory;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public boolean m_7500_() {
        return this.gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return this.gameMode == GameType.SPECTATOR;
    }

    /** Whether the player may change blocks: not in adventure or spectator mode. */
    public boolean m_36326_() {
        return this.gameMode == GameType.SURVIVAL || this.gameMode == GameType.CREATIVE;
    }

    /** Shows a message to the player, in the chat or above the hotbar. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** Closes the open menu, back to the player's own inventory. */
    public void m_6915_() {
        this.f_36096_.m_6877_(this);
        this.f_36096_ = this.f_36095_;
    }
}
