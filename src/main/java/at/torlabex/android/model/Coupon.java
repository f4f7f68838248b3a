package at.torlabex.android.model;

import java.util.Date;
import java.util.List;

/**
 * A coupon on a shelf. Its id is the coupon code id that the coupon part's detail screen opens.
 */
public class Coupon extends ShelfItem {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String imageUrl;
	private String logoUrl;
	private Date validFrom;
	private Date validUntil;
	private Date visibleFrom;
	private double nearestOffice;

	public Coupon(String id, String name, String imageUrl, String logoUrl, Date validFrom, Date validUntil,
			Date visibleFrom, double nearestOffice) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
		this.logoUrl = logoUrl;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		this.visibleFrom = visibleFrom;
		this.nearestOffice = nearestOffice;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getImageUrl(int index) {
		return imageUrl;
	}

	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	@Override
	public Date getValidFrom() {
		return validFrom;
	}

	@Override
	public Date getValidUntil() {
		return validUntil;
	}

	@Override
	public Date getVisibleFrom() {
		return visibleFrom;
	}

	@Override
	public double getNearestOffice() {
		return nearestOffice;
	}

	/**
	 * A coupon belongs to no sector and shows no products.
	 */
	@Override
	public Sector getSector() {
		return null;
	}

	@Override
	public List<Product> getProducts() {
		return null;
	}
}
