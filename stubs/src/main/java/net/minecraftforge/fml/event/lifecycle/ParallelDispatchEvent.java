// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** A setup event whose enqueued work runs on the main thread once every listener has run. */
public class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        this.work.add(runnable);
        this.futures.add(future);
        return future;
    }

    /** Runs the enqueued work in order; called by the loader after posting. */
    public void runEnqueuedWork() {
        for (int i = 0; i < this.work.size(); i++) {
            this.work.get(i).run();
            this.futures.get(i).complete(null);
        }
        this.work.clear();
        this.futures.clear();
    }
}
