/*
 * Forwards property tests to the TestNG plugin's tester when the TestNG bundle is installed, and
 * answers false otherwise. The tester is loaded by name through reflection, so there is no
 * compile-time reference to TestNG classes.
 */
package com.zendeno.integrations.eclipse.delegates;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Platform;

/**
 * Delegates to the TestNG property tester when the TestNG plugin is installed.
 */
public class TestNgPropertyTesterProxy extends PropertyTester {
    /**
     * This stays null when the bundle is absent or the tester could not be created.
     */
    private PropertyTester delegate;

    public TestNgPropertyTesterProxy() {
        if (Platform.getBundle("org.testng.eclipse") != null) {
            try {
                delegate = (PropertyTester) Class.forName("org.testng.eclipse.launch.tester.TestNGPropertyTester").getConstructor().newInstance();
            } catch (Throwable t) {
                // The failure is only printed, and the null delegate then makes every test return
                // false.
                t.printStackTrace();
            }
        }
    }

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (delegate != null) {
            return delegate.test(receiver, property, args, expectedValue);
        } else {
            return false;
        }
    }
}
