// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Marks named sections of work. */
public interface ProfilerFiller {
    /** push */
    void m_6180_(String name);

    /** pop */
    void m_7238_();

    /** Keeps every pushed name, and the stack of open sections. */
    class Recorder implements ProfilerFiller {
        public final List<String> pushed = new ArrayList<>();
        private final Deque<String> open = new ArrayDeque<>();

        @Override
        public void m_6180_(String name) {
            pushed.add(name);
            open.push(name);
        }

        @Override
        public void m_7238_() {
            if (open.isEmpty()) {
                throw new IllegalStateException("pop without push");
            }
            open.pop();
        }

        /** Number of sections pushed and not yet popped. */
        public int depth() {
            return open.size();
        }
    }
}
