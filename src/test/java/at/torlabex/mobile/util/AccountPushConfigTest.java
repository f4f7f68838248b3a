package at.torlabex.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.activity.SlideshowActivity;
import at.torlabex.android.activity.SplashActivity;
import at.torlabex.android.activity.StartMainTest;
import at.torlabex.mobile.AccountActivity;
import at.torlabex.mobile.AccountActivityTest;
import at.torlabex.mobile.CouponTesting;
import at.torlabex.mobile.R;
import at.torlabex.mobile.api.ApiHelper;
import at.torlabex.mobile.dialogs.ScratchDialog;
import at.torlabex.mobile.model.volley.ConfigResponse;
import at.torlabex.mobile.model.volley.User;
import at.torlabex.testing.TestBackend;

import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitevex.pushapps.PushActivity;
import com.mitevex.pushapps.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;

/** The config feed, push messages, the push device id and tracking. */
@RunWith(RobolectricTestRunner.class)
public class AccountPushConfigTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /** GETs a backend address from the test and returns the envelope's result. */
    private static JsonElement server(String path) throws Exception {
        // The port is TestBackend.PORT; only the envelope's "result" member is returned, and
        // try-with-resources closes the stream even when parsing throws.
        try (InputStreamReader in = new InputStreamReader(new URL("http://127.0.0.1:18089" + path).openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject().get("result");
        }
    }

    /** Delivers a push, checks its notification and follows the tap through PushActivity and the splash. */
    private static MainActivity fromPush(String key, String value) {
        App app = App.getInstance();
        // Simulates an incoming push carrying the message text plus one routing extra, e.g.
        // "brochure" = "7".
        PushManager.getInstance(app).deliver(new Intent()
                .putExtra(PushManager.NOTIFICATION_MESSAGE_KEY, "News for you").putExtra(key, value));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, so each caller relies on this push being the only
        // one shown.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("News for you", shadowOf(notification).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());

        // The saved intent is what a tap would start; it must target PushActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushActivity.class.getName(), tap.getComponent().getClassName());
        // setup() runs the lifecycle, during which PushActivity starts the splash screen.
        Activity push = Robolectric.buildActivity(PushActivity.class, tap).setup().get();
        Intent launch = shadowOf(push).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Intent main = StartMainTest.throughSplash(launch);
        // The routing extra must survive the splash hop, because MainActivity decides from it
        // which screen to open.
        assertEquals(value, main.getStringExtra(key));
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @Test
    public void appStartReadsTheConfigAndTeaserPayoutMinimumAndDonationsFollowIt() {
        final App app = App.getInstance();
        // Waits up to 10 s, idling the main looper each round, until donation options appear,
        // taken as the sign that the feed was applied.
        TestBackend.until(() -> app.getDonateOptions() != null, 10000);
        assertTrue(app.isShowInivitationTeaser());
        // The 5 set here is also the number formatted into the payout hint checked at the end of
        // this test.
        assertEquals(5f, app.getPayoutValue(), 0);
        assertEquals(2, app.getDonateOptions().size());
        assertEquals("Kinderhilfe", app.getDonateOptions().get(0).value1);
        assertEquals(1600, app.getImageBoundary());
        assertEquals(80, app.getImageCompressionLevel());
        SharedPreferences texts = app.getSharedPreferences(App.CONFIGS, Context.MODE_PRIVATE);
        for (int key : new int[] {R.string.cPrefConfigData, R.string.config_code_page, R.string.config_invitation_redeem_page}) {
            // The key's own string is the assertion message, so a failure names the missing text.
            assertNotNull(app.getString(key), texts.getString(app.getString(key), null));
        }

        CouponTesting.loginNewUser();
        assertEquals(1, app.getInivitationTeaserPosition());
        AccountActivity account = AccountActivityTest.account();
        account.findViewById(R.id.btnPayout).performClick();
        // A freshly created user gets the hint carrying the payout minimum, e.g. 5 formatted with
        // p_hint_payout.
        assertEquals(String.format(app.getString(R.string.p_hint_payout), 5f), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configWithoutImageEntriesKeepsTheImageDefaults() {
        final App app = App.getInstance();
        // Lenient Gson input: one teaser entry and no image keys at all.
        final ConfigResponse config = app.getGson().fromJson("{statusCode:200,result:{texts:[],configs:["
                + "{group:'app',key:'invitationTeaser',value1:'false'}]}}", ConfigResponse.class);
        // Replaces the API helper so readConfigFeed receives this config at once, without the
        // network.
        app.setApiHelper(new ApiHelper(app) {
            @Override
            public void getConfigFeed(Response.Listener<ConfigResponse> success) {
                success.onResponse(config);
            }
        });
        app.readConfigFeed();
        assertEquals(1600, app.getImageBoundary());
        assertEquals(80, app.getImageCompressionLevel());
    }

    @Test
    public void pushNotificationTapOpensTheScreenItNames() {
        AccountActivityTest.login("test@example.com");
        // account=true in the push must end with AccountActivity started.
        AccountActivityTest.started(fromPush("account", "true"), AccountActivity.class);
    }

    @Test
    public void brochureOpenedFromAPushIsTracked() {
        User user = CouponTesting.loginNewUser();
        Intent slideshow = AccountActivityTest.started(fromPush("brochure", "7"), SlideshowActivity.class);
        // Creating the slideshow sends the brochure tracking request that the next line waits for.
        Robolectric.buildActivity(SlideshowActivity.class, slideshow).setup();
        TestBackend.until(() -> tracked("/tracking", "\"brochure_id\":\"7\"", user.getUid()), 10000);
    }

    @Test
    public void brandingScreenOfAPushedCouponIsTracked() {
        User user = CouponTesting.loginNewUser();
        fromPush("coupon", "coupon-coffee");
        // The coupon screen loads asynchronously, so the test waits until a ScratchDialog is the
        // latest dialog.
        TestBackend.until(() -> ShadowDialog.getLatestDialog() instanceof ScratchDialog, 10000);
        CouponTesting.scratch(ShadowDialog.getLatestDialog());
        TestBackend.until(() -> tracked("/couponing/coupons/track/", "coupon-coffee", user.getUid()), 10000);
    }

    /** Whether the backend kept a tracking record containing both texts. */
    private static boolean tracked(String path, String what, String visitor) {
        try {
            // Each record is matched as serialized text, so both strings may appear in any field.
            for (JsonElement record : (JsonArray) server(path)) {
                String json = record.toString();
                if (json.contains(what) && json.contains(visitor)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // BooleanSupplier cannot throw checked exceptions, so failures become AssertionError
            // and end the wait.
            throw new AssertionError(e);
        }
    }

    @Test
    public void loginAndPushRegistrationSendTheDeviceId() throws Exception {
        App app = App.getInstance();
        CouponTesting.loginNewUser();
        final PushManager push = PushManager.getInstance(app);
        final String path = "/couponing/auth/user/" + app.getLoginToken();
        TestBackend.until(() -> deviceId(path).equals(push.getDeviceId()), 10000);

        push.unregister();
        // After unregister and register, the device id must reach the backend again.
        push.register();
        TestBackend.until(() -> deviceId(path).equals(push.getDeviceId()), 10000);
    }

    private static String deviceId(String path) {
        try {
            JsonObject user = server(path).getAsJsonObject();
            // A missing deviceId gives "" so the polled comparison stays false instead of
            // throwing.
            return user.has("deviceId") ? user.get("deviceId").getAsString() : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
