/*
 * Gives the component container a single reusable factory that builds the analytics connector by
 * passing the container to the registrar's component lambda.
 */
package app.analytics.component;

import components.ComponentContainer;
import components.ComponentFactory;

import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;

// Component factory that delegates to the registrar's analytics connector factory.
public final class AnalyticsComponentFactory implements ComponentFactory {
    /**
     * Holds no per-instance state, so one shared object can be reused.
     */
    public static final AnalyticsComponentFactory INSTANCE = new AnalyticsComponentFactory();

    @Override
    public final Object create(ComponentContainer container) {
        // Passes the container through unchanged and returns whatever the registrar builds.
        return AnalyticsConnectorRegistrar._lambda$getComponents$0$AnalyticsConnectorRegistrar(container);
    }
}
