/*
 * Drives the mail login, reset-password and registration dialogs end to end under Robolectric,
 * against a TestBackend started before each test. Each test reaches its dialog the same way. The
 * choose method taps the coupon tab's user button and runs the started LoginDialogActivity with
 * the terms checkbox ticked and a choice clicked. It then feeds that activity's result back to the
 * main activity and finds the shown DialogFragment by its class's simple name among the coupon
 * fragment's children. The recreation tests build their own main activity so that it can be
 * recreated, and then act on the dialog that recreate finds restored. The fields main and coupons
 * are rewritten by setUp, recreatableMain and recreate, and the helpers read them, so each helper
 * works on the latest screen.
 */
package at.torlabex.mobile.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.fragment.ShelfBrochuresTest;
import at.torlabex.mobile.AccountActivity;
import at.torlabex.mobile.CouponTesting;
import at.torlabex.mobile.LoginDialogActivity;
import at.torlabex.mobile.R;
import at.torlabex.mobile.fragments.CouponListFragment;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Mail login, registration and the confirmation mail on the coupon tab: its user button opens LoginDialogActivity, whose choice opens these dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogsTest {
    /**
     * Replaced by recreatableMain and recreate, so started activities and results are always read
     * from the current main instance.
     */
    private MainActivity main;
    private CouponListFragment coupons;

    @Before
    public void setUp() {
        TestBackend.start();
        // The coupon tab is opened first, and main is taken from its activity rather than built on
        // its own.
        coupons = CouponTesting.openCoupons();
        main = (MainActivity) coupons.getActivity();
    }

    /** Taps the user button, picks the choice with the given id on the login screen, hands its result back. */
    private AlertDialog choose(int id, String tag) {
        coupons.onProfileClick();
        // The user button must have started LoginDialogActivity for a result; this one intent is
        // used both to build that activity and to route its result back.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<LoginDialogActivity> login = Robolectric.buildActivity(LoginDialogActivity.class, request.intent).setup();
        // The terms checkbox is ticked before any choice is clicked; every choice in these tests
        // is made with it ticked.
        login.get().findViewById(R.id.dialog_login_cb_agb).performClick();
        login.get().findViewById(id).performClick();
        // Hands the login screen's result code and intent to the main activity as if it had
        // finished, which is what leads the coupon fragment to show the chosen dialog.
        shadowOf(main).receiveResult(request.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        // Runs posted main-looper work so the dialog fragment's transaction is committed and its
        // dialog created before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws, by NullPointerException or ClassCastException, if no DialogFragment with that
        // tag was added to the coupon fragment's child manager.
        return (AlertDialog) ((DialogFragment) coupons.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Fills two fields by id and submits with the positive button; the ids are passed in because
     * the login and register layouts use different ones.
     */
    private void enter(AlertDialog dialog, int mailId, String mail, int passwordId, String password) {
        ((EditText) dialog.findViewById(mailId)).setText(mail);
        ((EditText) dialog.findViewById(passwordId)).setText(password);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void mailLoginDialogLogsInAndOpensTheAccount() {
        AlertDialog dialog = choose(R.id.activity_login_user_pass, LoginUsrPwdDialogFragment.class.getSimpleName());
        enter(dialog, R.id.fedtMail, "test@example.com", R.id.fedtPassword, "secret");
        // Polls until the app reports a logged-in user, giving up at the limit of 20000 passed to
        // TestBackend.until.
        TestBackend.until(() -> App.isUserLoggedIn(), 20000);

        // After login, the next activity started from main must be the account screen, and the
        // login dialog must be dismissed.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    /** A main screen that can be recreated, on its coupons tab. */
    private ActivityController<MainActivity> recreatableMain() {
        // Built here instead of through CouponTesting.openCoupons, so the test keeps the
        // controller that recreate needs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Also resets main and coupons, so that choose acts on this instance.
        coupons = ShelfBrochuresTest.fragment(main, CouponListFragment.class);
        return controller;
    }

    /** Recreates the main screen, as a rotation does, and returns the restored dialog of the tag. */
    private AlertDialog recreate(ActivityController<MainActivity> controller, String tag) {
        // Recreation rebuilds the activity and its fragments, so the earlier dialog reference and
        // the coupons field point at old instances.
        controller.recreate();
        main = controller.get();
        // Searches the child manager of every top-level fragment, because the coupons field still
        // holds the fragment from before recreation.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            Fragment dialog = f.getChildFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                return (AlertDialog) ((DialogFragment) dialog).getDialog();
            }
        }
        // Reached only when no top-level fragment holds a child with the tag.
        throw new AssertionError(tag + " not restored");
    }

    @Test
    public void mailLoginDialogCancelsToTheLoginScreenAfterRecreation() {
        ActivityController<MainActivity> controller = recreatableMain();
        choose(R.id.activity_login_user_pass, LoginUsrPwdDialogFragment.class.getSimpleName());
        AlertDialog dialog = recreate(controller, LoginUsrPwdDialogFragment.class.getSimpleName());

        // Cancelling the restored dialog must start the login choice screen again, for a result,
        // from the new main instance.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginDialogActivity.class.getName(), request.intent.getComponent().getClassName());
    }

    @Test
    public void mailLoginDialogLogsInAfterRecreation() {
        ActivityController<MainActivity> controller = recreatableMain();
        choose(R.id.activity_login_user_pass, LoginUsrPwdDialogFragment.class.getSimpleName());
        AlertDialog dialog = recreate(controller, LoginUsrPwdDialogFragment.class.getSimpleName());

        // Submitting through the restored dialog must still log in and open the account screen
        // from the recreated main activity.
        enter(dialog, R.id.fedtMail, "test@example.com", R.id.fedtPassword, "secret");
        TestBackend.until(() -> App.isUserLoggedIn(), 20000);
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPasswordDialogAnswersAfterRecreation() {
        ActivityController<MainActivity> controller = recreatableMain();
        AlertDialog login = choose(R.id.activity_login_user_pass, LoginUsrPwdDialogFragment.class.getSimpleName());
        // The forgotten-password link opens the reset dialog, and idling commits that dialog
        // before the recreation.
        login.findViewById(R.id.txtForgottenPassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = recreate(controller, ResetPasswordDialogFragment.class.getSimpleName());

        ((EditText) dialog.findViewById(R.id.fedtMail)).setText("test@example.com");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After outstanding work settles, any ProgressDialog ever shown must no longer be showing,
        // and the reset dialog must be closed.
        CouponTesting.settled();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(!(shown instanceof ProgressDialog) || !shown.isShowing());
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void registerDialogRegistersAndOffersTheConfirmationMail() {
        AlertDialog dialog = choose(R.id.activity_login_email, RegisterDialogFragment.class.getSimpleName());
        // Appending System.nanoTime gives each run a new address to register.
        enter(dialog, R.id.register_mail, "login-" + System.nanoTime() + "@example.com", R.id.register_password, "secret");
        // The confirmation-mail dialog is a child of the register dialog fragment, not of coupons,
        // so the wait searches that fragment's own child manager.
        final FragmentManager dialogChildren = coupons.getChildFragmentManager()
                .findFragmentByTag(RegisterDialogFragment.class.getSimpleName()).getChildFragmentManager();
        TestBackend.until(() -> dialogChildren.findFragmentByTag(ResendEMailDialogFragment.class.getSimpleName()) != null, 20000);

        // Registering alone must not log the user in, and no progress dialog may stay showing.
        assertFalse(App.isUserLoggedIn());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(!(shown instanceof ProgressDialog) || !shown.isShowing());
        }
    }
}
