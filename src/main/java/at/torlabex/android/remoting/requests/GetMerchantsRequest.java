/*
 * Loads the full merchant list from the web service. With no equals or hashCode of its own it
 * inherits the base class identity, under which every instance of this class is equal, so the
 * engine's cache holds one merchant list for all callers.
 */
package at.torlabex.android.remoting.requests;

import android.text.TextUtils;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Merchant;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.RESTClient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetMerchantsRequest extends AbstractRequest<List<Merchant>> {

    public GetMerchantsRequest(TorlabexApplication application, RESTClient client,
            DataRequestCallback<List<Merchant>> callback) {
        super(application, client, callback);
    }

    @Override
    public List<Merchant> doRequest() {
        List<Merchant> result = null;
        final String response = client.getMerchants();
        // TextUtils.isEmpty covers both null and an empty string; in that case null is returned
        // and convertResult is never called.
        if (!TextUtils.isEmpty(response)) {
            result = convertResult(response);
        }
        return result;
    }

    @Override
    protected List<Merchant> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(data, new TypeReference<List<Merchant>>() {
        });
    }

}
