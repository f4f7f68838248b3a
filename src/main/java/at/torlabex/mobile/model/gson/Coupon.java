/*
 * Gson model of a coupon from the server, with the user's own codes and user coupon attached, plus
 * the rules that decide how the coupon is shown. Three time windows drive those rules, visibility,
 * campaign and redemption, each compared in milliseconds with System.currentTimeMillis(). The
 * user's codes set the state: a code with activatedAt set and redeemAt zero is active, a code with
 * redeemAt above zero is redeemed. Results are recomputed on each call and nothing is cached, so
 * the same object can answer differently as time passes.
 */
package at.torlabex.mobile.model.gson;

import android.util.Log;

import at.torlabex.mobile.R;
import at.torlabex.mobile.util.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Coupon {

	private static final String TAG = "Coupon";

	public enum CouponType {
		COUPON, CASHBACK
	};

	protected String discount;
	protected float cashbackValue;
	protected String uid;
	protected String name;
	protected String brand;
	protected String product;
	protected String teaserText;
	protected String teaserTextActivated;
	protected String teaserTextStarted;
	protected ArrayList<Image> images;
	// amount of coupon codes
	protected int amount;
	// max of coupon codes per user
	protected int maxPerUser;
	protected int priority;
	protected int soldCounter;
	protected boolean active;
	protected long visibleFrom;
	protected long visibleTo;	
	protected long redeemFrom;
	protected long redeemTo;
	protected String type;
	protected String barcode;
	protected String barcodeType;
	protected String barcodeImage;
	protected String campaginText;
	protected long campaignFrom;
	protected long campaignTo;
	protected String redeemButtonText;
	protected String redeemDescription;
	
	protected boolean showCode;	
	protected boolean showCampaignDates;
	protected boolean showRedeemButton;	
	protected boolean showRedeemLaterButton;	

	protected String howto;
	protected String shareLink;
	protected String shareText;
	protected String shareSubject;
	protected String companyInfo;
	protected String contact;
	protected String terms;
	protected boolean visible;

	// user specific information
	protected ArrayList<CouponCodeTiny> couponCodes;
	protected UserCoupon userCoupon;
	protected Merchant merchant;

	/**
	 * Both bounds are inclusive; the visibility check below uses the same form.
	 */
	public boolean isCampaigning() {
		long currentTs = System.currentTimeMillis();
		return campaignFrom <= currentTs && campaignTo >= currentTs;
	}

	public boolean isVisibleDate() {
		long currentTs = System.currentTimeMillis();
		return visibleFrom <= currentTs && visibleTo >= currentTs;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * True while now is inside the visibility window and the campaign has not yet ended;
	 * campaignFrom is not checked.
	 */
	public boolean isVisibleDateBeforeCampaign() {
		long currentTs = System.currentTimeMillis();
		return visibleFrom <= currentTs && visibleTo >= currentTs && currentTs <= campaignTo;
	}

	
	/**
	 * Whole days until campaignTo, counting a partial day as one. Example: 1.5 days left is
	 * 129600000 ms, plus 86395000 gives 215995000, and integer division by 86400000 gives 2; with
	 * 10 seconds left it gives 0.
	 */
	public long getDaysTilCampaignEnd() {
		long currentTs = System.currentTimeMillis();
		long endTs = getCampaignTo();
		// add one day minus five seconds so partial days count as a full day
		long diffMillis = endTs - currentTs + 86395000L;
		return diffMillis / 24 / 60 / 60 / 1000;
	}
	
	
	/**
	 * Nothing is shown once redeemTo has passed. Before that an activated coupon is always shown;
	 * any other needs the visible flag, stock left (soldCounter below amount), now inside the
	 * visibility window and a redeem count other than 0.
	 */
	public boolean isCouponToDisplay() {
		boolean display = false;
		
		long ts = System.currentTimeMillis();
		if (ts <= redeemTo) {

			if (isActivated()) {				
				// always display activated coupon
				display = true;
			} else {
				if (visible) {
					if (soldCounter < amount) {
						if (visibleFrom <= ts && ts <= visibleTo) {
							
							if (getRedeemsLeft() != 0) {
								display = true;
							} 
							
						}
					} 
				}
			}
		}	
		return display;
	}

	/**
	 * Without code details it subtracts the user coupon's redeemed count from maxPerUser. With
	 * codes, more codes than maxPerUser give 0; otherwise it sums the redeem quantities of the
	 * redeemed codes. Either way the result is never below 0.
	 */
	public int getRedeemsLeft() {
		int redeemsLeft;
		if (couponCodes == null) {
			Log.d(TAG, "couponCodes == null");

			if (userCoupon != null) {
				// avoid redeems smaller than 0
				redeemsLeft = Math.max(0, maxPerUser - userCoupon.redeemed);
			} else {
				redeemsLeft = maxPerUser;
			}
		} else {
			// coupon codes are given
			if (couponCodes.size() > maxPerUser) {
				Log.d(TAG, "couponCodes.size > max");
				redeemsLeft = 0;
			} else {
				Log.d(TAG, "couponCodes sum");

				int redeemed = 0;
				// Example: maxPerUser 3 and two codes with redeemAt set and no explicit quantity
				// count 1 each, so 3 - 2 = 1 redeem is left; unredeemed codes add nothing.
				for (CouponCodeTiny couponCode : couponCodes) {
					int redeemQuantity = couponCode.getRedeemQuantity();

					// simple redeem
					if (couponCode.getRedeemAt() > 0) {
						redeemed += redeemQuantity;
					}
				}
				// avoid redeems smaller than 0
				redeemsLeft = Math.max(0, maxPerUser - redeemed);
			}
		}

		return redeemsLeft;
	}

	/**
	 * Same day rounding as getDaysTilCampaignEnd, measured to redeemTo.
	 */
	public long getValidDays() {
		long currentTs = System.currentTimeMillis();
		long endTs = getRedeemTo();
		// add one day minus five seconds so partial days count as a full day
		long diffMillis = endTs - currentTs + 86395000L;
		return diffMillis / 24 / 60 / 60 / 1000;
	}

	/**
	 * Returns null unless redeemTo is still in the future, so callers must handle a missing date.
	 */
	public String getValidUntil() {
		String validUntil = null;

		long currentTs = System.currentTimeMillis();
		long endTs = getRedeemTo();

		if (endTs > currentTs) {
			validUntil = App.dateNormal.format(new Date(endTs));
		}

		return validUntil;
	}

	/**
	 * Uses the first image whose variant and type names match and replaces its {SIZE} placeholder
	 * with the scale letter for the width; with no match or no images the result is an empty
	 * string, not null.
	 */
	public String getImageUrl(int width, Image.ImageType type, Image.ImageVariant variant) {
		if (images != null && images.size() > 0) {
			for (Image image : images) {
				if (image.getVariant().equals(variant.name()) && image.getType().equals(type.name())) {
					String url = image.getPath();
					String widthStr = image.getCharForWidth(width);
					url = url.replace("{SIZE}", widthStr);
					return url;
				}
			}
		}
		return "";
	}

	public boolean hasCouponCodes() {
		return couponCodes != null && couponCodes.size() > 0;
	}

	/**
	 * First code that is activated but not redeemed; unlike isActivated, it does not check whether
	 * redeemTo has passed.
	 */
	public CouponCodeTiny getActivatedCouponCode() {

		if (couponCodes != null) {
			for (CouponCodeTiny cc : couponCodes) {
				if (cc.getActivatedAt() > 0 && cc.getRedeemAt() == 0) {
					return cc;
				}
			}
		}

		return null;
	}

	/**
	 * Activated or redeemed coupons use the activated text. Otherwise the text follows the time:
	 * the started text while the campaign runs, the plain teaser from visibility start to campaign
	 * start, and a coming soon resource string at any other time.
	 */
	public String getCorrectTeaserText() {
		String text = null;
		if (isActivated() || isRedeemed()) {
			text = teaserTextActivated;
		} else {			
			long now = System.currentTimeMillis();

			if (App.isBetween(campaignFrom, campaignTo, now)) {
				text = teaserTextStarted;
			} else if (App.isBetween(visibleFrom, campaignFrom, now)) {
				text = teaserText;
			} else {
				text = App.getInstance().getResources().getString(R.string.teaser_text_coming_soon);
			}
		}
		return text;
	}

	/**
	 * Clickable while the campaign runs, or while the redemption window is open and a code is
	 * active.
	 */
	public boolean isClickable() {
		long now = System.currentTimeMillis();
		if (App.isBetween(campaignFrom, campaignTo, now)) {
			return true;
		} else if (App.isBetween(redeemFrom, redeemTo, now) && isActivated()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs redeemTo not yet passed and at least one code activated but not redeemed.
	 */
	public boolean isActivated() {
		if (couponCodes != null) {
			
			long now = System.currentTimeMillis();
			if (getRedeemTo() >= now) {
				for (CouponCodeTiny cc : couponCodes) {
					
					if (cc.getActivatedAt() > 0 && cc.getRedeemAt() == 0) {
						return true;
					}					
				}
			}
		}
		return false;
	}

	public boolean isRedeemed() {
		if (couponCodes != null) {
			for (CouponCodeTiny cc : couponCodes) {
				if (cc.getRedeemAt() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * First code not yet redeemed, whether activated or not; null when every code is redeemed or
	 * there are none.
	 */
	public String getFirstCouponCodeUid() {
		if (couponCodes != null && couponCodes.size() > 0) {
			for (CouponCodeTiny cc : couponCodes) {
				if (cc.getRedeemAt() == 0) {
					return cc.getId();
				}
			}
		}
		return null;
	}

	/**
	 * Matches the type string ignoring case; any other value, null included, gives null, which
	 * CouponCodeDataSet checks for before comparing.
	 */
	public CouponType getCouponType() {

		CouponType couponType = null;
		if ("coupon".equalsIgnoreCase(type)) {
			couponType = CouponType.COUPON;
		} else if ("cashback".equalsIgnoreCase(type)) {
			couponType = CouponType.CASHBACK;
		}
		return couponType;
	}

	public UserCoupon getUserCoupon() {
		return userCoupon;
	}

	public boolean isShowCampaignDates() {
		return showCampaignDates;
	}

	public boolean isActive() {
		return active;
	}	
	
	public int getAmount() {
		return amount;
	}
	
	public int getMaxPerUser() {
		return maxPerUser;
	}

	public int getSoldCounter() {
		return soldCounter;
	}

	public int getPriority() {
		return priority;
	}

	public long getVisibleFrom() {
		return visibleFrom;
	}

	public long getVisibleTo() {
		return visibleTo;
	}

	public long getCampaignFrom() {
		return campaignFrom;
	}

	public long getCampaignTo() {
		return campaignTo;
	}

	public long getRedeemFrom() {
		return redeemFrom;
	}

	public long getRedeemTo() {
		return redeemTo;
	}

	public float getCashbackValue() {
		return cashbackValue;
	}

	public String getBarcodeType() {
		return barcodeType;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getBarcodeImage() {
		return barcodeImage;
	}

	public String getDiscount() {
		return discount;
	}

	public String getName() {
		return name;
	}

	public String getBrand() {
		return brand;
	}

	public String getProduct() {
		return product;
	}

	public String getHowto() {
		return howto;
	}

	public String getShareLink() {
		return shareLink;
	}

	public String getShareSubject() {
		return shareSubject;
	}

	public String getShareText() {
		return shareText;
	}

	public String getCampaginText() {
		return campaginText;
	}

	public String getCompanyInfo() {
		return companyInfo;
	}

	public String getContact() {
		return contact;
	}

	public String getTerms() {
		return terms;
	}

	public String getUid() {
		return uid;
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public ArrayList<CouponCodeTiny> getCouponCodes() {
		return couponCodes;
	}

	public ArrayList<Image> getImages() {
		return images;
	}

	public boolean isShowRedeemLaterButton() {
		return showRedeemLaterButton;
	}

	public void setShowRedeemLaterButton(boolean showRedeemLaterButton) {
		this.showRedeemLaterButton = showRedeemLaterButton;
	}

	public String getRedeemDescription() {
		return redeemDescription;
	}

	public void setRedeemDescription(String redeemDescription) {
		this.redeemDescription = redeemDescription;
	}

	public String getRedeemButtonText() {
		return redeemButtonText;
	}

	public void setRedeemButtonText(String redeemButtonText) {
		this.redeemButtonText = redeemButtonText;
	}

	public boolean isShowCode() {
		return showCode;
	}

	public void setShowCode(boolean showCode) {
		this.showCode = showCode;
	}

	public boolean isShowRedeemButton() {
		return showRedeemButton;
	}

	public void setShowRedeemButton(boolean showRedeemButton) {
		this.showRedeemButton = showRedeemButton;
	}

	
}
