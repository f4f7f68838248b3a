/*
 * Stores a geocoded address as short and long display strings plus coordinates, and converts it to
 * and from a small JSON string. The Address constructor derives both strings through
 * getAddressString, the long one adding the second address line. toJsonString and fromJsonString
 * share the keys long, short, lat and lng, and equals and hashCode both cover all four fields.
 */
package at.torlabex.android.model;

import android.location.Address;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Objects;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAddress implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String addressShort;
	private String addressLong;
	private double latitude;
	private double longitude;

	public LocationAddress() {
		
	}
	
	public LocationAddress(Address address) {
		latitude = address.getLatitude();
		longitude = address.getLongitude();
		addressShort = getAddressString(address, false);
		addressLong = getAddressString(address, true);
	}

	/**
	 * Returns null when the text is not a JSON object or any of the four keys is missing or not
	 * convertible; no partly filled object is returned.
	 */
	public static LocationAddress fromJsonString(String fromString) {
		LocationAddress result = null;
		
		try {
			JSONObject json = new JSONObject(fromString);
			result = new LocationAddress();
			result.setAddressLong(json.getString("long"));
			result.setAddressShort(json.getString("short"));
			result.setLatitude(json.getDouble("lat"));
			result.setLongitude(json.getDouble("lng"));
		} catch (JSONException e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * putOpt skips null values, so an address with a null string is written without that key and
	 * fromJsonString then returns null for it; NaN or infinite coordinates make the put throw, and
	 * this method then returns null.
	 */
	public String toJsonString() {
		String result = null;
		
		try {
			JSONObject json = new JSONObject();
			json.putOpt("long", addressLong);
			json.putOpt("short", addressShort);
			json.putOpt("lat", latitude);
			json.putOpt("lng", longitude);
			result = json.toString();
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	public String getAddressShort() {
		return addressShort;
	}

	public void setAddressShort(String addressShort) {
		this.addressShort = addressShort;
	}

	public String getAddressLong() {
		return addressLong;
	}

	public void setAddressLong(String addressLong) {
		this.addressLong = addressLong;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
	
	/**
	 * Created the address string that should be displayed in the textview
	 * @param address The address to format
	 * @param includeCity Whether the second address line is appended
	 * @return The formated string for displaying
	 */
	private String getAddressString(Address address, boolean includeCity) {
		String result = "Undefined";
		
		// An address without lines (highest line index -1) keeps "Undefined", as does a null address.
		if (address != null && address.getMaxAddressLineIndex() >= 0) {
			StringBuilder sb = new StringBuilder(address.getAddressLine(0));
			// The second line may be null; TextUtils.isEmpty treats null like an empty string, so
			// only the first line is used then.
			String address2 = address.getAddressLine(1);
			if (includeCity && !TextUtils.isEmpty(address2)) {
				sb.append(", ");
				sb.append(address2);
			}
			result = sb.toString();
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(addressLong, addressShort, latitude, longitude);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocationAddress other = (LocationAddress) obj;
		if (addressLong == null) {
			if (other.addressLong != null)
				return false;
		} else if (!addressLong.equals(other.addressLong))
			return false;
		if (addressShort == null) {
			if (other.addressShort != null)
				return false;
		} else if (!addressShort.equals(other.addressShort))
			return false;
		// Coordinates are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ,
		// which matches the boxed Double values hashed in hashCode.
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}
}
