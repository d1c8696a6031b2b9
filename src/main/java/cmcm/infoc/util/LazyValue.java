/*
 * Caches the result of create() from the first get(), under a lock; a null result is retried on
 * the next get().
 */
package cmcm.infoc.util;

public abstract class LazyValue<T> {
    private T value;

    public final T get() {
        synchronized (this) {
            if (value == null) {
                value = create();
            }

            return value;
        }
    }

    protected abstract T create();
}
