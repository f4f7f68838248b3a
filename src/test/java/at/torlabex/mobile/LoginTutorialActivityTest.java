/*
 * Walks TutorialActivity's pages against TestBackend: the first page, the login choices, Facebook
 * and mail login, the code page, registration, the resend page, password reset and the terms.
 * Pages live as fragments in R.id.body, while the shared submit button and link sit on the
 * activity, so helpers click, idle the main looper and read body() to see which page is shown.
 * waitForPageAfter polls until the page changes, as backend answers arrive later. recreate swaps
 * in the instance a rotation would, to show that pages and pending answers survive it.
 */
package at.torlabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import at.torlabex.mobile.fragments.tutorial.TutorialFirstFragment;
import at.torlabex.mobile.fragments.tutorial.TutorialFragment;
import at.torlabex.mobile.fragments.tutorial.TutorialInformationFragment;
import at.torlabex.mobile.fragments.tutorial.TutorialLoginFragment;
import at.torlabex.mobile.fragments.tutorial.TutorialRedeemCodeFragment;
import at.torlabex.mobile.fragments.tutorial.login.TutorialAGBFragment;
import at.torlabex.mobile.fragments.tutorial.login.TutorialForgotPasswordFragment;
import at.torlabex.mobile.fragments.tutorial.login.TutorialLoginMailFragment;
import at.torlabex.mobile.fragments.tutorial.login.TutorialRegisterMailFragment;
import at.torlabex.mobile.fragments.tutorial.login.TutorialResendMailInformationFragment;
import at.torlabex.mobile.util.App;
import at.torlabex.mobile.util.MD5;
import at.torlabex.testing.TestBackend;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The tutorial, logins, registration, password reset and terms through TutorialActivity, as MainActivity starts it on the first coupon tab. */
@RunWith(RobolectricTestRunner.class)
public class LoginTutorialActivityTest {
    /**
     * Backend users: the confirmed test user with its password, and an account whose mail is not
     * confirmed.
     */
    static final String MAIL = "test@example.com";
    static final String PASSWORD = "secret";
    static final String UNCONFIRMED_MAIL = "unconfirmed@example.com";

    private ActivityController<TutorialActivity> controller;
    private TutorialActivity activity;

    @Before
    public void setUp() {
        TestBackend.start();
        controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        activity = controller.get();
    }

    /** Recreates the activity, as a rotation does. */
    private void recreate() {
        // The old instance is destroyed, so activity must be reread or later finds would hit the
        // dead one.
        controller.recreate();
        activity = controller.get();
    }

    private TutorialFragment body() {
        // Idling first lets pending fragment transactions commit, so the returned page is the
        // current one.
        shadowOf(Looper.getMainLooper()).idle();
        return (TutorialFragment) activity.getSupportFragmentManager().findFragmentById(R.id.body);
    }

    private View view(int id) {
        return body().getView().findViewById(id);
    }

    private void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void submit() {
        click(activity.findViewById(R.id.submit));
    }

    private void waitForPageAfter(final Class<?> page) {
        // Waits for any page other than the given one, as one answer can lead to several next
        // pages.
        TestBackend.until(() -> !page.isInstance(body()), 20000);
    }

    private void toLoginPage() {
        submit();
        assertTrue(body() instanceof TutorialLoginFragment);
    }

    /**
     * Reaches the mail login form through the login page's mail link and fills both fields without
     * submitting.
     */
    private void toMailLogin(String mail, String password) {
        toLoginPage();
        click(view(R.id.tvLoginMail));
        assertTrue(body() instanceof TutorialLoginMailFragment);
        ((EditText) view(R.id.etMail)).setText(mail);
        ((EditText) view(R.id.etPassword)).setText(password);
    }

    private String title() {
        return ((TextView) view(R.id.tvTitle)).getText().toString();
    }

    private void toCodePage() {
        toLoginPage();
        // On the login page the shared submit button is hidden; the page's own buttons lead on.
        assertEquals(View.GONE, activity.findViewById(R.id.submit).getVisibility());

        // The terms box must be ticked first, or the Facebook button sets no token, as the last
        // test shows.
        click(view(R.id.cbAgb));
        click(view(R.id.facebookSignIn));
        waitForPageAfter(TutorialLoginFragment.class);
        assertTrue(App.isUserLoggedIn());
        assertTrue(body() instanceof TutorialRedeemCodeFragment);
    }

    @Test
    public void firstRunGoesThroughTheFacebookLoginAndTheCodePageToTheWelcomePage() {
        assertTrue(body() instanceof TutorialFirstFragment);
        toCodePage();
        // The link skips the code and leads to the welcome page, whose submit ends the tutorial.
        click(activity.findViewById(R.id.link));
        assertEquals(activity.getString(R.string.tutorial_information_welcome_title), title());
        submit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheActionButtonOfTheShownPage() {
        toLoginPage();
        recreate();
        assertTrue(body() instanceof TutorialLoginFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.submit).getVisibility());
    }

    @Test
    public void codePageRedeemsAfterRecreation() {
        toCodePage();
        recreate();
        EditText code = (EditText) view(R.id.frag_invite__code);
        code.setText("NO-SUCH-CODE");
        submit();
        TestBackend.until(() -> code.getError() != null, 20000);
        assertEquals(activity.getString(R.string.error_code_invalid), code.getError().toString());
    }

