/*
 * Finds the shops linked to brochures matching one word id near a location. It reuses the
 * brochures-by-word call with the sort fixed to "nearest", flattens every brochure's shop list
 * into one list in deserializeResult, then marks each shop in doRequest; equals and hashCode over
 * latitude, longitude and word id make it a key in the engine's request cache.
 */
package at.torlabex.android.remoting.requests;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.Shop;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.RESTClient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

public class GetShopsByWordRequest extends AbstractRequest<List<Shop>> {

    private LatLng location;
    private Long wordId;

    public GetShopsByWordRequest(TorlabexApplication application, RESTClient client, LatLng location, Long wordId,
            DataRequestCallback<List<Shop>> callback) {
        super(application, client, callback);
        this.location = location;
        this.wordId = wordId;
    }

    @Override
    public List<Shop> doRequest() {
        // The sort is fixed here, so it is not a field and plays no part in equals or hashCode.
        final String json = client.getBrochuresByWord(location, "nearest", wordId);
        final List<Shop> shops = convertResult(json);
        for (Shop shop : shops) {
            // Every shop gets a valid-brochure count of 1, regardless of how many brochures listed
            // it.
            shop.setValidBrochures(1);
        }
        return shops;
    }

    @Override
    protected List<Shop> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        final List<Brochure> brochures = mapper.readValue(data, new TypeReference<List<Brochure>>() {
        });

        final List<Shop> result = Lists.newArrayList();
        // Shops are appended in brochure order with no de-duplication, so a shop listed by two
        // brochures appears twice. An empty brochure array gives an empty list, never null, so the
        // loop in doRequest can run.
        for (Brochure brochure : brochures) {
            result.addAll(brochure.getShops());
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(location.latitude, location.longitude, wordId);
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
        GetShopsByWordRequest other = (GetShopsByWordRequest) obj;
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (location.latitude != other.location.latitude || location.longitude != other.location.longitude) {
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
