package com.hcl.sametime.meeting;

import host.HostApplication;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests inside the host stand-in once its workbench is up, then closes it. The last line
 * printed is the count, and the exit code is non-zero when any test failed.
 */
public class TestApplication extends HostApplication {

	@Override
	protected void started() {
		new Thread(() -> {
			Result result = new JUnitCore().run(ChatActionTest.class, PreferencesTest.class, PluginTest.class,
					UtilTest.class);
			for (Failure failure : result.getFailures()) {
				System.out.println(failure.getTestHeader() + "\n" + failure.getTrace());
			}
			exitCode = result.wasSuccessful() ? 0 : 1;
			System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, "
					+ result.getFailureCount() + " failed");
			Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
		}, "tests").start();
	}
}
