/*
 * Makes each test start like a fresh app process inside Robolectric's sandbox. The static block
 * sets the user-agent property once, when the class loads. Before every test, the runner clears
 * WorkManager's static default instance through the sandbox's own class loader, so the sandbox's
 * copy of that class is reset rather than the runner's. It also switches on content-provider
 * installation in the test environment. Only then does it hand over to the normal setup.
 */
package com.prinorix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric's runner, with the manifest's content providers installed before Application.onCreate,
 * as Android's process start does (Firebase, WorkManager and the other libraries start from theirs),
 * and with the system properties that Android's runtime sets.
 */
public class AppRunner extends RobolectricTestRunner {

    static {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // A new process for each test: WorkManager keeps its instance in a static field.
        Field instance = sandbox.getRobolectricClassLoader().loadClass("androidx.work.impl.WorkManagerImpl")
                .getDeclaredField("sDefaultInstance");
        // The field is private, so access has to be opened; because it is static, set ignores its
        // first argument.
        instance.setAccessible(true);
        instance.set(null, null);
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The setter is looked up by name on the environment's runtime class and called with true.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // Both changes must come before the superclass setup, which creates the Application that
        // the providers and onCreate run in.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
