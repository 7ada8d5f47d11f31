/*
 * A Robolectric runner whose static block runs once, when the class loads: it registers a JCA
 * provider and starts the StandInServer before any test is built. The class-loader override leaves
 * the listed packages to the ordinary loader.
 */
package com.vallavio.securemail;
import com.vallavio.securemail.stubs.AndroidKeyStoreProvider;
import com.vallavio.securemail.stubs.server.StandInServer;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import java.security.Security;
/** Runs the app under Robolectric with the host's parts: the device's AndroidKeyStore and the server stand-in. */
public class AppRunner extends RobolectricTestRunner {
    static {
        Security.addProvider(new AndroidKeyStoreProvider());
        StandInServer.start();
    }
    public AppRunner(Class<?> c) throws InitializationError { super(c); }
    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
        // Packages Robolectric does not acquire are not reloaded per sandbox, so test code sees
        // the same StandInServer classes and static state that the static block started.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("com.vallavio.securemail.stubs.server.").build();
    }
}
