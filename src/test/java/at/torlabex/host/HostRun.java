package at.torlabex.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import at.torlabex.android.R;
import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.activity.SplashActivity;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (README "Start the app in its host"): Robolectric creates the App from
 * the manifest, the launcher activity runs against the backend stand-in that is already running on
 * 127.0.0.1:18089, and the splash and the main screen it reaches are saved as PNG under
 * target/screens/. Not a test of the suite (its name does not end in Test); run it with
 * mvn -q -B test -Dtest=HostRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostRun {

	@Test
	public void run() throws Exception {
		// the host's clock at the machine's time (Robolectric's starts in 1970)
		SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		shot(splash, "splash.png");

		TestBackend.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final ListView coupons = (ListView) main.findViewById(R.id.lvCoupons);
		TestBackend.until(() -> coupons.getCount() > 0, 20000);
		// time for the images of the first rows
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		shot(main, "main.png");
	}

	private static void shot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + new File(dir, name).getAbsolutePath());
	}
}
