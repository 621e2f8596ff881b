package app.di.internal;

import javax.inject.Provider;

/**
 * Caching Provider decorator, which guarantees that instances are retrieved only once.
 */
public final class ScopedProvider implements Provider {
    /**
     * Sentinel distinct from any factory result, so a null returned by the factory is cached like
     * any other value.
     */
    public static final Object UNINITIALIZED = new Object();

    /**
     * Decorates a provider to ensure that only one instance is created. If the provider is already
     * scoped, no additional wrapper will be applied to the argument.
     */
    public static Provider of(ProviderFactory p) {
        if ((Object) p instanceof ScopedProvider) {
            return p;
        }
        ScopedProvider provider = new ScopedProvider();
        provider.instance = UNINITIALIZED;
        provider.factory = p;
        return provider;
    }

    public volatile ProviderFactory factory;
    public volatile Object instance;

    @Override
    public final Object get() {
        // Double-checked locking: the volatile field makes the unlocked read see a fully published
        // instance.
        Object result = instance;

        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = factory.get();
                    // Re-read after the factory call, because a recursive get() on this provider
                    // may already have stored a value.
                    Object current = instance;
                    if (current != UNINITIALIZED && current != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: "
                                + current + " & " + result + ". This is likely due to a circular dependency.");
                    }
                    instance = result;
                    // The factory is released after first use and is never called again.
                    factory = null;
                }
            }
        }

        return result;
    }
}
