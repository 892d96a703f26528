// Stand-in for Fabric API's Event: keeps the registered callbacks; invoker() calls them in order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

/**
 * Calls callbacks in registration order only; Fabric API's Event also orders them by phases.
 */
public final class Event<T> {
    private final Function<T[], T> invokerFactory;
    private T[] handlers;
    private volatile T invoker;

    @SuppressWarnings("unchecked")
    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.handlers = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(handlers);
    }

    public T invoker() {
        return invoker;
    }

    public synchronized void register(T listener) {
        T[] more = java.util.Arrays.copyOf(handlers, handlers.length + 1);
        more[handlers.length] = listener;
        handlers = more;
        invoker = invokerFactory.apply(more);
    }
}
