/*
 * Opens the shared web screen on the FAQ page, reusing WebActivity's intent with the FAQ title and
 * address, retargeted here.
 */
package at.torlabex.mobile;

import android.content.Context;
import android.content.Intent;

public class FAQActivity extends WebActivity {
	
	public static Intent newFAQIntent(Context context) {
		Intent data = newIntent(context.getString(R.string.about_faq), context.getString(R.string.api_faq));
		data.setClass(context, FAQActivity.class);
		return data;
	}
	
}
