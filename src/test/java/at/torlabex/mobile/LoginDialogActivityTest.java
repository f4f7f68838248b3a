/*
 * Runs LoginDialogActivity against TestBackend as started for the coupon uid coupon-1, and checks
 * how it finishes. Every result must carry that uid back, together with a flag telling the caller
 * what comes next: a forwarded logged-in user or the register dialog. The terms checkbox must be
 * ticked before Facebook login or mail registration goes on, while the terms text opens the terms
 * dialog on its own.
 */
package at.torlabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import at.torlabex.mobile.dialogs.AgbDialogFragment;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Facebook login and the terms on the coupon tab: LoginDialogActivity as CouponListFragment starts it for a scratched coupon. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogActivityTest {
    private LoginDialogActivity activity;

    @Before
    public void setUp() {
        TestBackend.start();
        Intent intent = LoginDialogActivity.newInstance(App.getInstance(), "coupon-1");
        activity = Robolectric.buildActivity(LoginDialogActivity.class, intent).setup().get();
    }

    /**
     * Idling the main looper runs what the click posted, so toasts, fragments and finishing are
     * visible to the next assert.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires the activity to have finished with the expected code and with coupon-1 echoed in
     * the result intent.
     */
    private Intent result(int code) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("coupon-1", data.getStringExtra(LoginDialogActivity.ARG_COUPON_UID));
        return data;
    }

    @Test
    public void facebookLoginForwardsTheLoggedInUser() {
        click(R.id.dialog_login_cb_agb);
        click(R.id.activity_login_facebook_sign_in);
        // The Facebook login goes through the backend, so the test waits until the activity
        // finishes on its answer.
        TestBackend.until(() -> activity.isFinishing(), 20000);

        assertTrue(result(Activity.RESULT_OK).getBooleanExtra(LoginDialogActivity.EXTRA_FORWARD_USER, false));
        assertTrue(App.isUserLoggedIn());
    }

    @Test
    public void termsBoxGatesRegistration() {
        // Without the ticked box, the mail button only shows a toast and keeps the dialog open.
        click(R.id.activity_login_email);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.drawer_header_register_require_agb), ShadowToast.getTextOfLatestToast());

        click(R.id.dialog_login_cb_agb);
        click(R.id.activity_login_email);
        assertTrue(result(Activity.RESULT_OK).getBooleanExtra(LoginDialogActivity.EXTRA_SHOW_DIALOG_REGISTER, false));
    }

    @Test
    public void termsTextOpensTheTerms() {
        click(R.id.drawer_header_account_register_agb_text);
        // The terms dialog is looked up by the tag AgbDialogFragment's simple name, which is how
        // the click added it.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AgbDialogFragment.class.getSimpleName());
        WebView web = (WebView) dialog.getDialog().findViewById(R.id.web);
        assertEquals(activity.getString(R.string.url_agb), shadowOf(web).getLastLoadedUrl());
    }
}
