package jp.galvevex.ar;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's HTTP client: org.apache.http comes from httpclient 4.5.14 (as the
 * app ships it) instead of the older partial copy inside android-all. The stub backend (with the
 * org.json it uses) is one server per JVM, shared by every sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // These packages load through the plain class loader, not Robolectric's. App and tests
        // therefore share one stub server and one org.json, and org.apache.http comes from the
        // httpclient jar.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("org.apache.commons.logging.")
                .doNotAcquirePackage("stubserver.")
                .doNotAcquirePackage("org.json.")
                .build();
    }
}
