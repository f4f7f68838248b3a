/*
 * Loads the full sector list from the web service. It keeps the base class equality, which treats
 * every instance of this class as the same request, so the engine's cache keeps a single sector
 * list shared by all callers.
 */
package at.torlabex.android.remoting.requests;

import android.text.TextUtils;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Sector;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.RESTClient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetSectorsRequest extends AbstractRequest<List<Sector>> {

    public GetSectorsRequest(TorlabexApplication application, RESTClient client,
            DataRequestCallback<List<Sector>> callback) {
        super(application, client, callback);
    }

    @Override
    public List<Sector> doRequest() {
        List<Sector> result = null;
        final String response = client.getSectors();
        // A null or empty response skips parsing and yields null, which the engine caches as an
        // absent value and hands to the callback as null.
        if (!TextUtils.isEmpty(response)) {
            result = convertResult(response);
        }
        return result;
    }

    @Override
    protected List<Sector> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(data, new TypeReference<List<Sector>>() {
        });
    }

}
