/*
 * Abstract shelf entry that exposes its dates, sector, images and products, and uses Joda-Time to
 * derive a badge from its visibility and validity dates.
 */
package at.torlabex.android.model;

import at.torlabex.android.R;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public abstract class ShelfItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract Date getValidFrom();

	public abstract Date getValidUntil();

	public abstract Date getVisibleFrom();

	public abstract Sector getSector();

	public abstract String getLogoUrl();

	public abstract String getName();

	public abstract double getNearestOffice();

	public abstract String getImageUrl(int index);

	public abstract List<Product> getProducts();

	/**
	 * Returns the drawable resource id of the badge to show, or 0 for none.
	 */
	public int getBadge() {
		DateTime visibleFrom = new DateTime(getVisibleFrom());
		// This test runs first, so an item made visible within the last two days, or visible only
		// from a future date, shows the new badge even if it expires soon.
		if (visibleFrom.plusDays(2).isAfterNow()) {
			return R.drawable.badge_new;
		}

		DateTime validUntil = new DateTime(getValidUntil());
		if (validUntil.minusDays(1).isBeforeNow()) {
			return R.drawable.badge_expires_1_day;
		} else if (validUntil.minusDays(2).isBeforeNow()) {
			return R.drawable.badge_expires_2_days;
		} else if (validUntil.minusDays(3).isBeforeNow()) {
			return R.drawable.badge_expires_3_days;
		}

		return 0;
	}
}
