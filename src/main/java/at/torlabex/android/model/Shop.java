package at.torlabex.android.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;

/**
 * A merchant's shop, bound from server JSON by Jackson. It travels inside a Brochure extra, so it
 * keeps plain coordinates and builds its LatLng on demand.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Shop implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private Long merchantId;
	private double latitude;
	private double longitude;
	private String address;
	private String zip;
	private String city;
	private String phone;
	private double distance;
	private int validBrochures;
	private String times;

	public Shop() {
	}

	@JsonProperty("id")
	public long getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(long id) {
		this.id = id;
	}

	@JsonProperty("merchantId")
	public Long getMerchantId() {
		return merchantId;
	}

	@JsonProperty("merchantId")
	public void setMerchantId(Long merchantId) {
		this.merchantId = merchantId;
	}

	@JsonProperty("latitude")
	public double getLatitude() {
		return latitude;
	}

	@JsonProperty("latitude")
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@JsonProperty("longitude")
	public double getLongitude() {
		return longitude;
	}

	@JsonProperty("longitude")
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@JsonProperty("address")
	public String getAddress() {
		return address;
	}

	@JsonProperty("address")
	public void setAddress(String address) {
		this.address = address;
	}

	@JsonProperty("zip")
	public String getZip() {
		return zip;
	}

	@JsonProperty("zip")
	public void setZip(String zip) {
		this.zip = zip;
	}

	@JsonProperty("city")
	public String getCity() {
		return city;
	}

	@JsonProperty("city")
	public void setCity(String city) {
		this.city = city;
	}

	@JsonProperty("phone")
	public String getPhone() {
		return phone;
	}

	@JsonProperty("phone")
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Distance from the requested location in km.
	 */
	@JsonProperty("distance")
	public double getDistance() {
		return distance;
	}

	@JsonProperty("distance")
	public void setDistance(double distance) {
		this.distance = distance;
	}

	@JsonProperty("validBrochures")
	public void setValidBrochures(int validBrochures) {
		this.validBrochures = validBrochures;
	}

	public boolean hasBrochures() {
		return validBrochures > 0;
	}

	@JsonProperty("times")
	public void setTimes(String times) {
		this.times = times;
	}

	/**
	 * The opening times as shown in the shop details, one group of days a line: "Mo-Fr 08:00-19:00,
	 * Sa 08:00-17:00" gives two lines. None give an empty text.
	 */
	public String getTimesFormatted() {
		return times == null ? "" : times.replace(", ", "\n");
	}

	@JsonIgnore
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	/**
	 * Null for a merchant id that MerchantManager does not know.
	 */
	@JsonIgnore
	public Merchant getMerchant() {
		return MerchantManager.getInstance().get(merchantId);
	}

	@JsonIgnore
	public String getLogoUrl() {
		return (getMerchant() == null ? "" : getMerchant().getLogoUrl());
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}
}
