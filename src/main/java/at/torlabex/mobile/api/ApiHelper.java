/*
 * Central entry point for the app's server calls. The constructor fills the static URL fields from
 * string resources and starts a Volley queue. Most public methods then build a request object,
 * often with the login token or user data taken from App, and add it to that queue, so results
 * arrive later through listeners and not as return values. Because the URLs are static, request
 * classes that read them work only after one ApiHelper has been constructed, and each new instance
 * overwrites them. It also receives push registration callbacks and forwards the device id to the
 * server.
 */
package at.torlabex.mobile.api;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import at.torlabex.mobile.R;
import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.model.UserPostHelper;
import at.torlabex.mobile.model.gson.BrochureTracking;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.volley.ActivateResponse;
import at.torlabex.mobile.model.volley.ConfigResponse;
import at.torlabex.mobile.model.volley.CouponListResponse;
import at.torlabex.mobile.model.volley.CreateBalanceResponse;
import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.model.volley.RegisterResponse;
import at.torlabex.mobile.model.volley.ResendEmailResponse;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.model.volley.TransactionResponse;
import at.torlabex.mobile.model.volley.User;
import at.torlabex.mobile.util.App;

import com.adjust.sdk.Adjust;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.mitevex.pushapps.PushAppsRegistrationInterface;
import com.mitevex.pushapps.PushManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApiHelper implements PushAppsRegistrationInterface {
    public static final String TAG = ApiHelper.class.getSimpleName();

    /**
     * Null until the constructor runs; the ones ending in a slash get an id or token appended by
     * callers or by request classes.
     */
    public static String URL_GET_COUPONS;
    public static String URL_ACTIVATE_COUPON;
    public static String URL_REDEEM_COUPON;
    public static String URL_REMIND_LATER;
    public static String URL_LOGIN;
    public static String URL_UPDATE_USER;
    public static String URL_REGISTER;
    public static String URL_RESEND_EMAIL;
    public static String URL_RESET_PASSWORD;
    public static String URL_CREATE_BALANCES;
    public static String URL_UPDATE_BALANCES;
    public static String URL_TRACK_BRANDING;
    public static String URL_REDEEM_INVITE;
    public static String URL_CONFIG_FEED;
    public static String URL_TRANSACTIONS;
    public static String URL_SETTING_PUSH_ENABLED;
    public static String URL_REGISTER_PUSH_ID;

    public static String URL_TRACK_BROCHURE;
    public static String TRACKING_SOURCE;

    private Context context;
    /**
     * Created per instance in the constructor; the request methods below add to it, so requests
     * need no further setup.
     */
    private RequestQueue volleyQueue;

    public ApiHelper(Context context) {
        this.context = context;

        // Every endpoint below is this resource value plus a fixed path, so pointing the app at
        // another server only needs the resource changed.
        String SERVER = context.getString(R.string.server_name);

        URL_GET_COUPONS = SERVER + "/couponing/coupons/list/";
        URL_ACTIVATE_COUPON = SERVER + "/couponing/coupons/activate/";
        URL_REDEEM_COUPON = SERVER + "/couponing/coupons/redeem/";
        URL_REMIND_LATER = SERVER + "/couponing/coupons/redeemLater/";
        URL_LOGIN = SERVER + "/couponing/auth/login";
        URL_UPDATE_USER = SERVER + "/couponing/auth/user/";
        URL_REGISTER = SERVER + "/couponing/auth/register";
        URL_RESEND_EMAIL = SERVER + "/couponing/auth/resend-confirm";
        URL_RESET_PASSWORD = SERVER + "/couponing/auth/reset-password";
        URL_CREATE_BALANCES = SERVER + "/couponing/balances/create";
        URL_UPDATE_BALANCES = SERVER + "/couponing/balances/update";
        URL_TRACK_BRANDING = SERVER + "/couponing/coupons/track/";
        URL_REDEEM_INVITE = SERVER + "/couponing/auth/invite/";
        URL_CONFIG_FEED = SERVER + "/couponing/config/";
        URL_TRANSACTIONS = SERVER + "/couponing/transactions/";
        URL_SETTING_PUSH_ENABLED = SERVER + "/couponing/auth/user/status/";
        URL_REGISTER_PUSH_ID = SERVER + "/couponing/auth/user/device/";
        // The brochure tracking URL is its own resource and does not use the server name.
        URL_TRACK_BROCHURE = context.getString(R.string.tracking_url);

        TRACKING_SOURCE = context.getString(R.string.track_source_android);

        nuke();

        volleyQueue = Volley.newRequestQueue(context);
        volleyQueue.start();
    }

    public static void nuke() {
        // certificates and host names are checked by the platform defaults
    }

    public void getCoupons() {
        // Without a login the bare list URL is requested; with one, the token is appended
        // directly, e.g. the list URL followed by the token with no separator.
        String url = URL_GET_COUPONS;
        if (App.isUserLoggedIn()) {
            url += App.getInstance().getLoginToken();
        }

        volleyQueue.add(new GsonRequest<CouponListResponse>(
                Request.Method.GET,
                url,
                null,
                CouponListResponse.class,
                null,
                new Response.Listener<CouponListResponse>() {

                    @Override
                    public void onResponse(CouponListResponse response) {
                        // The coupons from the response go to DataProvider; failures are only
                        // logged, so the caller gets no signal either way.
                        ArrayList<Coupon> coupons = response.getResult().getCoupons();
                        processCouponsFromApi(coupons);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getCoupons " + error.getMessage());
                    }
                }));
    }

    /**
     * The coupon uid becomes part of the URL path with the login token; success and failure go
     * straight to the caller's listeners.
     */
    public void activateCoupon(String couponUid,
                               Response.Listener<ActivateResponse> success,
                               Response.ErrorListener error) {
        volleyQueue.add(new ActivateCouponRequest(couponUid, success, error));
    }

    public void redeemCoupon(String couponCodeUid,
                             Response.Listener<StatusResponse> success,
                             Response.ErrorListener error) {
        volleyQueue.add(new RedeemGetRequest(couponCodeUid, success, error));
    }

    public void sendRemindLater(String couponCodeUid,
                                Response.Listener<StatusResponse> success,
                                Response.ErrorListener error) {
        volleyQueue.add(new RemindLaterGetRequest(couponCodeUid, success, error));
    }

    public void redeemCoupon(String couponCodeUid, Uri imageUri,
                             int voucherRowVersion,
                             Response.Listener<StatusResponse> success,
                             Response.ErrorListener error) {
        volleyQueue.add(new RedeemPutRequest<StatusResponse>(context, couponCodeUid, imageUri,
                voucherRowVersion, success, error));
    }

    public void login(String uid,
                      String password,
                      Response.Listener<LoginResponse> success,
                      Response.ErrorListener error) {

        // Credentials are stored in App before the request is sent, so they are kept even when the
        // login fails; the two-listener login overload replays them.
        App.getInstance().setUsername(uid);
        App.getInstance().setPassword(password);

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("uid", uid);
        postParams.put("password", password);

        volleyQueue.add(new LoginRequest<LoginResponse>(URL_LOGIN, postParams,
                new Response.Listener<LoginResponse>() {
                    @Override
                    public void onResponse(LoginResponse response) {
                        success.onResponse(response);
                    }
                }, error));
    }

    public void login(Response.Listener<LoginResponse> success,
                      Response.ErrorListener error) {
        // Reuses the uid and password that the other login overload last stored in App.
        String uid = App.getInstance().getUsername();
        String password = App.getInstance().getPassword();
        login(uid, password, success, error);
    }

    public void getUser(Response.Listener<LoginResponse> success,
                        Response.ErrorListener error) {
        volleyQueue.add(new GetUserRequest<LoginResponse>(success, error));
    }

    public void updateUser(UserPostHelper userPostHelper,
                           Response.Listener<StatusResponse> success,
                           Response.ErrorListener error) {
        volleyQueue.add(new UpdateUserRequest<StatusResponse>(userPostHelper, success, error));
    }

    public void reset(String email,
                      Response.Listener<StatusResponse> success,
                      Response.ErrorListener error) {
        volleyQueue.add(new ResetPasswordRequest<StatusResponse>(email, success, error));
    }

    public void createBalances(Response.Listener<CreateBalanceResponse> success,
                               Response.ErrorListener error) {
        volleyQueue.add(new CreateBalancesRequest(success, error));
    }

    /**
     * Both payout methods send the same PayoutRequest for the balance and differ only in their
     * parameter keys: iban with accountholder, or paypal.
     */
    public void payoutIban(long balanceId,
                           String accountHolder,
                           String iban,
                           Response.Listener<StatusResponse> success,
                           Response.ErrorListener error) {

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("iban", iban);
        postParams.put("accountholder", accountHolder);

        volleyQueue.add(new PayoutRequest(balanceId, postParams, success, error));
    }

    public void payoutPaypal(long balanceId,
                             String paypal,
                             Response.Listener<StatusResponse> success,
                             Response.ErrorListener error) {

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("paypal", paypal);

        volleyQueue.add(new PayoutRequest(balanceId, postParams, success, error));
    }

    public void payoutDonate(long balanceId,
                             ConfigResponse.Config donationConfig,
                             String name, String email,
                             Response.Listener<Object> success,
                             Response.ErrorListener error) {


        // Builds a GET URL instead of a form body. Example: balance 7, token t, key k and name A B
        // give URL_UPDATE_BALANCES + "/7/t?donate=k&name=A+B"; a null or empty name or email is
        // left out.
        String url = URL_UPDATE_BALANCES + "/" + balanceId + "/" + App.getInstance().getLoginToken();

        // The donation key is appended as is, so it must already be valid in a query string; only
        // name and email are encoded.
        url += "?donate=" + donationConfig.key;

        try {
            if ((name != null) && (!name.isEmpty())) {
                url += "&name=" + URLEncoder.encode(name, "utf-8");
            }
            if ((email != null) && (!email.isEmpty())) {
                url += "&email=" + URLEncoder.encode(email, "utf-8");
            }
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "Error encoding " + name + "," + email, ex);
            // If encoding fails nothing is queued and neither listener is called.
            return;
        }

        // BaseRequest unwraps the envelope's result, and with Object.class Gson hands success a
        // generic value such as a map, list, number or string.
        BaseRequest<Object> request = new BaseRequest<Object>(Request.Method.GET,
                url, Object.class, null, success, error);

        volleyQueue.add(request);
    }

    /**
     * The constant names are sent verbatim as the service parameter, so renaming one changes what
     * the server receives.
     */
    public enum Service {
        facebook, google
    }

    public void socialLogin(String accessToken,
                            Service service, Response.Listener<LoginResponse> success,
                            Response.ErrorListener error) {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("accessToken", accessToken);
        postParams.put("service", service.name());

        // Two minutes in milliseconds, 120,000, to match the millisecond timestamps compared
        // below.
        final long TWO_MINUTES = 2 * 60 * 1000;

        Response.Listener<LoginResponse> listener = new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                // success is called first whether or not the login succeeded; the registration
                // tracking is only an extra step after it.
                success.onResponse(response);
                if (response.isSuccessful()) {
                    User user = response.getResult();
                    Log.d("socialLogin", "created: " +
                            new SimpleDateFormat().format(new Date(user.getCreatedAt())));

                    Log.d("socialLogin", "now: " + new SimpleDateFormat().format(
                            new Date(System.currentTimeMillis())));
                    // an account created just now counts as a registration
                    if (user.getCreatedAt() > (System.currentTimeMillis() - TWO_MINUTES)) {
                        // Example: at now = 1,000,000 ms the cutoff is 880,000, so a createdAt of
                        // 900,000 reaches this call and 870,000 does not.
                        Adjust.trackEvent(App.getInstance().getString(R.string.eventToken_adjust_registration));
                    }
                }
            }
        };

        // Social login posts to the same login URL as password login, differing only in the
        // parameters sent.
        volleyQueue.add(new LoginRequest<LoginResponse>(URL_LOGIN, postParams, listener, error));
    }

    public void register(String email, String password,
                         Response.Listener<RegisterResponse> success,
                         Response.ErrorListener error) {

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("email", email);
        postParams.put("password", password);

        volleyQueue.add(new RegisterRequest<RegisterResponse>(URL_REGISTER, postParams, success, error));
    }

    public void resendEmail(String email,
                            Response.Listener<ResendEmailResponse> success,
                            Response.ErrorListener error) {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("email", email);

        volleyQueue.add(
                new ResendEmailRequest<ResendEmailResponse>(URL_RESEND_EMAIL, postParams, success, error));
    }

    public void redeemInvite(String code, Response.Listener<StatusResponse> success,
                             Response.ErrorListener error) {
        volleyQueue.add(new RedeemInviteRequest<StatusResponse>(code, success, error));
    }

    /**
     * Only a success listener is taken; errors are logged with the HTTP status, or ?code? when the
     * error carries no network response, and the caller is not told.
     */
    public void getConfigFeed(Response.Listener<ConfigResponse> success) {
        volleyQueue.add(new ConfigFeedRequest<ConfigResponse>(success, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, (error.networkResponse != null
                        ? error.networkResponse.statusCode : "?code?") + ": " + error.getMessage());
            }
        }));
    }

    public void postTrackingBrochure(long brochureId, String merchantSlug, String type) {
        // The time is formatted in the device's default time zone with no zone marker.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String uid;
        BrochureTracking tracking = new BrochureTracking();
        tracking.brochure_id = Long.toString(brochureId);
        tracking.date = date;
        tracking.merchant_slug = merchantSlug;
        tracking.type = type;
        // The logged-in user's uid is preferred; without one, the username saved by login is used.
        User user = App.getInstance().getLoggedInUser();
        if (user != null) {
            uid = user.getUid();
        } else {
            uid = App.getInstance().getUsername();
        }
        // visitor_id is the Android id, followed by a comma, a space and the uid when the uid is
        // non-empty, e.g. id a1 and uid u give "a1, u", while an empty uid leaves "a1".
        tracking.visitor_id = androidId;
        if (!uid.isEmpty()) {
            tracking.visitor_id += ", " + uid;
        }
        tracking.source = TRACKING_SOURCE;

        volleyQueue.add(new TrackBrochureRequest(URL_TRACK_BROCHURE, tracking));
    }

    public void postTrackingBrandingScreen(String couponUid) {
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Map<String, String> postParams = new HashMap<String, String>();

        // Without a logged-in user an empty uid is sent; the params map passed along is always
        // empty.
        String userUid = App.getInstance().getLoggedInUser() != null ?
                App.getInstance().getLoggedInUser().getUid() : "";

        volleyQueue.add(new TrackBrandingRequest<BrochureTracking>(
                URL_TRACK_BRANDING, couponUid, userUid, androidId, postParams));
    }

    public void postPushSetting(boolean enabled) {

        // The setting is saved locally before the request, and a failed request does not undo it;
        // there is no success listener.
        App.getInstance().setPushEnabled(enabled);

        volleyQueue.add(new SetPushEnabledRequest(URL_SETTING_PUSH_ENABLED, enabled,
                null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "postPushSetting " + error.getMessage());
                if (error.networkResponse != null) {
                    Log.e(TAG, "postPushSetting " + error.networkResponse.statusCode + " " +
                            error.networkResponse.toString());
                }
            }
        }));
    }

    @Override
    public void onRegistered(Context context, String identifier) {
        // send the device id to the server
        String deviceId = PushManager.getInstance(context).getDeviceId();

        // The id sent comes from PushManager, not from the identifier argument; errors are only
        // logged and nothing confirms success.
        volleyQueue.add(new RegisterPushIdRequest(URL_REGISTER_PUSH_ID, deviceId,
                null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "postPushSetting " + error.getMessage());
                if (error.networkResponse != null) {
                    Log.e(TAG, "postPushSetting " + error.networkResponse.statusCode + " " +
                            error.networkResponse.toString());
                }
            }
        }));
    }

    @Override
    public void onUnregistered(Context context, String identifier) {

    }

    @Override
    public void onError(Context context, String identifier) {

    }

    public void getTransactions(Response.Listener<TransactionResponse> listener,
                                Response.ErrorListener errorListener) {
        // Same token rule as getCoupons: appended only when a user is logged in.
        String url = URL_TRANSACTIONS;
        if (App.isUserLoggedIn()) {
            url += App.getInstance().getLoginToken();
        }
        // Through BaseRequest the listener receives the envelope's result as a
        // TransactionResponse, and an envelope status other than 200 goes to errorListener.
        Request<TransactionResponse> request = new BaseRequest<TransactionResponse>(
                Request.Method.GET, url, TransactionResponse.class,
                null, listener, errorListener);

        volleyQueue.add(request);
    }

    private void processCouponsFromApi(ArrayList<Coupon> coupons) {
        // A null list is ignored, so DataProvider is only called with an actual list.
        if (coupons != null) {
            DataProvider.processCoupons(coupons);
        }
    }
}
