package at.torlabex.mobile.api;

import at.torlabex.mobile.model.gson.BrochureTracking;
import at.torlabex.mobile.model.volley.TrackBrochureResponse;
import at.torlabex.mobile.util.App;

import java.nio.charset.Charset;

/**
 * POSTs a brochure open or click as JSON (the BrochureTracking fields) to the tracking address.
 * Nobody waits for the reply.
 */
public class TrackBrochureRequest extends GsonRequest<TrackBrochureResponse> {

    private final String body;

    public TrackBrochureRequest(String url, BrochureTracking tracking) {
        super(Method.POST, url, null, TrackBrochureResponse.class, null, null, null);
        body = App.getInstance().getGson().toJson(tracking);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body.getBytes(Charset.forName("utf-8"));
    }
}
