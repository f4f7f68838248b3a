/*
 * Test helper: starts the backend stand-in (stubs/backend, stubs.backend.BackendServer) once per JVM on
 * 127.0.0.1:18089 with the data in stubs/backend/data (BackendRunListener does it before the first test), and
 * waits for real background work while idling Robolectric's (paused) main looper.
 * Robolectric's clock starts each test in 1970 (System.currentTimeMillis() is its SystemClock there); start()
 * moves it to the real time, so the app's "now" and the stand-in's (real time; dates in its data are relative to
 * its start) agree. If the port already answers (a stand-in started by the README command), that one is used.
 */
package at.torlabex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

public final class TestBackend {
	public static final int PORT = 18089;
	/** Set once the server runs; a System property, since Robolectric loads this class in several class loaders. */
	private static final String STARTED = "at.torlabex.testing.TestBackend.started";

	private TestBackend() {
	}

	public static void start() {
		SystemClock.setCurrentTimeMillis(BackendServer.now());
		startServer();
	}

	/** Starts the stand-in unless it runs already. */
	static void startServer() {
		synchronized (System.class) {
			if (System.getProperty(STARTED) != null || answers()) {
				return;
			}
			try {
				BackendServer.start(PORT, Paths.get("stubs/backend/data"));
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in did not start", e);
			}
			System.setProperty(STARTED, "true");
		}
	}

	public static void until(BooleanSupplier cond, long timeoutMs) {
		long end = BackendServer.now() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (BackendServer.now() > end) {
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static boolean answers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
