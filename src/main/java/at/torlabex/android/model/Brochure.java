/*
 * Holds one brochure as read from JSON and builds its page image URLs from a templated prefix.
 * getBaseUrl fills {id} and a width-matched {size} from imageSizes, then getPageUrl and
 * getAllPageUrls substitute {page}, and getImageUrl uses the page of the first wordsPages entry as
 * the cover. Merchant, logo and sector are not stored; they are looked up by merchantId through
 * MerchantManager on every call.
 */
package at.torlabex.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Unknown JSON properties are ignored rather than failing deserialisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Brochure extends ShelfItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private long id;
	private String name;
	private long merchantId;
	private boolean active;
	private Date validFrom;
	private Date validUntil;
	private Date visibleFrom;
	private Date visibleUntil;
	private double nearestOffice;
	private int pageCount;
	private String link;
	private String imagePrefix;
	private ImageDimensions imageSizes;
	private List<Shop> shops;
	private List<WordsPages> wordsPages;
	private List<Product> products;
	
	public Brochure() {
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

	@Override @JsonProperty("name")
	public String getName() {
		return name;
	}

	/**
	 * The JSON property primaryMerchant maps onto merchantId, the key for every merchant and
	 * sector lookup below.
	 */
	@JsonProperty("primaryMerchant")
	public long getMerchantId() {
		return merchantId;
	}

	@JsonProperty("primaryMerchant")
	public void setMerchantId(long merchantId) {
		this.merchantId = merchantId;
	}

	@JsonProperty("active")
	public boolean isActive() {
		return active;
	}

	@JsonProperty("active")
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override @JsonProperty("validFrom")
	public Date getValidFrom() {
		return validFrom;
	}

	@JsonProperty("validFrom")
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	@JsonProperty("validUntil")
	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	@Override @JsonProperty("validUntil")
	public Date getValidUntil() {
		return validUntil;
	}

	@Override @JsonProperty("visibleFrom")
	public Date getVisibleFrom() {
		return visibleFrom;
	}

	@JsonProperty("visibleFrom")
	public void setVisibleFrom(Date visibleFrom) {
		this.visibleFrom = visibleFrom;
	}

	@JsonProperty("visibleUntil")
	public Date getVisibleUntil() {
		return visibleUntil;
	}

	@JsonProperty("visibleUntil")
	public void setVisibleUntil(Date visibleUntil) {
		this.visibleUntil = visibleUntil;
	}
	
	@Override @JsonProperty("nearestOffice")
	public double getNearestOffice() {
		return nearestOffice;
	}

	@JsonProperty("nearestOffice")
	public void setNearestOffice(double nearestOffice) {
		this.nearestOffice = nearestOffice;
	}

	@JsonProperty("pageCount")
	public int getPageCount() {
		return pageCount;
	}

	@JsonProperty("pageCount")
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	@JsonProperty("link")
	public String getLink() {
		return link;
	}

	@JsonProperty("link")
	public void setLink(String link) {
		this.link = link;
	}

	@JsonProperty("imagePrefix")
	public String getImagePrefix() {
		return imagePrefix;
	}

	@JsonProperty("imagePrefix")
	public void setImagePrefix(String imagePrefix) {
		this.imagePrefix = imagePrefix;
	}

	@JsonProperty("imageSizes")
	public ImageDimensions getImageSizes() {
		return imageSizes;
	}

	@JsonProperty("imageSizes")
	public void setImageSizes(ImageDimensions imageSizes) {
		this.imageSizes = imageSizes;
	}

	@JsonProperty("shops")
	public List<Shop> getShops() {
		return shops;
	}

	@JsonProperty("shops")
	public void setShops(List<Shop> shops) {
		this.shops = shops;
	}
	
	@JsonProperty("wordsPages")
	public List<WordsPages> getWordsPages() {
		return wordsPages;
	}

	@JsonProperty("wordsPages")
	public void setWordsPages(List<WordsPages> wordsPages) {
		this.wordsPages = wordsPages;
	}
	
	@Override @JsonProperty("products")
	public List<Product> getProducts() {
		return products;
	}

	@JsonProperty("products")
	public void setProducts(List<Product> products) {
		this.products = products;
	}

	/**
	 * For example, prefix "p/{id}/{size}/{page}.jpg" with id 7, fitting size "w600" and page 3
	 * gives "p/7/w600/3.jpg"; the page is not checked against pageCount.
	 */
	public String getPageUrl(int width, int page) {
		String baseUrl = getBaseUrl(width);
		return baseUrl.replace("{page}", Integer.toString(page));
	}
	
	/**
	 * Pages run from 1 to pageCount inclusive, so a pageCount of 0 or below yields an empty list;
	 * the base URL is built once and reused for every page.
	 */
	public List<String> getAllPageUrls(int width) {
		String baseUrl = getBaseUrl(width);
		List<String> result = Lists.newArrayList();
		for (int i = 1; i <= pageCount; i++) {
			result.add(baseUrl.replace("{page}", Integer.toString(i)));
		}
		return result;
	}
	
	/**
	 * Needs imagePrefix and an imageSizes width table; a prefix without placeholders passes
	 * through unchanged, and if the width table is empty getFittingSize returns null, which
	 * String.replace rejects with an exception.
	 */
	private String getBaseUrl(int width) {
		String baseUrl = getImagePrefix();
		baseUrl = baseUrl.replace("{id}", Long.toString(getId()));
	    return baseUrl.replace("{size}", imageSizes.getWidth().getFittingSize(width));
	}
	
	/**
	 * An unknown merchantId yields an empty string rather than null.
	 */
	@Override
	public String getLogoUrl() {
		return (getMerchant() == null ? "" : getMerchant().getLogoUrl());
	}
	
	/**
	 * Looked up on each call; null when merchantId has no merchant.
	 */
	@Override
	public Sector getSector() {
		return MerchantManager.getInstance().getSector(merchantId);
	}

	public Merchant getMerchant() {
		return MerchantManager.getInstance().get(merchantId);
	}
	
	@Override
	public String getImageUrl(int width) {
		return getPageUrl(width, getFirstPage());
	}
	
	/**
	 * Falls back to page 1 when wordsPages is missing or empty; otherwise the cover is the page of
	 * the first entry, so entries for pages 4 and 9 give 4.
	 */
	private int getFirstPage() {
		return (wordsPages == null || wordsPages.size() <= 0 ? 1 : Iterables.getFirst(wordsPages, null).getPage());
	}
	
	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}
}
