/*
 * Shows a splash screen while sector and merchant lists load into their managers, then hands over
 * to the main activity after a fixed 2-second delay, whether or not the loads have finished. The
 * delay runs on a Timer thread and posts back to the UI thread. If the activity is not in front at
 * that moment, the handover waits for onResume. The main activity receives this activity's extras,
 * action and data, so launch information passes through.
 */
package at.torlabex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.torlabex.android.BuildConstants;
import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.R;
import at.torlabex.android.model.Merchant;
import at.torlabex.android.model.MerchantManager;
import at.torlabex.android.model.Sector;
import at.torlabex.android.model.SectorManager;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.WebService;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;

import io.segment.android.Analytics;
import io.segment.android.Options;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	/**
	 * True between onResume and onPause; only read and written on the main thread.
	 */
	private boolean isInFront;
	/**
	 * Set when the delay ended while the activity was in the background, so that onResume performs
	 * the handover. The web loads never set it.
	 */
	private boolean isLoadingFinished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize tracking
		Analytics.onCreate(this, BuildConstants.ANALYTICS_WRITE_KEY, new Options().setDebug(false));

		setContentView(R.layout.activity_splash);
		// The countdown starts before the requests, so the handover never waits for them.
		scheduleStart(2000);

		final TorlabexApplication application = (TorlabexApplication) getApplicationContext();
		final WebService webservice = WebService.getInstance(this);

		webservice.getSectors(new DataRequestCallback<List<Sector>>() {
			@Override
			public void onWebServiceResult(List<Sector> result) {
				// A null result or an exception leaves the manager and the application flag
				// untouched.
				if (result != null) {
					SectorManager.getInstance().setSectors(result);
					application.setHasSectors(true);
				}
			}

			@Override
			public void onWebServiceException(Exception exception) {
			}
		});

		webservice.getMerchants(new DataRequestCallback<List<Merchant>>() {
			@Override
			public void onWebServiceResult(List<Merchant> result) {
				if (result != null) {
					MerchantManager.getInstance().setMerchants(result);
					application.setHasMerchants(true);
				}
			}

			@Override
			public void onWebServiceException(Exception exception) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
		isInFront = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume(this);
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		isInFront = true;

		if (isLoadingFinished) {
			startMainActivity();
		}
	}

	/**
	 * Back is swallowed, so the splash cannot be left before the handover.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request code 1 closes the splash.
		if (requestCode == 1) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called on the main thread, like onResume and onPause, which set the flags it reads. The main
	 * activity is started only while this activity is in front; otherwise the start waits for
	 * onResume.
	 */
	private void scheduleStart() {
		if (isInFront) {
			startMainActivity();
		} else {
			isLoadingFinished = true;
		}
	}

	private void scheduleStart(long time) {
		// Each call gets its own Timer, which its single task cancels when it runs.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						scheduleStart();
					}
				});
				// The timer has no further task, so its thread ends here.
				timer.cancel();
			}
		}, time);
	}

	private void startMainActivity() {
		final Intent intent = new Intent(this, MainActivity.class);

		// Each part of the launch intent is copied only if present, so deep links and push
		// payloads reach MainActivity.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		if (getIntent().getAction() != null) {
			intent.setAction(getIntent().getAction());
		}
		if (getIntent().getData() != null) {
			intent.setData(getIntent().getData());
		}
		startActivity(intent);

		// Finishing means Back from the main activity does not return to the splash.
		finish();
	}
}
