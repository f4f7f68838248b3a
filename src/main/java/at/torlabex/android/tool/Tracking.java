/*
 * Sends analytics events and screen views to Segment and writes the same data to the debug log.
 * The four-argument track joins detail onto the label as "label : detail", so label "Shop" with
 * detail "42" becomes "Shop : 42". A null label becomes the text "null" in that form.
 */
package at.torlabex.android.tool;

import com.zenvavo.common.util.Logger;

import io.segment.android.Analytics;
import io.segment.android.models.EventProperties;

public class Tracking {

	public static void track(String category, String event, String label, String detail) {
		track(category, event, label + " : " + detail);
	}

	public static void track(String category, String event, String label) {
		Analytics.track(event, new EventProperties("category",category,"label",label));
		Logger.d(String.format("Category: [%s] Event: [%s] -> Lable: [%s]", category, event, label));
	}
	
	public static void sendView(String page) {
		Analytics.screen(page);
		Logger.d("Screen: [" + page + "]");
	}

}
