/*
 * Sends analytics hits through one shared tracker. The event overloads turn string resource ids
 * into text and all end in the String overload, which builds an event map and sends it.
 * screenStart sets the tracker's screen name and then sends an app view. Both static fields are
 * read from App.getInstance() when the class is first loaded, so the application instance must
 * exist before any method here is called.
 */
package at.torlabex.mobile.analytics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.util.App;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.analytics.Tracker;

public class EventHelper {
    private static final String TAG = EventHelper.class.getSimpleName();
    private static Context context = App.getInstance();
    private static Tracker tracker = App.getInstance().getTracker();

    private static String get(int id) {
        return context.getString(id);
    }

    private static boolean isBarcode(Coupon c) {
        return c.getCouponType() == Coupon.CouponType.COUPON;
    }

    public static void event(int idCategory, int idAction, int idLabel) {
        event(get(idCategory), get(idAction), get(idLabel));
    }

    public static void event(int idCategory, int idAction, String label) {
        event(get(idCategory), get(idAction), label);
    }

    public static void event(String category, String action, String label) {
        tracker.send(MapBuilder.createEvent(category, action, label, null).build());
    }

    /**
     * The label is brand and uid joined by a colon, e.g. brand X and uid 42 give "X: 42"; eventUid
     * builds the same label from raw strings.
     */
    public static void event(int idCategory, int idAction, Coupon coupon) {
        event(get(idCategory), get(idAction),
                coupon.getBrand() + ": " + coupon.getUid());
    }

    /**
     * Picks the action by coupon type: idActions[0] for barcode coupons (type COUPON), otherwise
     * idActions[1], so non-barcode coupons need an array of at least two entries.
     */
    public static void event(int idCategory, int[] idActions, Coupon coupon) {
        event(idCategory,
                isBarcode(coupon) ? idActions[0] : idActions[1],
                coupon);
    }

    public static void eventUid(int idCategory, int idAction, String brand, String couponUid) {
        event(get(idCategory), get(idAction),
                brand + ": " + couponUid);
    }

    public static void activityStart(Activity activity) {
    }

    public static void screenStart(String screen) {
        // Set screen name.
        tracker.setScreenName(screen);

        // Send a screen view.
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Dialogs are reported under their fully qualified class name.
     */
    public static void screenStart(Dialog dialog) {
        EventHelper.screenStart(dialog.getClass().getName());
    }

    public static void screenStart(DialogFragment dialog) {
        EventHelper.screenStart(dialog.getClass().getName());
    }

    @Deprecated
    public static void activityStop(Activity activity) {
    }
}
