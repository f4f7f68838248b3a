/*
 * Shows coupon cards from a cursor and can insert one extra invitation teaser row that has no
 * cursor row behind it. isTeaser decides which list position is the teaser. getCount, getItem,
 * getItemId and getView shift every position after the teaser down by one before asking the
 * cursor-based base class. newView builds the card and its holder, and bindView fills it from the
 * current cursor row. getView fills the same card layout by hand for the teaser, and
 * setTeaserPosition moves or removes the teaser and refreshes the list.
 */
package at.torlabex.mobile.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.torlabex.android.view.ProgressLoadingListener;
import at.torlabex.mobile.R;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.Image;
import at.torlabex.mobile.util.App;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Cursor adapter for displaying the list of available coupons.
 */
public class CouponListAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    /**
     * List position of the teaser, or negative for none. A value at or beyond the cursor's row
     * count puts the teaser in the last row, as isTeaser shows.
     */
    private int mTeaserPosition;

    /**
     * Returned by getItemId for the teaser row in place of a cursor row ID.
     */
    public static final long INVITATION_TEASER_ID = -1337L;

    /**
     * Create a new coupon list adapter.
     *
     * @param ctx Context.
     * @param c Cursor with coupon data set.
     * @param teaserPosition Position of the invitation teaser in the
     *                       list. Can be 0 for displaying at the top, > 0
     *                       for displaying it at another position, or -1 to
     *                       not display it
     */
    public CouponListAdapter(Context ctx, Cursor c, int teaserPosition) {
        // The true flag makes the base class requery the cursor automatically when its content
        // changes.
        super(ctx, c, true);

        mInflater = LayoutInflater.from(ctx);
        mTeaserPosition = teaserPosition;
    }

    @Override
    public View newView(Context ctx, Cursor c, ViewGroup parent) {
        // The teaser uses this same card layout, so a recycled card can pass between coupon rows
        // and the teaser in either direction.
        View v = mInflater.inflate(R.layout.card, parent, false);

        CardViewHolder viewHolder = new CardViewHolder();
        viewHolder.nivProduct = (ImageView) v.findViewById(R.id.nivProduct);
        viewHolder.imgNew = (ImageView) v.findViewById(R.id.imgNew);
        viewHolder.imgType = (ImageView) v.findViewById(R.id.imgType);
        viewHolder.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        viewHolder.txtValid = (TextView) v.findViewById(R.id.txtValid);
        viewHolder.progress = (ProgressBar) v.findViewById(R.id.progress);
        viewHolder.vGradient = v.findViewById(R.id.vGradient);
        v.setTag(viewHolder);

        return v;
    }

    @Override
    public void bindView(View v, Context ctx, Cursor c) {
        CardViewHolder viewHolder = (CardViewHolder) v.getTag();

        CouponDataSet couponDs = new CouponDataSet(c);
        // The couponStatus column holds the ordinal of a CouponStatus constant; a value outside
        // the enum's range throws ArrayIndexOutOfBoundsException.
        CouponDataSet.CouponStatus internalStatus = CouponDataSet.CouponStatus.values()[c.getInt(c.getColumnIndex("couponStatus"))];
        Coupon coupon = couponDs.getCoupon();

        // Restores the gradient, which getView hides when the card was last used for the teaser;
        // imgType is restored the same way further down.
        viewHolder.vGradient.setVisibility(View.VISIBLE);
        // The bound coupon and its status are attached to the row view, under the keys the click
        // listener reads, so code holding only the row can read them.
        v.setTag(R.id.coupon, coupon);
        v.setTag(R.id.coupon_internal_status, internalStatus);

        String url = coupon.getImageUrl(App.getInstance().getDeviceWidth(), Image.ImageType.TEASER, Image.ImageVariant.SMARTPHONE);
        ImageLoader.getInstance().displayImage(url, viewHolder.nivProduct, new ProgressLoadingListener(viewHolder.progress));
        Resources res = ctx.getResources();

        if (coupon.isCampaigning() && coupon.isShowCampaignDates()) {
            // More than one day left uses the plural string filled with getValidDays; one day or
            // fewer uses the single-day string with no arguments.
            if (coupon.getDaysTilCampaignEnd() > 1) {
                viewHolder.txtValid.setText(Html.fromHtml(String.format(res.getString(R.string.card_valid_period_days), coupon.getValidDays())));
            }
            else {
                viewHolder.txtValid.setText(String.format(res.getString(R.string.card_valid_period_day)));
            }
            viewHolder.txtValid.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.txtValid.setVisibility(View.GONE);
        }

        // For an activated coupon the matched text replaces any campaign text, but only the text
        // changes: visibility stays as set above. A coupon type other than COUPON or CASHBACK
        // leaves the text as it was.
        if (coupon.isActivated()) {
            String until = coupon.getValidUntil();
            if (until != null) {
                switch (coupon.getCouponType()) {
                    case COUPON:
                        viewHolder.txtValid.setText(Html.fromHtml(String.format(res.getString(R.string.matched), until)));
                        break;
                    case CASHBACK:
                        viewHolder.txtValid.setText(Html.fromHtml(String.format(res.getString(R.string.matched_cashback), until)));
                        break;
                }
            }
            else {
                viewHolder.txtValid.setText(ctx.getString(R.string.matched_no_expiration_date));
            }
        }

        viewHolder.imgType.setVisibility(View.VISIBLE);
        // Logged-in users see a marker by coupon type, replaced by coupon_in while the coupon is
        // neither activated nor redeemed; logged-out users get coupon_in.
        if (App.isUserLoggedIn()) {
            switch (couponDs.getCouponType()) {
                case COUPON:
                    viewHolder.imgType.setImageResource(R.drawable.shoppingbag_marker);
                    break;
                case CASHBACK:
                    viewHolder.imgType.setImageResource(R.drawable.money_marker);
                    break;
            }
            if (!coupon.isActivated() && !coupon.isRedeemed()) {
                viewHolder.imgType.setImageResource(R.drawable.coupon_in);
            }
        }
        else {
            viewHolder.imgType.setImageResource(R.drawable.coupon_in);
        }

        String teaserText = coupon.getCorrectTeaserText();
        viewHolder.txtTitle.setText(teaserText);

        // Every status other than NEW hides the badge explicitly, because the card may be recycled
        // from a NEW row.
        switch (internalStatus) {
            case NEW:
                viewHolder.imgNew.setVisibility(View.VISIBLE);
                break;
            default:
                viewHolder.imgNew.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public Object getItem(int position) {
        // The teaser has no cursor row and yields null. Example with the teaser at 2 over five
        // cursor rows: position 2 is null, position 3 reads cursor row 2, and position 5 reads row
        // 4.
        return isTeaser(position) ? null :
                (mTeaserPosition >= 0 && position > mTeaserPosition) ? super.getItem(position - 1) :
                super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isTeaser(position) ? INVITATION_TEASER_ID :
                (mTeaserPosition >= 0 && position > mTeaserPosition) ? super.getItemId(position - 1) :
                super.getItemId(position);
    }

    /**
     * A position is the teaser when it equals the teaser position, or when the teaser position is
     * at or past the cursor's row count and the position is the added last row. Example with three
     * cursor rows and teaser position 7: getCount gives 4, positions 0 to 2 map straight to the
     * cursor, and position 3 is the teaser.
     */
    private boolean isTeaser(int position) {
        boolean res = false;

        if (mTeaserPosition >= 0) {
            if (position == mTeaserPosition) {
                res = true;
            }
            else if (position >= super.getCount() && mTeaserPosition >= super.getCount()) {
                res = true;
            }
        }

        return res;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        if (isTeaser(position)) {
            // newView does not read its cursor argument, so null is enough to build a teaser card
            // when there is nothing to recycle.
            if (convertView == null) {
                convertView = newView(mContext, null, parent);
            }

            CardViewHolder viewHolder = (CardViewHolder) convertView.getTag();

            // A recycled coupon card still shows the badge, type icon, gradient and texts set by
            // bindView, so they are cleared here.
            viewHolder.imgNew.setVisibility(View.GONE);
            viewHolder.imgType.setVisibility(View.GONE);
            viewHolder.vGradient.setVisibility(View.GONE);

            viewHolder.progress.setVisibility(View.GONE);
            viewHolder.txtTitle.setText(null);
            viewHolder.txtValid.setText(null);

            // The teaser image comes from a URL in resources and is cached in memory and on disc.
            // The view is reset before loading, and the error placeholder is shown on failure.
            ImageLoader.getInstance().displayImage(mContext.getString(R.string.url_signup_invitation_teaser_png), viewHolder.nivProduct,
                    new DisplayImageOptions.Builder()
                            .showImageOnFail(R.drawable.ic_placeholder_error)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisc(true)
                            .cacheInMemory(true)
                            .build(),
                    new ProgressLoadingListener(viewHolder.progress));

            v = convertView;
        }
        else {
            // Rows after the teaser read the cursor one row earlier; the base class then moves the
            // cursor and calls newView or bindView.
            v = (mTeaserPosition >= 0 && position > mTeaserPosition) ? super.getView(position - 1, convertView, parent) :
                    super.getView(position, convertView, parent);
        }

        return v;
    }

    @Override
    public int getCount() {
        return mTeaserPosition < 0 ? super.getCount() : super.getCount() + 1;
    }

    /**
     * Set the position of the teaser with the invitation campaign. Updates
     * the data view if the data is valid.
     *
     * @param position Position in the list or -1 for no teaser.
     */
    public void setTeaserPosition(int position) {
        // mDataValid is the base class flag for holding a usable cursor; without one there is
        // nothing to redraw yet.
        if (mTeaserPosition != position) {
            mTeaserPosition = position;

            if (mDataValid) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Child views of one card, found once in newView and read back from the view tag in bindView
     * and getView.
     */
    public static class CardViewHolder {
        public TextView txtTitle;
        public TextView txtValid;
        public ProgressBar progress;
        public ImageView nivProduct;
        public ImageView imgNew;
        public ImageView imgType;
        public View vGradient;
    }

}
