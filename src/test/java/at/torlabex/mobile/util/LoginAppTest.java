package at.torlabex.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import at.torlabex.mobile.CouponTesting;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.testing.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App.onCreate logs in with the credentials a former run stored; the stored user lasts until logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginAppTest {
    private App app;

    @Before
    public void setUp() {
        TestBackend.start();
        app = App.getInstance();
    }

    @Test
    public void restartWithStoredCredentialsLogsInSilently() {
        // a former run logged in: it kept the name and the token, not the password
        CouponTesting.loginTestUser();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(App.PREF_LOGIN_PASSWORD));
        // the first list after the login is the user's: fetched with the new token
        TestBackend.until(() -> CouponTesting.stored("coupon-chocolate") != null
                && CouponTesting.stored("coupon-chocolate").getStatus() == CouponDataSet.CouponStatus.ACTIVATED, 20000);
        UserManager.getInstance().setUser(null);

        app.onCreate();
        TestBackend.until(() -> App.isUserLoggedIn(), 20000);

        assertEquals("test@example.com", app.getLoggedInUser().getEmail());
        assertFalse(app.getLoginToken().isEmpty());

        // the stored user outlives a restart until logged out
        UserManager.init(app);
        assertEquals("test@example.com", UserManager.getInstance().getUser().getEmail());
        app.removeLoginCredentials();
        UserManager.init(app);
        assertNull(UserManager.getInstance().getUser());
        assertFalse(App.isUserLoggedIn());
    }
}
