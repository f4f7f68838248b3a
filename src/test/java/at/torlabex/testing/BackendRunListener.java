/*
 * Test helper: starts the backend stand-in before the first test of a run (surefire's listener), so that the
 * requests the app sends while it starts, before any @Before runs, reach it whichever test class comes first.
 */
package at.torlabex.testing;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendRunListener extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		TestBackend.startServer();
	}
}
