/*
 * Drives payouts end to end against TestBackend: each test logs in a backend user, taps
 * AccountActivity's payout button, picks a row of the chooser dialog (0 bank transfer, 1 PayPal, 2
 * donation), then fills and submits the PayoutActivity that row starts. choose, payout and pay
 * chain these steps, idling the main looper so posted click work runs. Afterwards the tests read
 * the server user's sums to see that the credit was paid. Two more tests build PayoutActivity
 * straight from an intent: one closes it before the answer arrives, the other checks the IBAN rule
 * on the fragment.
 */
package at.torlabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.torlabex.mobile.fragments.PayoutFragment;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Payout and donation from AccountActivity's payout button. Each payout empties the credit of its own
 * backend user (payout@, paypal@, donate@example.com).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPayoutTest {

    /**
     * Runs before every test, so each test starts with the backend running.
     */
    @Before
    public void setUp() {
        TestBackend.start();
    }

    /** Logs the user in, opens the account and picks the payout chooser's row; returns the started intent. */
    private static Intent choose(String mail, int row) {
        // The chooser is read from ShadowAlertDialog's latest dialog, so the click on btnPayout
        // must come first. Idling the main looper lets the item click's posted work start the next
        // activity, which getNextStartedActivity then returns, or null if none started.
        AccountActivityTest.login(mail);
        AccountActivity account = AccountActivityTest.account();
        account.findViewById(R.id.btnPayout).performClick();
        ListView rows = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        shadowOf(rows).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(account).getNextStartedActivity();
    }

    private static PayoutActivity payout(Intent intent) {
        // Fails early if the chooser row started some other screen. setup() then takes the
        // activity through create, start and resume, so its views and fragment exist.
        assertEquals(PayoutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PayoutActivity.class, intent).setup().get();
    }

    private static void set(PayoutActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void pay(final PayoutActivity activity) {
        activity.findViewById(R.id.payout__payout_button).performClick();
        // Waits until the activity finishes on the backend's answer, then requires the success
        // toast rather than an error.
        TestBackend.until(() -> activity.isFinishing(), 10000);
        assertEquals(activity.getString(R.string.payout__success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bankPayoutRefusesAWrongIbanAndPaysAValidOne() {
        // Row 0 is the bank transfer, shown with payout@'s full credit of 12.
        PayoutActivity activity = payout(choose("payout@example.com", 0));
        assertEquals(PayoutFragment.PayoutMethod.IBAN, activity.getIntent().getSerializableExtra(PayoutActivity.EXTRA_METHODE));
        assertEquals(App.currencySignFormat.format(12f), ((TextView) activity.findViewById(R.id.payout__value)).getText().toString());
        set(activity, R.id.payout__banktransfer_account_holder, "Paul Payout");
        set(activity, R.id.payout__banktransfer_iban, "61 1904 3002 3457 3202");
        ((CheckBox) activity.findViewById(R.id.chkiban)).setChecked(true);

        // This number differs from the accepted one below only in its last digit, so the check
        // refuses it: the IBAN field gets an error and the screen stays open.
        activity.findViewById(R.id.payout__payout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((EditText) activity.findViewById(R.id.payout__banktransfer_iban)).getError());
        assertFalse(activity.isFinishing());

        set(activity, R.id.payout__banktransfer_iban, "61 1904 3002 3457 3201");
        pay(activity);
        // After paying, the verified credit is 0 while the balance sum still reads the 12 shown
        // before, so the payout does not lower it.
        assertEquals(0f, AccountActivityTest.serverUser().getTransactionVerifiedSum(), 0.001);
        assertEquals(12f, AccountActivityTest.serverUser().getBalanceSum(), 0.001);
    }

    @Test
    public void paypalPayout() {
        // Row 1 is PayPal; the balance sum afterwards shows paypal@ held 8.
        PayoutActivity activity = payout(choose("paypal@example.com", 1));
        assertEquals(PayoutFragment.PayoutMethod.PAYPAL, activity.getIntent().getSerializableExtra(PayoutActivity.EXTRA_METHODE));
        set(activity, R.id.payout__paypal_mail, "pia@example.com");
        ((CheckBox) activity.findViewById(R.id.chkiban)).setChecked(true);

        pay(activity);
        assertEquals(0f, AccountActivityTest.serverUser().getTransactionVerifiedSum(), 0.001);
        assertEquals(8f, AccountActivityTest.serverUser().getBalanceSum(), 0.001);
    }

    @Test
    public void donationOptionPaysOutToIt() {
        // The chooser's donation row relies on the app's donate options, so the test waits for
        // them to load before the selection list is expected to show its 2 entries.
        TestBackend.until(() -> App.getInstance().getDonateOptions() != null, 10000);
        Intent intent = choose("donate@example.com", 2);
        assertEquals(DonationSelectionActivity.class.getName(), intent.getComponent().getClassName());
        DonationSelectionActivity selection = Robolectric.buildActivity(DonationSelectionActivity.class, intent).setup().get();
        ListView options = (ListView) selection.findViewById(R.id.lvDonations);
        assertEquals(2, options.getAdapter().getCount());

        // The second option is picked; its PayoutActivity shows that option's text and donate@'s
        // credit of 6.
        shadowOf(options).performItemClick(1);
        PayoutActivity activity = payout(shadowOf(selection).getNextStartedActivity());
        assertEquals("Tierschutz", ((TextView) activity.findViewById(R.id.payout__text1)).getText().toString());
        assertEquals(App.currencySignFormat.format(6f), ((TextView) activity.findViewById(R.id.payout__value)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.chkiban)).setChecked(true);

        pay(activity);
        assertEquals(0f, AccountActivityTest.serverUser().getTransactionVerifiedSum(), 0.001);
        assertEquals(6f, AccountActivityTest.serverUser().getBalanceSum(), 0.001);
    }

    /** A payout answered after its screen closed: here refused, as a new user has no credit. */
    @Test
    public void payoutAnsweredAfterClosingDoesNotNeedTheScreen() {
        // A fresh user has no credit, so the backend refuses this payout; the test only checks
        // that the answer is handled after the activity is gone.
        CouponTesting.loginNewUser();
        Intent intent = new Intent(App.getInstance(), PayoutActivity.class)
                .putExtra(PayoutActivity.EXTRA_METHODE, PayoutFragment.PayoutMethod.PAYPAL);
        ActivityController<PayoutActivity> payout = Robolectric.buildActivity(PayoutActivity.class, intent).setup();
        set(payout.get(), R.id.payout__paypal_mail, "new@example.com");
        ((CheckBox) payout.get().findViewById(R.id.chkiban)).setChecked(true);

        payout.get().findViewById(R.id.payout__payout_button).performClick();
        // Destroying right after the click leaves the request in flight. settled() then waits
        // until the Volley queue has delivered it, so the response's handler runs with the screen
        // already destroyed.
        payout.pause().stop().destroy();
        CouponTesting.settled();
    }

    /** The IBAN check: the prefix plus the input, spaces ignored, 15 to 34 characters, mod 97 equal to 1. */
    @Test
    public void ibanCheck() {
        // No login is needed, since only the IBAN field is filled and isValidIban judges its text.
        Intent intent = new Intent(App.getInstance(), PayoutActivity.class)
                .putExtra(PayoutActivity.EXTRA_METHODE, PayoutFragment.PayoutMethod.IBAN);
        PayoutActivity activity = Robolectric.buildActivity(PayoutActivity.class, intent).setup().get();
        PayoutFragment fragment = (PayoutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        set(activity, R.id.payout__banktransfer_iban, "611904300234573201");
        assertTrue(fragment.isValidIban());
        set(activity, R.id.payout__banktransfer_iban, "61 1904 3002 3457 3201 ");
        assertTrue(fragment.isValidIban());
        set(activity, R.id.payout__banktransfer_iban, "621904300234573201");
        assertFalse(fragment.isValidIban());
        set(activity, R.id.payout__banktransfer_iban, "611904-300234573201");
        assertFalse("not a letter or digit", fragment.isValidIban());
        set(activity, R.id.payout__banktransfer_iban, "1904300");
        assertFalse("too short", fragment.isValidIban());
        set(activity, R.id.payout__banktransfer_iban, "611904300234573201111111111111111111");
        assertFalse("too long", fragment.isValidIban());
    }
}
