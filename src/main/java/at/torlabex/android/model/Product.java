package at.torlabex.android.model;

import at.torlabex.mobile.util.App;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A top product of a brochure: its name, its price and the brochure page (1-based) showing it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private double price;
	private int page;

	public Product() {
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("price")
	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * The price in the app's currency format.
	 */
	@JsonIgnore
	public String getReadablePrice() {
		return App.currencySignFormat.format(price);
	}

	@JsonProperty("page")
	public int getPage() {
		return page;
	}

	@JsonProperty("page")
	public void setPage(int page) {
		this.page = page;
	}
}
