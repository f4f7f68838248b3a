/*
 * Fetches shops near a map position within a radius, optionally narrowed to a set of sectors and
 * one merchant, through the REST client. The JSON reply becomes a list of Shop objects by way of
 * the base class's convertResult, which hands the string to deserializeResult here. The
 * constructor turns a sector set covering at least as many sectors as SectorManager knows into
 * null, so "every sector" and "no sector filter" give the same query. hashCode and equals read the
 * same fields, so two requests with the same query compare equal.
 */
package at.torlabex.android.remoting.requests;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.SectorManager;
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
import java.util.Set;

public class GetShopsRequest extends AbstractRequest<List<Shop>> {

	private LatLng location;
	private int radius;
	private Long merchantId;
	private Set<Long> sectorIds;

	public GetShopsRequest(TorlabexApplication application, RESTClient client, LatLng location, int radius, Set<Long> sectorIds, Long merchantId,
			DataRequestCallback<List<Shop>> callback) {
		super(application, client, callback);
		this.radius = radius;

		int countRelevantSectors = SectorManager.getInstance().getAll().size();

		this.location = location;
		this.merchantId = merchantId;
		// Only the set's size is compared, not its contents. For example, with 12 known sectors, a
		// set of 12 or more ids becomes null while a set of 3 is kept as passed.
		this.sectorIds = (sectorIds == null || countRelevantSectors <= sectorIds.size()) ? null : sectorIds;
	}

	@Override
	public List<Shop> doRequest() {
		String resultString = client.getShops(location, radius, sectorIds, merchantId);
		return convertResult(resultString);
	}

	@Override
	protected List<Shop> deserializeResult(String jsonString) throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(jsonString, new TypeReference<List<Shop>>() {
		});
	}

	@Override
	public int hashCode() {
		// Latitude and longitude are hashed as separate doubles to match equals, which compares
		// them by value rather than through LatLng. The location must not be null when this is
		// called.
		return Objects.hashCode(location.latitude, location.longitude, radius, sectorIds, merchantId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		GetShopsRequest other = (GetShopsRequest) obj;
		// Coordinates must match exactly as doubles; two positions that differ in the last digit
		// count as different requests.
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (location.latitude != other.location.latitude || location.longitude != other.location.longitude)
			return false;
		if (radius != other.radius)
			return false;
		if (sectorIds == null) {
			if (other.sectorIds != null)
				return false;
		} else if (!sectorIds.equals(other.sectorIds))
			return false;
		if (merchantId == null) {
			if (other.merchantId != null)
				return false;
		} else if (!merchantId.equals(other.merchantId))
			return false;
		return true;
	}

}
