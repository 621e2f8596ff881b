package app.di.internal;

import javax.inject.Provider;

/**
 * A {@link Provider} that can be passed to {@link ScopedProvider#of(ProviderFactory)}.
 */
public interface ProviderFactory extends Provider {}
