/*
 * Fetches the shops that carry one brochure, relative to a location, and acts as a key in the
 * engine's request cache. doRequest passes the location and brochure id to the client and parses
 * the JSON into Shop objects; equals and hashCode, built on latitude, longitude and brochure id,
 * decide when a later request is answered from the cache instead.
 */
package at.torlabex.android.remoting.requests;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Shop;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.RESTClient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.List;

public class GetShopsByBrochureRequest extends AbstractRequest<List<Shop>> {

    private LatLng location;
    private Long brochureId;

    /**
     * Constructor.
     * 
     * @param application
     * @param client
     * @param location
     * @param brochureId
     * @param callback
     */
    public GetShopsByBrochureRequest(TorlabexApplication application, RESTClient client, LatLng location,
            Long brochureId, DataRequestCallback<List<Shop>> callback) {
        super(application, client, callback);
        this.location = location;
        this.brochureId = brochureId;
    }

    @Override
    public List<Shop> doRequest() {
        // A response that cannot be parsed surfaces from convertResult as an RpcException, not as
        // a Jackson exception.
        String json = client.getShopsByBrochure(location, brochureId);
        return convertResult(json);
    }

    @Override
    protected List<Shop> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(data, new TypeReference<List<Shop>>() {
        });
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so two requests for brochure 42 at the same
        // coordinates share one cache entry whatever their callbacks.
        return Objects.hashCode(location.latitude, location.longitude, brochureId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GetShopsByBrochureRequest other = (GetShopsByBrochureRequest) obj;
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (location.latitude != other.location.latitude || location.longitude != other.location.longitude) {
            return false;
        }
        // Long ids are compared with equals, since == on boxed values compares references outside
        // the small cached range.
        if (brochureId == null) {
            if (other.brochureId != null) {
                return false;
            }
        } else if (!brochureId.equals(other.brochureId)) {
            return false;
        }
        return true;
    }

}
