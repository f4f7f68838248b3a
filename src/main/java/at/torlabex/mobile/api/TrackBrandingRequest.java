package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.TrackBrandingResponse;

import java.util.Map;

/**
 * Records that the branding (scratch) screen of a coupon was seen: POST track/{couponUid} with the
 * user uid ("" when logged out) and the device's ANDROID_ID (left out where the device has none).
 * Nobody waits for the answer.
 */
public class TrackBrandingRequest<T> extends GsonRequest<TrackBrandingResponse> {

    public TrackBrandingRequest(String url, String couponUid, String userUid, String androidId,
                                Map<String, String> postParams) {
        super(Method.POST, url + couponUid, postParams, TrackBrandingResponse.class, null, null, null);
        postParams.put("userUid", userUid);
        if (androidId != null) {
            postParams.put("androidId", androidId);
        }
    }
}