    @Test
    public void mailLoginStoresTokenUserAndCredentialsAndLeadsOn() {
        toMailLogin(MAIL, PASSWORD);
        submit();
        waitForPageAfter(TutorialLoginMailFragment.class);

        assertTrue(App.isUserLoggedIn());
        assertEquals(MAIL, App.getInstance().getLoggedInUser().getEmail());
        assertEquals(MAIL, App.getInstance().getUsername());
        // The password is stored in the form MD5.decode gives, not as typed.
        assertEquals(MD5.decode(PASSWORD), App.getInstance().getPassword());
        // Which page follows depends on the user's state, so either next page is accepted.
        assertTrue(body() instanceof TutorialRedeemCodeFragment
                || body() instanceof TutorialInformationFragment);
    }

    @Test
    public void wrongPasswordIsShownOnTheMailField() {
        toMailLogin(MAIL, "wrong");
        submit();
        TestBackend.until(() -> ((EditText) view(R.id.etMail)).getError() != null, 20000);

        // The backend's refusal shows as this error on the mail field, the form stays, and no
        // login is stored.
        assertEquals(activity.getString(R.string.tutorial_signup_email_already_exists_error),
                ((EditText) view(R.id.etMail)).getError().toString());
        assertTrue(body() instanceof TutorialLoginMailFragment);
        assertFalse(App.isUserLoggedIn());
    }

    @Test
    public void unconfirmedAccountOffersToResendTheMail() {
        toMailLogin(UNCONFIRMED_MAIL, PASSWORD);
        submit();
        waitForPageAfter(TutorialLoginMailFragment.class);
        // An unconfirmed account is not logged in but is offered the resend page. Its submit sends
        // the mail, shows a toast and returns to the login choices.
        assertTrue(body() instanceof TutorialResendMailInformationFragment);
        assertFalse(App.isUserLoggedIn());

        submit();
        TestBackend.until(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals(activity.getString(R.string.tutorial_resend_message), ShadowToast.getTextOfLatestToast());
        assertTrue(body() instanceof TutorialLoginFragment);
    }

    private void toRegisterPage(String mail) {
        toLoginPage();
        click(view(R.id.cbAgb));
        click(view(R.id.btnRegisterMail));
        assertTrue(body() instanceof TutorialRegisterMailFragment);
        ((EditText) view(R.id.etMail)).setText(mail);
        ((EditText) view(R.id.etPassword)).setText(PASSWORD);
        submit();
        waitForPageAfter(TutorialRegisterMailFragment.class);
    }

    @Test
    public void registerByMailTellsToConfirmTheMail() {
        // nanoTime makes the address new on each run, so the backend registers it instead of
        // reporting a duplicate.
        toRegisterPage("login-" + System.nanoTime() + "@example.com");
        assertEquals(activity.getString(R.string.tutorial_title_login_register_successful), title());
    }

    @Test
    public void registerWithAKnownMailTellsItIsRegistered() {
        toRegisterPage(MAIL);
        assertEquals(activity.getString(R.string.tutorial_title_login_register_duplicate_mail), title());
    }

    @Test
    public void registeredPageLogsInAfterRecreation() {
        toRegisterPage("login-" + System.nanoTime() + "@example.com");
        // The success page must survive recreation, and its submit leads to the resend page, as
        // for an unconfirmed login.
        recreate();
        assertEquals(activity.getString(R.string.tutorial_title_login_register_successful), title());

        submit();
        waitForPageAfter(TutorialRegisterMailFragment.RegisteredFragment.class);
        assertTrue(body() instanceof TutorialResendMailInformationFragment);
        submit();
        TestBackend.until(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals(activity.getString(R.string.tutorial_resend_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordGoesBackAfterTheRequest() {
        toMailLogin(MAIL, "");
        click(activity.findViewById(R.id.link));
        assertTrue(body() instanceof TutorialForgotPasswordFragment);
        // The mail typed on the login form is carried over to the reset form.
        assertEquals(MAIL, ((EditText) view(R.id.etMail)).getText().toString());

        submit();
        waitForPageAfter(TutorialForgotPasswordFragment.class);
        assertTrue(body() instanceof TutorialLoginFragment);
    }

    @Test
    public void resetAnswerAfterRecreationLeavesTheRestoredPage() {
        toMailLogin(MAIL, "");
        click(activity.findViewById(R.id.link));
        // Clicked without idling, so the request is still open when the activity is recreated.
        // settled then waits for the answer to be delivered, and the restored reset page must
        // still be shown.
        activity.findViewById(R.id.submit).performClick();
        recreate();
        CouponTesting.settled();
        assertTrue(body() instanceof TutorialForgotPasswordFragment);
    }

    @Test
    public void termsBoxGatesRegistrationAndFacebookButNotTheTerms() {
        toLoginPage();
        click(view(R.id.btnRegisterMail));
        assertEquals(activity.getString(R.string.tutorial_login_agb_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(body() instanceof TutorialLoginFragment);

        View facebook = view(R.id.facebookSignIn);
        long now = SystemClock.uptimeMillis();
        // A touch down and up at (1,1) stand for a real tap; with the box unticked, no Facebook
        // access token gets set.
        facebook.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        facebook.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccessToken.getCurrentAccessToken());

        // The terms link works without the box and loads the terms URL into the page's WebView.
        click(view(R.id.tvAgb));
        assertTrue(body() instanceof TutorialAGBFragment);
        assertEquals(activity.getString(R.string.tutorial_login_terms_url),
                shadowOf((WebView) view(R.id.wvAGB)).getLastLoadedUrl());
    }
}
