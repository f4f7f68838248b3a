package at.torlabex.mobile.api;

import com.android.volley.DefaultRetryPolicy;

/**
 * Retry policy of the coupon API requests: one generous timeout (receipt uploads are large) and
 * no repeat, so a request that changes data on the server is never sent twice.
 */
public class TorlaBexRetryPolicy extends DefaultRetryPolicy {

    private static final int TIMEOUT_MS = 20000;

    public TorlaBexRetryPolicy() {
        super(TIMEOUT_MS, 0, DEFAULT_BACKOFF_MULT);
    }
}
