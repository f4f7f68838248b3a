/*
 * Application subclass that sets up the app's shared services when the process starts and holds
 * the session, configuration and formatting state that other classes read through the static
 * getInstance. onCreate fills the build constants from string resources and creates the
 * preferences, Gson, ApiHelper, tracker, formats and push manager. It then tries a Facebook login,
 * falls back to a token login when a username is stored, and requests the server config.
 * Successful logins, here and in LoginHelper, end in handleLogin, which stores the user, persists
 * the token, syncs the push setting and reports the push registration id.
 */
package at.torlabex.mobile.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import at.torlabex.android.BuildConstants;
import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.R;
import at.torlabex.mobile.api.ApiHelper;
import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.model.volley.ConfigResponse;
import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.model.volley.User;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.MapsInitializer;
import com.google.gson.Gson;
import com.mitevex.pushapps.PushManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class App extends TorlabexApplication {
    public static final String TAG = App.class.getSimpleName();
    /**
     * Name of a separate preferences file that readConfigFeed fills with server text entries, kept
     * apart from the default preferences held in prefs.
     */
    public static final String CONFIGS = "preferences_config";
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static App me;
    private static String PUSHAPPS_APP_TOKEN;
    private static String GOOGLE_API_PROJECT_NUMBER;
    /**
     * Keys in the default preferences; the password key is only ever removed here, both on each
     * stored token and on logout.
     */
    public static final String PREF_LOGIN_TOKEN = "pref_login_token";
    public static final String PREF_LOGIN_USERNAME = "pref_login_username";
    public static final String PREF_LOGIN_PASSWORD = "pref_login_password";
    /**
     * Read with a default of true, so an absent key counts as push enabled.
     */
    private static final String PREF_PUSH_ENABLED = "pref_push_enabled";
    private ApiHelper apiHelper;
    private Gson gson;
    private SharedPreferences prefs;
    /**
     * Display width in pixels, measured once by setDeviceWidth.
     */
    private int deviceWidth;
    /**
     * These formats are built from resources in onCreate and are null before that.
     */
    public static DecimalFormat currencySignFormat;
    public static SimpleDateFormat dateNormal;
    public static SimpleDateFormat dateShort;
    /**
     * Fixed day.month.four-digit-year pattern that does not depend on the format resources.
     */
    public static SimpleDateFormat dateApiBirthday;

    /**
     * Set from the config: true for any non-empty value other than "false".
     */
    private boolean showInivitationTeaser;
    /**
     * -1 means the config gave no usable position.
     */
    private int mInvitationTeaserPosition;

    private Tracker tracker;
    /**
     * Null until the config response arrives.
     */
    private List<ConfigResponse.Config> donateOptions;

    /**
     * Defaults used until the config supplies numeric image processing values.
     */
    private int mImageBoundary = 1600;
    private int mImageCompressionLevel = 80;

    private static final String INIVTATION_CONFIG = "invitationTeaser";

    /**
     * -1 marks a missing or unparsable config value, which getPayoutValue turns into 5.
     */
    private float payoutValue;

    private String password = "";

    @Override
    public void onCreate() {
        super.onCreate();
        me = this;
        // Android creates DataProvider before this; a host that creates providers on first use does it here
        getContentResolver().acquireContentProviderClient(getString(R.string.contentProvider_authorities)).release();
        FacebookSdk.sdkInitialize(this);

        // These build constants are static fields filled from resources, so any code that reads
        // them must run after this point.
        BuildConstants.SERVER_URL = getString(R.string.server_url);
        BuildConstants.ANALYTICS_WRITE_KEY = getString(R.string.ga_write_key);
        BuildConstants.PLACES_KEY = getString(R.string.places_key);
        BuildConstants.PLACES_COUNTRY = getString(R.string.places_country);
        BuildConstants.PLACES_LANGUAGE = getString(R.string.places_language);

        //push-apps registration
        GOOGLE_API_PROJECT_NUMBER = getString(R.string.gcm_defaultSenderId);
        PUSHAPPS_APP_TOKEN = getString(R.string.pushapps_app_token);

        Log.d("push-apps", "Registering for project number " + GOOGLE_API_PROJECT_NUMBER);
        Log.d("push-apps", "Registering with app token");

        MapsInitializer.initialize(this);

        // prefs must exist before any login reply arrives, because setLoginToken and
        // setPushEnabled read and write it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        UserManager.init(this);
        setGson(new Gson());
        // ApiHelper is created before the push setup, which registers it as the registration
        // listener, and before the login and config requests that use it.
        setApiHelper(new ApiHelper(getApplicationContext()));
        // Creates the analytics tracker eagerly; later calls return the same instance.
        getTracker();
        setDeviceWidth();
        currencySignFormat = new DecimalFormat(getString(R.string.currency_format));
        dateShort = new SimpleDateFormat(getString(R.string.date_short_format), Locale.getDefault());
        dateNormal = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
        dateApiBirthday = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        // Registration events go to ApiHelper and incoming messages go to PushAppsMessageBuilder,
        // which posts the notification; both listeners and the device id type are set before
        // PushManager.init is called.
        PushManager mPushManager = PushManager.getInstance(getApplicationContext());
        mPushManager.registerForRegistrationEvents(getApiHelper());
        mPushManager.registerForMessagesEvents(new PushAppsMessageBuilder());
        PushManager.getInstance(getApplicationContext()).setDeviceIDType(2);
        PushManager.init(getApplicationContext(), GOOGLE_API_PROJECT_NUMBER, PUSHAPPS_APP_TOKEN);
        PushManager.getInstance(getApplicationContext()).setShouldStackNotifications(true);
        PushManager.getInstance(getApplicationContext()).setNotificationIcon(R.drawable.ic_notification);

        // Try facebook login
        if (!doFacebookLogin()) {
            // Try regular login: again with the token of the last login, as the password is not kept
            if (!getUsername().isEmpty()) {
                getApiHelper().getUser(new Response.Listener<LoginResponse>() {
                    @Override
                    public void onResponse(LoginResponse response) {
                        // A null or unsuccessful reply logs no one in, but the coupons are still
                        // requested.
                        if (response != null && response.isSuccessful()) {
                            handleLogin(response.getResult());
                        } else {
                            App.getInstance().getApiHelper().getCoupons();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
        }

        /** Obtaining the Configuration File from the server **/
        readConfigFeed();
    }


    /**
     * Sends a social login with the current, unexpired Facebook access token and returns true
     * right after socialLogin is called, without waiting for the reply. A refused Facebook login
     * therefore never falls back to the token login in onCreate. Returns false when there is no
     * token or it has expired.
     */
    private boolean doFacebookLogin() {
        boolean isLogin = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            getInstance().getApiHelper().socialLogin(accessToken.getToken(), ApiHelper.Service.facebook, new Response.Listener<LoginResponse>() {
                @Override
                public void onResponse(LoginResponse loginResponse) {
                    // Only a successful reply logs the user in; an unsuccessful one is dropped
                    // without notice.
                    if (loginResponse.isSuccessful()) {
                        getInstance().handleLogin(loginResponse.getResult());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                    }
                }
            });
            isLogin = true;
        }
        return isLogin;
    }

    /**
     * Requests the server config and, on reply, updates the teaser settings, donate options,
     * payout value, image settings and stored texts in that order. No error listener is passed, so
     * when the request fails all of these keep their previous or default values.
     */
    public void readConfigFeed() {
        getApiHelper().getConfigFeed(new Response.Listener<ConfigResponse>() {
            @Override
            public void onResponse(ConfigResponse response) {

                String showTeaser = response.getResult().getConfig(INIVTATION_CONFIG);
                // For example, "true" or "1" show the teaser, while "FALSE" or an empty string
                // hide it.
                showInivitationTeaser = !showTeaser.isEmpty() && !showTeaser.equalsIgnoreCase("false");

                // Reads the value for the same config key with index 2: for example, "3" gives
                // position 3, and a missing or empty value gives -1.
                String position = response.getResult().getConfig(INIVTATION_CONFIG, 2);
                if (position != null && !position.isEmpty()) {
                    mInvitationTeaserPosition = Integer.valueOf(position);
                } else {
                    mInvitationTeaserPosition = -1;
                }

                donateOptions = response.getResult().getDonateOptions();

                try {
                    // For example, "2.5" gives 2.5, while a non-numeric value gives -1, which
                    // getPayoutValue reports as 5.
                    payoutValue = Float.parseFloat(response.getResult().getConfig("payoutValue"));
                } catch (NumberFormatException e) {
                    payoutValue = -1;
                }

                /** Image Boundary **/
                try {
                    // The boundary is assigned before the compression level is parsed, so if only
                    // the second value is bad, the new boundary stays and the compression level
                    // keeps its old value.
                    mImageBoundary = Integer.parseInt(response.getResult().getConfig("imageProcessingAndroid", 1));
                    mImageCompressionLevel = Integer.parseInt(response.getResult().getConfig("imageProcessingAndroid", 2));
                } catch (NumberFormatException e) {
                    // a missing or non-numeric entry keeps the defaults
                }

                /** Writing Text in the native config container **/
                SharedPreferences.Editor edit = App.this.getSharedPreferences(CONFIGS, Context.MODE_PRIVATE).edit();
                // Each text is stored under its own key; keys missing from this response keep
                // their values from earlier runs, and a key repeated in the response keeps the
                // last value.
                for (ConfigResponse.Texts t : response.getResult().getTexts()) {
                    edit.putString(t.key, t.value);
                }

                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                edit.apply();
            }
        });
    }

    public User getLoggedInUser() {
        return UserManager.getInstance().getUser();
    }

    /**
     * Shared end point of every successful login. The user is set first so that isUserLoggedIn and
     * getInvitationCode see it. Then the token is stored, which may clear the local database and
     * refetch coupons, push is synced to the user's setting, and the current push registration id
     * is passed to ApiHelper.
     */
    public void handleLogin(User result) {
        UserManager.getInstance().setUser(result);
        setLoginToken(result.getToken());
        setPushEnabled(result.isPushEnabled());

        getApiHelper().onRegistered(this, PushManager.getInstance(this).getDeviceRegistrationId());
    }

    public void setPushEnabled(boolean enabled) {

        // Compares against the stored flag, which defaults to true: on a fresh install
        // enabled=true does nothing, while enabled=false unregisters and stores false, and a later
        // true registers again.
        if (enabled == prefs.getBoolean(PREF_PUSH_ENABLED, true)) {
            return;
        }

        PushManager.getInstance(this).setPushEnabled(enabled);
        if (enabled) {
            PushManager.getInstance(this).register();
        } else {
            PushManager.getInstance(this).unregister();
        }
        prefs.edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
    }

    public String getInvitationCode() {
        return UserManager.getInstance().getUser() == null ? "" : UserManager.getInstance().getUser().getInvitationCode();
    }


    public static App getInstance() {
        return me;
    }

    private void setLoginToken(String token) {

        // Compared ignoring case, so a token that differs only in letter case counts as unchanged;
        // the stored password key is dropped on every call either way.
        boolean changed = !getLoginToken().equalsIgnoreCase(token);
        prefs.edit().putString(PREF_LOGIN_TOKEN, token).remove(PREF_LOGIN_PASSWORD).apply();

        // On a new token, including the first one after logout when the stored value is empty, the
        // local database is cleared and the coupons are fetched again.
        if (changed) {

            DataProvider.clearDatabase(this);

            App.getInstance().getApiHelper().getCoupons();
        }
    }

    public String getLoginToken() {
        return prefs.getString(PREF_LOGIN_TOKEN, "");
    }

    /**
     * Clears the in-memory user and all three stored login keys; the push flag, the local database
     * and the Facebook session are left as they are.
     */
    public void removeLoginCredentials() {
        UserManager.getInstance().setUser(null);
        prefs.edit().remove(PREF_LOGIN_TOKEN).remove(PREF_LOGIN_USERNAME).remove(PREF_LOGIN_PASSWORD).apply();
    }

    public void logoutFromFacebook() {
        LoginManager.getInstance().logOut();
    }

    public void setUsername(String username) {
        prefs.edit().putString(PREF_LOGIN_USERNAME, username).apply();
    }

    public String getUsername() {
        return prefs.getString(PREF_LOGIN_USERNAME, "");
    }

    /** Kept for this run only, never stored; a restart logs in again with the stored token. */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Needs both a non-empty stored token and a user in UserManager, so a token with no user set,
     * or a user with an empty token, gives false.
     */
    public static boolean isUserLoggedIn() {
        return validate(App.getInstance().getLoginToken()) && UserManager.getInstance().getUser() != null;
    }

    /**
     * Returns a spinner dialog that is not yet shown and cannot be cancelled by the user; the
     * caller must show it and dismiss it.
     */
    public static ProgressDialog getProgressDialog(Context context, String msg) {
        ProgressDialog barProgressDialog = new ProgressDialog(context);
        barProgressDialog.setMessage(msg);
        barProgressDialog.setCancelable(false);
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return barProgressDialog;
    }

    public ApiHelper getApiHelper() {
        return apiHelper;
    }

    public void setApiHelper(ApiHelper apiHelper) {
        this.apiHelper = apiHelper;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    /**
     * A null view is ignored. Null or empty text hides the view with GONE, so it also takes no
     * layout space, and any non-empty text is set and the view made visible.
     */
    public static void setTextView(TextView tv, String text) {
        if (tv != null) {
            if (text != null && text.length() > 0) {
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same rule as the String version, applied to styled text.
     */
    public static void setTextView(TextView tv, Spanned text) {
        if (tv != null) {
            if (text != null && text.length() > 0) {
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the EXIF orientation and returns the rotation in degrees: 90, 180 or 270 for the
     * matching rotate tags, and 0 for normal, mirrored or absent tags or when any exception
     * occurs.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri) {
        int rotate = 0;
        try {

            context.getContentResolver().notifyChange(imageUri, null);

            // The Uri path is used directly as a file path, so a Uri whose path is not a real file
            // ends in the catch and yields 0.
            File imageFile = new File(imageUri.getPath());

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    /**
     * Pixel width of the default display in the orientation the device has when called; it is not
     * refreshed on rotation, since only onCreate calls it.
     */
    private void setDeviceWidth() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        deviceWidth = size.x;
    }

    public static boolean validate(String string) {
        return null != string && string.length() > 0;
    }

    public static boolean validate(Cursor c) {
        return null != c && c.getCount() > 0;
    }

    /**
     * Strict test that value lies between the bounds, excluding both ends; the bounds may be given
     * in either order. Traces: (10, 20, 15) is true, (10, 20, 10) is false, (20, 10, 15) is true,
     * and equal bounds such as (5, 5, 5) always give false.
     */
    public static boolean isBetween(long from, long to, long value) {
        boolean result = true;
        if (to > from) {
            if (value <= from || value >= to) {
                result = false;
            }
        } else {
            if (value <= to || value >= from) {
                result = false;
            }
        }
        return result;
    }


    /**
     * Creates one tracker on first use; synchronized so that concurrent first calls cannot build
     * two. The tracking id from resources is set after creation, and activity views are reported
     * automatically.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            analytics.enableAutoActivityReports(this);

            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.set("&tid", getString(R.string.tracking_id));
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }

    public boolean isShowInivitationTeaser() {
        return showInivitationTeaser;
    }

    public List<ConfigResponse.Config> getDonateOptions() {
        return donateOptions;
    }

    public float getPayoutValue() {
        // Also falls back to 5 when the server itself sent -1.
        return this.payoutValue == -1 ? 5 : this.payoutValue;
    }

    /**
     * Returns the position where the teaser should be inserted into the coupon list, but only if
     * the teaser should be shown and the user is logged in.
     *
     * @return the position or -1 if the invitationTooltip should not be shown.
     */
    public int getInivitationTeaserPosition() {
        // Also gives -1 when the config gave no position, because mInvitationTeaserPosition is
        // then -1.
        return (isShowInivitationTeaser() && isUserLoggedIn() && getInvitationCode() != null && !getInvitationCode().isEmpty()) ? mInvitationTeaserPosition : -1;
    }

    public int getImageBoundary() {
        return mImageBoundary;
    }

    public int getImageCompressionLevel() {
        return mImageCompressionLevel;
    }

}
