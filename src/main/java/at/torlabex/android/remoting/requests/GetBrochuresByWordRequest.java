/*
 * Fetches brochures matching one word id near a location, in a given sort order, and acts as a key
 * in the engine's request cache. doRequest calls the client, then convertResult, which runs
 * deserializeResult and turns any Jackson failure into an RpcException; equals and hashCode decide
 * whether a later request reuses the cached list.
 */
package at.torlabex.android.remoting.requests;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.RESTClient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.List;

public class GetBrochuresByWordRequest extends AbstractRequest<List<Brochure>> {

    private LatLng location;
    private String sort;
    private Long wordId;

    public GetBrochuresByWordRequest(TorlabexApplication application, RESTClient client, LatLng location, String sort,
            Long wordId, DataRequestCallback<List<Brochure>> callback) {
        super(application, client, callback);
        this.location = location;
        this.wordId = wordId;
        this.sort = sort;
    }

    @Override
    public List<Brochure> doRequest() {
        final String json = client.getBrochuresByWord(location, sort, wordId);
        return convertResult(json);
    }

    @Override
    protected List<Brochure> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(data, new TypeReference<List<Brochure>>() {
        });
    }

    @Override
    public int hashCode() {
        // Example: two requests at latitude 48.2, longitude 16.4 with the same sort and word id 5
        // hash and compare equal even with different callbacks, so the second is answered from the
        // cache until the entry expires.
        return Objects.hashCode(location.latitude, location.longitude, sort, wordId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals returns false for null or a different class, so the cast below only ever
        // sees this type.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GetBrochuresByWordRequest other = (GetBrochuresByWordRequest) obj;
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (location.latitude != other.location.latitude || location.longitude != other.location.longitude) {
            return false;
        }
        if (sort == null) {
            if (other.sort != null) {
                return false;
            }
        } else if (!sort.equals(other.sort)) {
            return false;
        }
        if (wordId == null) {
            if (other.wordId != null) {
                return false;
            }
        } else if (!wordId.equals(other.wordId)) {
            return false;
        }
        return true;
    }

}
