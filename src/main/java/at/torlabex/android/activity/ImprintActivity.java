/*
 * Builds the intent that shows the imprint page, whose title and address come from string
 * resources.
 */
package at.torlabex.android.activity;

import android.content.Context;
import android.content.Intent;

import at.torlabex.android.R;
import at.torlabex.mobile.WebActivity;

/**
 * Shows the imprint page (string imprint_url) in a WebActivity.
 */
public class ImprintActivity extends WebActivity {

	public static Intent newImprintIntent(Context context) {
		Intent data = newIntent(context.getString(R.string.imprint_title), context.getString(R.string.imprint_url));
		// setClass points the intent at this subclass, whatever class newIntent had set.
		data.setClass(context, ImprintActivity.class);
		return data;
	}

}
