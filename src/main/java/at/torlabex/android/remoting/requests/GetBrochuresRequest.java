/*
 * Fetches brochures near a location in a given sort order, optionally limited to a set of sector
 * ids, and acts as a key in the engine's request cache. The constructor normalises the sector
 * filter so that asking for every known sector is stored as no filter, which changes what is sent
 * to the client and lets such a request share one cache entry with an unfiltered one.
 */
package at.torlabex.android.remoting.requests;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.SectorManager;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.RESTClient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class GetBrochuresRequest extends AbstractRequest<List<Brochure>> {

    private LatLng location;
    private String sort;
    private Set<Long> sectorIds;

    public GetBrochuresRequest(TorlabexApplication application, RESTClient client, LatLng location, String sort,
            Set<Long> sectorIds, DataRequestCallback<List<Brochure>> callback) {
        super(application, client, callback);
        // Reads the sector count from SectorManager at construction time; if that table is still
        // empty, 0 is at most any set size, so the filter is always dropped.
        final int numSectors = SectorManager.getInstance().getAll().size();
        this.location = location;
        this.sort = sort;
        // Example: with 12 sectors known, a set of 12 ids becomes null, while a set of 3 ids is
        // kept as given.
        this.sectorIds = (numSectors <= sectorIds.size() ? null : sectorIds);
    }

    @Override
    public List<Brochure> doRequest() {
        final String json = client.getBrochures(location, sort, sectorIds);
        return convertResult(json);
    }

    @Override
    protected List<Brochure> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(data, new TypeReference<List<Brochure>>() {


        });
    }

    @Override
    public int hashCode() {
        // The sector set takes part through Set.hashCode, so two sets holding the same ids in any
        // order give the same key.
        return Objects.hashCode(location.latitude, location.longitude, sectorIds, sort);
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
        GetBrochuresRequest other = (GetBrochuresRequest) obj;
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (location.latitude != other.location.latitude || location.longitude != other.location.longitude) {
            return false;
        }
        if (sectorIds == null) {
            if (other.sectorIds != null) {
                return false;
            }
        } else if (!sectorIds.equals(other.sectorIds)) {
            return false;
        }
        if (sort == null) {
            if (other.sort != null) {
                return false;
            }
        } else if (!sort.equals(other.sort)) {
            return false;
        }
        return true;
    }

}
