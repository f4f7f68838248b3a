package at.torlabex.android.model;

import static org.junit.Assert.assertEquals;

import at.torlabex.android.R;

import java.util.Date;

import org.junit.Test;

/** The tile badge by dates: "new" for two days after visibleFrom, then the expiry badge of the last three days. */
public class ShelfItemTest {

	private static final long HOUR = 3600000L;

	private static int badge(long visibleFromHoursAgo, long validUntilInHours) {
		long now = System.currentTimeMillis();
		Brochure brochure = new Brochure();
		brochure.setVisibleFrom(new Date(now - visibleFromHoursAgo * HOUR));
		brochure.setValidUntil(new Date(now + validUntilInHours * HOUR));
		return brochure.getBadge();
	}

	@Test
	public void badgeFollowsTheDates() {
		assertEquals(R.drawable.badge_new, badge(24, 12));
		assertEquals(R.drawable.badge_expires_1_day, badge(72, 12));
		assertEquals(R.drawable.badge_expires_2_days, badge(72, 36));
		assertEquals(R.drawable.badge_expires_3_days, badge(72, 60));
		assertEquals(0, badge(72, 100));
	}
}
