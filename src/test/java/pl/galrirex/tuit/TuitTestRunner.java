package pl.galrirex.tuit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.io.FileUtils;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * Robolectric with the httpclient jar's org.apache.http classes instead of android-all's, and the
 * stand-in servers started once on a fresh copy of stubs/server (target/stub/data).
 */
public class TuitTestRunner extends RobolectricTestRunner {
    public static final File DATA = new File("target/stub/data");

    public TuitTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startServers();
    }

    private static boolean started;

    private static synchronized void startServers() throws InitializationError {
        if (started) {
            return;
        }
        started = true;
        try {
            FileUtils.deleteDirectory(DATA.getParentFile());
            FileUtils.copyDirectory(new File("stubs/server/data"), DATA);
            FileUtils.copyFileToDirectory(new File("stubs/server/stub.jks"), DATA.getParentFile());
            StubServer.start(DATA);
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    /**
     * A thread that an earlier test left running can ask for the external storage folder after
     * that test's reset and before this test's temporary folder exists, and so hand this test the
     * earlier test's folder and files. The folder is asked for again once this test's folder is set.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Field dir = sandbox.bootstrappedClass(ShadowEnvironment.class).getDeclaredField("EXTERNAL_CACHE_DIR");
        dir.setAccessible(true);
        dir.set(null, null);
    }
}
