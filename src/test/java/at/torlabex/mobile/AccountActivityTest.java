/*
 * Drives the account area in Robolectric against the running TestBackend. Tests log in through
 * LoginHelper or a fresh social login, then build AccountActivity and the screens its buttons
 * open. They check both the views and the user as the server reports it through ApiHelper. Answers
 * arrive asynchronously, so the helpers and tests wait with TestBackend.until or idle the main
 * looper instead of asserting at once. Some tests change the shared test user on the server or the
 * local coupon tables; the profile test restores the user in a finally block, and the logout test
 * clears the tables by logging out.
 */
package at.torlabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import at.torlabex.android.activity.ImprintActivity;
import at.torlabex.android.activity.MainActivity;
import at.torlabex.mobile.api.ApiHelper;
import at.torlabex.mobile.fragments.AccountFragment;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.mobile.model.UserPostHelper;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.CouponCodeTiny;
import at.torlabex.mobile.model.gson.Transaction;
import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.model.volley.User;
import at.torlabex.mobile.util.App;
import at.torlabex.mobile.util.LoginHelper;
import at.torlabex.mobile.util.MD5;
import at.torlabex.testing.TestBackend;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** The account area, from MainActivity's user button and AccountActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /** Logs in through the app's own mail login. */
    public static void login(String mail) {
        // Both callbacks do nothing. Success is detected by polling App.isUserLoggedIn, so a
        // failed login shows up only as the 10 second wait running out.
        LoginHelper.login(mail, MD5.decode("secret"), new LoginHelper.Callback() {
            @Override
            public void onSuccess(boolean isSuccess) {
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        TestBackend.until(() -> App.isUserLoggedIn(), 10000);
    }

    /** Logs in a new user of its own (a Facebook token the server has not seen creates one); returns it. */
    public static User loginNewUser() {
        final AtomicReference<User> user = new AtomicReference<>();
        // A random UUID as the Facebook token is one the server has not seen, so each call gives a
        // distinct new user. The error listener is null, so a failure also shows up only as a
        // timeout.
        App.getInstance().getApiHelper().socialLogin(UUID.randomUUID().toString(), ApiHelper.Service.facebook,
                new Response.Listener<LoginResponse>() {
                    @Override
                    public void onResponse(LoginResponse response) {
                        user.set(response.getResult());
                    }
                }, null);
        TestBackend.until(() -> user.get() != null, 10000);
        return user.get();
    }

    /** The user as the server has it now. */
    public static User serverUser() {
        // The answer comes on a listener, so it is passed out through an AtomicReference and
        // polled until set. Each call fetches afresh instead of reusing an earlier user.
        final AtomicReference<User> user = new AtomicReference<>();
        App.getInstance().getApiHelper().getUser(new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                user.set(response.getResult());
            }
        }, null);
        TestBackend.until(() -> user.get() != null, 10000);
        return user.get();
    }

    /** AccountActivity with the user loaded. */
    public static AccountActivity account() {
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The loading indicator going away marks the user as loaded. Callers then read the
        // account's views or click its buttons straight away.
        TestBackend.until(() -> account.findViewById(R.id.prgLoading).getVisibility() == View.GONE, 10000);
        return account;
    }

    /** Waits until the activity has started one of the given class (others, such as the tutorial, are passed over). */
    public static Intent started(final Activity from, final Class<?> expected) {
        final AtomicReference<Intent> found = new AtomicReference<>();
        TestBackend.until(() -> {
            Intent next;
            // Drains the started intents in order, skipping those of another class, and stops at
            // the first match. The whole loop runs again on each poll, because the wanted start
            // may only come after later answers.
            while (found.get() == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (expected.getName().equals(next.getComponent().getClassName())) {
                    found.set(next);
                }
            }
            return found.get() != null;
        }, 10000);
        return found.get();
    }

    /** Clicks the view and builds the activity that the click starts, which must be of the given class. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        // Idling the main looper runs the work the click posted, so the started intent is there to
        // read. An intent of a different class fails the assertion before anything is built.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static String money(float value) {
        // Formats with the app's own currency format, so the expected sums match the shown text
        // whatever symbol or separators it uses.
        return App.currencySignFormat.format(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void userButtonOpensTheAccountWithTheUsersSums() {
        login("test@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.top_bar_right)).getChildAt(0).performClick();
        Intent next = started(main, AccountActivity.class);

        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        // Waits for the credit text, which is filled when the user's answer arrives. The name and
        // the sums 6, 0 and 3 are those the backend holds for this test user.
        TestBackend.until(() -> text(account, R.id.txtCredit).length() > 0, 10000);
        assertEquals("Tina Test", text(account, R.id.txtName));
        assertEquals(money(6f), text(account, R.id.txtCredit));
        assertEquals(money(0f), text(account, R.id.txtInProgress));
        assertEquals(money(3f), text(account, R.id.txtTotalSaved));
        assertEquals(View.VISIBLE, account.findViewById(R.id.rlRedeemInivtation).getVisibility());
    }

    @Test
    public void aFailedUserLoadShowsTheAccountAndStopsRefreshing() {
        login("test@example.com");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) account.findViewById(R.id.srLayout);
        // Refreshing is switched on before the error handler is called directly with a
        // NoConnectionError. The later assertions then prove that onErrorResponse hides the loader
        // and stops refreshing, and not merely that refreshing was never on.
        refresh.setRefreshing(true);

        ((AccountFragment) account.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer))
                .onErrorResponse(new NoConnectionError());
        assertEquals(View.GONE, account.findViewById(R.id.prgLoading).getVisibility());
        assertFalse(refresh.isRefreshing());
    }

    /**
     * Answers that arrive after their screen has closed (the account's user, the invitation's transactions, the
     * profile's save, a code's redeem) are taken without it; the account's user still stores its transactions.
     */
    @Test
    public void answersAfterTheScreenClosedAreTakenWithoutIt() {
        login("test@example.com");
        // built without visible(), which idles the main looper, so that no answer arrives before the screens close
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).create().start().resume();
        // The invitation screen is opened for the code TINA01, so it requests that invitation's
        // transactions.
        ActivityController<InvitationActivity> invitation = Robolectric.buildActivity(InvitationActivity.class,
                InvitationActivity.newInstance(App.getInstance(), "TINA01")).create().start().resume();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).create().start().resume();
        // Clicking save starts the profile's save request while the screen is still open.
        shadowOf(profile.get()).clickMenuItem(R.id.mnSave);
        ActivityController<InvitationRedeemActivity> redeem = Robolectric.buildActivity(InvitationRedeemActivity.class)
                .create().start().resume();
        ((EditText) redeem.get().findViewById(R.id.frag_invite__code)).setText("NOCODE");
        // Redeeming NOCODE starts a redeem request whose answer also comes back only after the
        // screen has closed.
        redeem.get().findViewById(R.id.activity_invitation_redeem_btn_action).performClick();

        for (ActivityController<?> closed : Arrays.asList(account, invitation, profile, redeem)) {
            // Every screen is paused, stopped and destroyed before anything is let through, so
            // each pending answer reaches a destroyed screen.
            closed.pause().stop().destroy();
        }
        CouponTesting.settled();
        // After the answers have been handled, the account's user answer must still have stored
        // its transaction codes. These show up as couponCodes rows whose uid starts with
        // invitation_.
        TestBackend.until(() -> {
            Cursor c = App.getInstance().getContentResolver().query(CouponCodeDataSet.CONTENT_URI, null,
                    "couponCodes.couponCodeUid LIKE ?", new String[] {"invitation_%"}, null);
            boolean stored = c.getCount() > 0;
            c.close();
            return stored;
        }, 10000);
    }

    @Test
    public void transactionsListTheUsersRowsWithTheirStates() {
        login("test@example.com");
        TransactionsActivity transactions = open(account(), R.id.btnTransactions, TransactionsActivity.class);
        final ListView list = (ListView) transactions.findViewById(R.id.liTransactions);
        // The test user has five transactions on the backend. Each row is read by building it with
        // getView and no view to reuse.
        TestBackend.until(() -> list.getAdapter().getCount() == 5, 10000);

        String[] states = new String[5];
        for (int i = 0; i < 5; i++) {
            states[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtStatus)).getText().toString();
        }
        // sorted by state: in progress, confirmed (a cashback and an invitation), rejected, paid out
        assertEquals(transactions.getString(R.string.transactions_inprogress), states[0]);
        assertEquals(transactions.getString(R.string.transactions_confirmed), states[1]);
        assertEquals(transactions.getString(R.string.transactions_confirmed), states[2]);
        assertEquals(transactions.getString(R.string.transactions_rejected), states[3]);
        assertEquals(transactions.getString(R.string.transactions_paid_off), states[4]);

        // a coupon row recycled into an invitation row keeps the invitation icon once the coupon's image is loaded
        int coupon = -1;
        int invitation = -1;
        // Scans from last to first, so coupon and invitation end up as the lowest index of each
        // kind. A row with brand text counts as a coupon row, and one without counts as an
        // invitation row.
        for (int i = 4; i >= 0; i--) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtBrand)).getText().length() > 0) {
                coupon = i;
            } else {
                invitation = i;
            }
        }
        // Clearing the memory cache makes the coupon image load asynchronously, so its completion
        // comes later and may land on a view that has since been reused.
        ImageLoader.getInstance().clearMemoryCache();
        View recycled = list.getAdapter().getView(coupon, null, list);
        // The coupon row's view is passed back as the view to reuse for the invitation position,
        // as a ListView does when it recycles rows. The invitation icon it receives is kept for
        // comparison.
        ImageView icon = (ImageView) list.getAdapter().getView(invitation, recycled, list).findViewById(R.id.nivProduct);
        Drawable invitationIcon = icon.getDrawable();
        // A fresh coupon view is built to watch its progress indicator; once the indicator is
        // gone, the image load has finished.
        final View loading = list.getAdapter().getView(coupon, null, list).findViewById(R.id.progress);
        TestBackend.until(() -> loading.getVisibility() == View.GONE, 10000);
        // The short sleep and idle give any late image callback time to reach the main thread
        // before the icon is compared.
        sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame checks that it is the very same drawable object, so even an equal-looking
        // replacement would fail.
        assertSame(invitationIcon, icon.getDrawable());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void profileEditIsSavedAndThePushSwitchReachesTheServer() {
        login("test@example.com");
        final ProfileActivity profile = open(account(), R.id.btnProfile, ProfileActivity.class);
        // The finally block sets the server user back to city Wien, no birthday and push on, and
        // waits for all three, because other tests log in as this same user.
        try {
            ((EditText) profile.findViewById(R.id.edtCity)).setText("Graz");
            profile.onBackPressed();
            // Back with an edited field does not finish the screen on the first press.
            assertFalse("unsaved changes hold back once", profile.isFinishing());

            profile.findViewById(R.id.dateBirthday).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from 0, so 4 is May, which matches 17.05.1990 below.
            picker.updateDate(1990, 4, 17);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((Switch) profile.findViewById(R.id.swtPushEnabled)).setChecked(false);
            shadowOf(profile).clickMenuItem(R.id.mnSave);
            TestBackend.until(() -> profile.isFinishing(), 10000);

            // the switch's request runs beside the save: wait for it
            TestBackend.until(() -> !serverUser().isPushEnabled(), 10000);
            // Each serverUser call fetches the user again, so city, sex and birthday are read
            // after the push change has been seen. The sex is not edited here, so FEMALE checks
            // that the save kept it.
            User user = serverUser();
            assertEquals("Graz", user.getCity());
            assertEquals("FEMALE", user.getSex());
            // getAge holds the birthday as epoch milliseconds, which are turned back into text
            // with the app's birthday format.
            assertEquals("17.05.1990", App.dateApiBirthday.format(new Date(user.getAge())));
        } finally {
            // An empty age clears the birthday, which the getAge() <= 0 condition below waits for.
            App.getInstance().getApiHelper().updateUser(new UserPostHelper.Builder().uid("user-test").city("Wien").age("").build(), null, null);
            App.getInstance().getApiHelper().postPushSetting(true);
            TestBackend.until(() -> "Wien".equals(serverUser().getCity()) && serverUser().getAge() <= 0
                    && serverUser().isPushEnabled(), 10000);
        }
    }

    /** A birthday picker open while the profile is re-created closes; the new screen's picker still sets the date. */
    @Test
    public void profileRecreatedWithTheBirthdayPickerOpenStaysUsable() {
        login("test@example.com");
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        profile.get().findViewById(R.id.dateBirthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity with the picker dialog still showing and builds a new
        // one; the idle lets the old dialog close.
        profile.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        profile.get().findViewById(R.id.dateBirthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The re-created screen's date text shows the picked day, so the new picker is wired to
        // the new views.
        assertEquals("17.05.1990", ((TextView) profile.get().findViewById(R.id.dateBirthday)).getText().toString());
    }

    @Test
    public void redeemingAnInvitationCodeCreditsIt() {
        // The invitation code comes from one new user. A second new user, logged in next, redeems
        // it, so the redeemer starts with no earlier invitation and no transactions.
        String code = loginNewUser().getInvitationCode();
        CouponTesting.loginNewUser();
        final InvitationRedeemActivity redeem = open(account(), R.id.btnRedeem, InvitationRedeemActivity.class);

        ((EditText) redeem.findViewById(R.id.frag_invite__code)).setText(code);
        redeem.findViewById(R.id.activity_invitation_redeem_btn_action).performClick();
        // The finish fragment appearing in the container marks the redeem answer as handled; the
        // server must then report the invitation time and a verified sum of 3.
        TestBackend.until(() -> redeem.getSupportFragmentManager()
                .findFragmentById(R.id.activity_invitation_redeem_container) != null, 10000);

        assertTrue(redeem.getSupportFragmentManager().findFragmentById(R.id.activity_invitation_redeem_container)
                instanceof InvitationRedeemActivity.FinishFragment);
        assertTrue(serverUser().getInvitationAt() > 0);
        assertEquals(3f, serverUser().getTransactionVerifiedSum(), 0.001);
    }

    @Test
    public void sharingOnesOwnCodeSendsCodeAndLink() {
        login("test@example.com");
        InvitationActivity invitation = open(account(), R.id.btnInvite, InvitationActivity.class);
        assertEquals("TINA01", text(invitation, R.id.tvOfferOption));

        shadowOf(invitation).clickMenuItem(R.id.action_share);
        // Sharing opens a chooser whose wrapped intent carries the text. The text must hold the
        // code itself and the invitation link formatted with it.
        Intent chooser = shadowOf(invitation).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("TINA01") && shared.contains(String.format(invitation.getString(R.string.invitationLink), "TINA01")));
    }

    @Test
    public void faqAndImprintOpenTheirPages() {
        login("test@example.com");
        AccountActivity account = account();
        FAQActivity faq = open(account, R.id.btnFaq, FAQActivity.class);
        assertEquals(faq.getString(R.string.api_faq), shadowOf(findWebView(faq)).getLastLoadedUrl());
        ImprintActivity imprint = open(account, R.id.btnImprint, ImprintActivity.class);
        assertEquals(imprint.getString(R.string.imprint_url), shadowOf(findWebView(imprint)).getLastLoadedUrl());
    }

    private static WebView findWebView(FragmentActivity activity) {
        // The page fragment's root view is the WebView itself, so getView is cast directly.
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    @Test
    public void logoutClearsTheUserAndTheCoupons() {
        login("test@example.com");
        App.getInstance().getApiHelper().getCoupons();
        // Coupons are fetched and waited on first, so the zero counts after logout show that
        // existing rows were removed.
        TestBackend.until(() -> count(CouponDataSet.CONTENT_URI) > 0, 10000);
        AccountActivity account = account();

        account.findViewById(R.id.btnLogout).performClick();

        // Logout takes effect right after the click, since these assertions run without any wait.
        assertTrue(account.isFinishing());
        assertFalse(App.isUserLoggedIn());
        assertNull(App.getInstance().getLoggedInUser());
        assertEquals(0, count(CouponDataSet.CONTENT_URI));
        assertEquals(0, count(CouponCodeDataSet.CONTENT_URI));
    }

    private static int count(android.net.Uri uri) {
        Cursor c = App.getInstance().getContentResolver().query(uri, null, null, null, null);
        // A null cursor counts as zero rows.
        int n = c == null ? 0 : c.getCount();
        if (c != null) {
            c.close();
        }
        return n;
    }

    /** Status from a transaction's fields; a code whose coupon is used up is hidden. */
    @Test
    public void transactionStatusFollowsItsFields() {
        // With no transaction the status is NOT_STARTED, and an empty one is IN_PROGRESS. Once
        // verified, rejected wins over the balance; a positive balance means PAID_OFF and a zero
        // balance means CHECKED.
        assertEquals(CouponCodeDataSet.TransactionStatus.NOT_STARTED, Transaction.getStatus(null));
        assertEquals(CouponCodeDataSet.TransactionStatus.IN_PROGRESS, status("{}"));
        assertEquals(CouponCodeDataSet.TransactionStatus.REJECTED, status("{verified:true,rejected:true,balance:3}"));
        assertEquals(CouponCodeDataSet.TransactionStatus.PAID_OFF, status("{verified:true,balance:3}"));
        assertEquals(CouponCodeDataSet.TransactionStatus.CHECKED, status("{verified:true,balance:0}"));

        // maxPerUser 1 with one redemption makes the coupon used up, so its code's stored status
        // is HIDE even though its transaction is verified.
        Coupon usedUp = App.getInstance().getGson().fromJson("{uid:'c',type:'cashback',maxPerUser:1,"
                + "userCoupon:{redeemed:1},couponCodes:[{id:'cc',activatedAt:1,redeemAt:2}]}", Coupon.class);
        CouponCodeTiny code = App.getInstance().getGson().fromJson("{id:'cc',activatedAt:1,redeemAt:2,"
                + "transaction:{verified:true}}", CouponCodeTiny.class);
        // The status is stored as the enum's ordinal in the content values, so the comparison is
        // done on ordinals.
        assertEquals(CouponCodeDataSet.TransactionStatus.HIDE.ordinal(), (int) new CouponCodeDataSet(code, usedUp, null)
                .getContentValues("c", true).getAsInteger(CouponCodeDataSet.TRANSACTION_STATUS));
    }

    private static CouponCodeDataSet.TransactionStatus status(String json) {
        return Transaction.getStatus(App.getInstance().getGson().fromJson(json, Transaction.class));
    }
}
