// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The in-process link between a client and the integrated server for one player. What is sent
 * either way waits, in order, until the receiving side's tick delivers it, as packets would. Only
 * the local client is run here: what is sent to another player's client is dropped.
 */
public class Connection {
    private final ServerPlayer player;
    private final LocalPlayer clientPlayer;
    private final Deque<Runnable> toClient = new ArrayDeque<>();
    private final Deque<Runnable> toServer = new ArrayDeque<>();

    public Connection(ServerPlayer player, LocalPlayer clientPlayer) {
        this.player = player;
        this.clientPlayer = clientPlayer;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    /** The client's own player on the other end, or null for a player whose client is not run here. */
    public LocalPlayer clientPlayer() {
        return this.clientPlayer;
    }

    public synchronized void sendToClient(Runnable delivery) {
        if (this.clientPlayer != null) {
            this.toClient.add(delivery);
        }
    }

    public synchronized void sendToServer(Runnable delivery) {
        this.toServer.add(delivery);
    }

    /** Runs what has reached the client, including what handling it sends on; returns how many. */
    public int deliverToClient() {
        return deliver(this.toClient);
    }

    public int deliverToServer() {
        return deliver(this.toServer);
    }

    private int deliver(Deque<Runnable> queue) {
        int count = 0;
        while (true) {
            Runnable next;
            synchronized (this) {
                next = queue.poll();
            }
            if (next == null) {
                return count;
            }
            next.run();
            count++;
        }
    }
}
