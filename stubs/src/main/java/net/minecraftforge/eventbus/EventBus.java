// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** An event bus: listeners in the order they were added, each called for the events its type accepts. */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        this.listeners.add(new LambdaListener(listener));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method must take one Event: " + method);
            }
            this.listeners.add(new MethodListener(statics ? null : target, method, parameters[0]));
        }
    }

    @Override
    public boolean post(Event event) {
        // Each listener here gets the event in the order it was added, even after an earlier one
        // cancels it; Forge's bus orders listeners by priority and skips a cancelled event for
        // listeners not set to receive cancelled events.
        for (Listener listener : this.listeners) {
            listener.accept(event);
        }
        return event.isCanceled();
    }

    private interface Listener {
        void accept(Event event);
    }

    private record MethodListener(Object owner, Method method, Class<?> eventType) implements Listener {
        @Override
        public void accept(Event event) {
            if (!this.eventType.isInstance(event)) {
                return;
            }
            try {
                this.method.invoke(this.owner, event);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A lambda does not tell its event type, so the first event of each class finds out: a lambda
     * for another type fails its cast before any of its code runs, and is skipped for that class.
     */
    private static final class LambdaListener implements Listener {
        private final Consumer<Event> consumer;
        private final Map<Class<?>, Boolean> accepts = new HashMap<>();

        @SuppressWarnings("unchecked")
        LambdaListener(Consumer<? extends Event> consumer) {
            this.consumer = (Consumer<Event>) consumer;
        }

        @Override
        public void accept(Event event) {
            Boolean known = this.accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) {
                return;
            }
            try {
                this.consumer.accept(event);
                this.accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                boolean castAtEntry = known == null && trace.length > 0 && trace[0].getClassName().equals(LambdaListener.class.getName());
                if (!castAtEntry) {
                    throw e;
                }
                this.accepts.put(event.getClass(), false);
            }
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException runtime) {
            return runtime;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        return new IllegalStateException(cause);
    }
}
