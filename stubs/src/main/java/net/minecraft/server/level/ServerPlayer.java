// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A player on the server, with its link to the client and what it does to the world. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode f_8941_;
    public Connection connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public MinecraftServer m_20194_() {
        return this.server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) this.m_9236_();
    }

    /** The next id for a menu opened for this player. */
    public int m_9217_() {
        this.containerCounter = this.containerCounter % 100 + 1;
        return this.containerCounter;
    }

    /** Sets up a menu opened on the server: its data slot changes go to this player's client. */
    public void m_143399_(AbstractContainerMenu menu) {
        menu.m_150416_((changed, index, value) -> this.connection.sendToClient(() -> {
            Player clientPlayer = this.connection.clientPlayer();
            if (clientPlayer.f_36096_.f_38840_ == changed.f_38840_) {
                clientPlayer.f_36096_.m_7511_(index, value);
            }
        }));
        menu.m_38946_();
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        this.connection.sendToClient(() -> this.connection.clientPlayer().m_5661_(message, actionBar));
    }

    /** Closes the open menu on the server and tells the client to close it too. */
    @Override
    public void m_6915_() {
        this.connection.sendToClient(() -> this.connection.clientPlayer().m_108763_());
        this.m_9230_();
    }

    /** Closes the open menu on the server only, as when the client closed it. */
    public void m_9230_() {
        super.m_6915_();
    }

    /** Each server tick: a menu that is no longer valid closes, and changed data slots are sent. */
    public void tick() {
        if (this.f_36096_ != this.f_36095_) {
            if (!this.f_36096_.m_6875_(this)) {
                this.m_6915_();
            } else {
                this.f_36096_.m_38946_();
            }
        }
    }
}
