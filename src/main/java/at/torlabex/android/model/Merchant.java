/*
 * Holds one merchant, either parsed from JSON or rebuilt from a database row, and builds its logo
 * URL from a templated prefix. The database constructor turns three stored file names back into an
 * ImageSize keyed 25, 50 and 100, and getLogoUrl picks the entry nearest DEFAULT_ICON_SIZE.
 */
package at.torlabex.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Merchant implements Serializable {

	/**
	 * Target logo width in pixels passed to getFittingSize.
	 */
	private final static int DEFAULT_ICON_SIZE = 100;

	private static final long serialVersionUID = 1L;

	protected Long id;
	protected String name;
	protected String slug;
	protected Long primarySector;
	protected String logoPrefix;
	protected ImageSize logoSizes;

	public Merchant() {
	}

	public Merchant(Long id, String name, String slug, String logoPrefix, Long primarySector, 
			String logoSize25, String logoSize50, String logoSize100) {
		this.id = id;
		this.name = name;
		this.slug = slug;
		this.logoPrefix = logoPrefix;
		this.primarySector = primarySector;
		
		// A null column still becomes an entry; if logoSize100 is null, key 100 is the nearest
		// match for 100, its value is null, and getLogoUrl returns an empty string.
		logoSizes = new ImageSize();
		logoSizes.addSize("25", logoSize25);
		logoSizes.addSize("50", logoSize50);
		logoSizes.addSize("100", logoSize100);
	}

	@JsonProperty("id")
	public long getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(long id) {
		this.id = id;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("slug")
	public String getSlug() {
		return slug;
	}

	@JsonProperty("slug")
	public void setSlug(String slug) {
		this.slug = slug;
	}

	@JsonProperty("primarySector")
	public long getPrimarySector() {
		return primarySector;
	}

	@JsonProperty("primarySector")
	public void setPrimarySector(long primarySector) {
		this.primarySector = primarySector;
	}

	@JsonProperty("logoPrefix")
	public String getLogoPrefix() {
		return logoPrefix;
	}

	@JsonProperty("logoPrefix")
	public void setLogoPrefix(String logoPrefix) {
		this.logoPrefix = logoPrefix;
	}

	@JsonProperty("logoSizes")
	public ImageSize getLogoSizes() {
		return logoSizes;
	}

	@JsonProperty("logoSizes")
	public void setLogoSizes(ImageSize logoSizes) {
		this.logoSizes = logoSizes;
	}

	/**
	 * For example, prefix "m/{id}/{size}/{slug}.png" with id 3, slug "shop" and fitting size
	 * "x100" gives "m/3/x100/shop.png"; logoSizes must be set.
	 */
	public String getLogoUrl() {
		String fittingSize = logoSizes.getFittingSize(DEFAULT_ICON_SIZE);

		if (fittingSize == null) {
			return "";
		} else {
			String imageUrl = getLogoPrefix();
			imageUrl = imageUrl.replace("{id}", Long.toString(getId()));
			imageUrl = imageUrl.replace("{size}", fittingSize);
			return imageUrl.replace("{slug}", getSlug());
		}
	}
	
	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}
}
