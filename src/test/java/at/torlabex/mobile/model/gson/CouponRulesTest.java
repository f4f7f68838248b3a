/*
 * Checks the display, click, redeems-left and image URL rules of Coupon by building coupon JSON
 * with the Gson tree API and parsing it into a Coupon. The base method gives a coupon that passes
 * every rule, with all its time windows placed around NOW. The with method overrides one field on
 * a fresh base, and code appends a coupon code to the couponCodes array. Each assertion changes
 * one field or adds codes, so that one rule decides the result.
 */
package at.torlabex.mobile.model.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the coupon list and detail rest on: display and click windows, redeems left, image size. */
@RunWith(RobolectricTestRunner.class)
public class CouponRulesTest {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Read once when the class loads; every window is measured from it, in whole days or in a few
	 * hundred or a thousand milliseconds before it.
	 */
	private static final long NOW = System.currentTimeMillis();

	/** Visible, in stock, two per user, in its campaign (which ends before the redeem window). */
	private static JsonObject base() {
		JsonObject o = new JsonObject();
		o.addProperty("uid", "c");
		o.addProperty("type", "coupon");
		o.addProperty("visible", true);
		o.addProperty("amount", 10);
		o.addProperty("soldCounter", 1);
		o.addProperty("maxPerUser", 2);
		o.addProperty("visibleFrom", NOW - DAY);
		o.addProperty("visibleTo", NOW + DAY);
		o.addProperty("campaignFrom", NOW - DAY);
		// The campaign ends a day before the redeem window does, so a test can close the campaign
		// while redemption stays open.
		o.addProperty("campaignTo", NOW + DAY);
		o.addProperty("redeemFrom", NOW - DAY);
		o.addProperty("redeemTo", NOW + 2 * DAY);
		return o;
	}

	/**
	 * Starts from a fresh base each time, so overrides never pile up.
	 */
	private static JsonObject with(String key, Number value) {
		JsonObject o = base();
		o.addProperty(key, value);
		return o;
	}

	/** Adds a code: activated now, redeemed at redeemAt (0: open), quantity if not null. */
	private static JsonObject code(JsonObject o, long redeemAt, Integer quantity) {
		if (!o.has("couponCodes")) {
			o.add("couponCodes", new JsonArray());
		}
		JsonObject cc = new JsonObject();
		// Ids run cc0, cc1 and so on, taken from the array's current size.
		cc.addProperty("id", "cc" + o.getAsJsonArray("couponCodes").size());
		cc.addProperty("activatedAt", NOW - DAY);
		cc.addProperty("redeemAt", redeemAt);
		if (quantity != null) {
			cc.addProperty("redeemQuantity", quantity);
		}
		o.getAsJsonArray("couponCodes").add(cc);
		return o;
	}

	private static Coupon coupon(JsonObject o) {
		return new Gson().fromJson(o, Coupon.class);
	}

	@Test
	public void displayedInsideItsWindowsWithStockAndRedeemsLeft() {
		assertTrue(coupon(base()).isCouponToDisplay());
		JsonObject hidden = base();
		hidden.addProperty("visible", false);
		assertFalse(coupon(hidden).isCouponToDisplay());
		// A hidden coupon that holds an open code is displayed again.
		assertTrue(coupon(code(hidden, 0, null)).isCouponToDisplay());
		// A soldCounter equal to amount, 10 of 10, keeps the coupon off the list.
		assertFalse(coupon(with("soldCounter", 10)).isCouponToDisplay());
		assertFalse(coupon(with("visibleFrom", NOW + DAY)).isCouponToDisplay());
		assertFalse(coupon(with("visibleTo", NOW - 1000)).isCouponToDisplay());
		// An activated coupon whose redeem window has closed is not displayed.
		assertFalse(coupon(code(with("redeemTo", NOW - 1000), 0, null)).isCouponToDisplay());
		// Two redeemed codes against maxPerUser 2 leave no redeems, so the coupon is hidden.
		assertFalse(coupon(code(code(base(), NOW - 1000, null), NOW - 1000, null)).isCouponToDisplay());
	}

	@Test
	public void clickableInCampaignOrWhenActivatedInRedeemWindow() {
		assertTrue(coupon(base()).isClickable());
		JsonObject over = with("campaignTo", NOW - 1000);
		assertFalse(coupon(over).isClickable());
		// With the campaign over, an open code keeps the coupon clickable while the redeem window
		// is open, but not once redeemTo has passed.
		assertTrue(coupon(code(over, 0, null)).isClickable());
		JsonObject redeemOver = with("campaignTo", NOW - 1000);
		redeemOver.addProperty("redeemTo", NOW - 500);
		assertFalse(coupon(code(redeemOver, 0, null)).isClickable());
	}

	@Test
	public void redeemsLeftCountRedeemedQuantities() {
		JsonObject used = with("maxPerUser", 5);
		code(used, NOW - 1000, 2);
		code(used, NOW - 1000, null);
		code(used, 0, null);
		// With maxPerUser 5, two redeemed codes (one with quantity 2, one without) and one open
		// code must leave 2.
		assertEquals(2, coupon(used).getRedeemsLeft());
		JsonObject tooMany = base();
		code(code(code(tooMany, 0, null), 0, null), 0, null);
		// Three codes against maxPerUser 2 give 0, not a negative count.
		assertEquals(0, coupon(tooMany).getRedeemsLeft());
		JsonObject userCoupon = base();
		JsonObject uc = new JsonObject();
		uc.addProperty("redeemed", 5);
		userCoupon.add("userCoupon", uc);
		// A userCoupon redeemed count of 5, above maxPerUser 2, also gives 0.
		assertEquals(0, coupon(userCoupon).getRedeemsLeft());
	}

	@Test
	public void imageSizeLetterFollowsTheWidth() {
		JsonObject o = base();
		JsonObject image = new JsonObject();
		image.addProperty("type", "TEASER");
		image.addProperty("variant", "SMARTPHONE");
		image.addProperty("path", "/img/t-{SIZE}.png");
		JsonArray images = new JsonArray();
		images.add(image);
		o.add("images", images);
		Coupon c = coupon(o);
		// Each entry pairs a width with the letter expected in place of {SIZE} in the path; for
		// example, width 700 must give /img/t-F.png.
		String[] expected = {"240:I", "241:H", "700:F", "1024:E", "1600:A", "1601:C"};
		for (String e : expected) {
			int width = Integer.parseInt(e.split(":")[0]);
			assertEquals(e, "/img/t-" + e.split(":")[1] + ".png",
					c.getImageUrl(width, Image.ImageType.TEASER, Image.ImageVariant.SMARTPHONE));
		}
		// Asking for a type the coupon has no image of, here PRODUCT, must give an empty result.
		assertEquals("", c.getImageUrl(700, Image.ImageType.PRODUCT, Image.ImageVariant.SMARTPHONE));
	}
}
