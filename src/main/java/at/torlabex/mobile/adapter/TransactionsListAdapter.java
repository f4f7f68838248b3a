/*
 * Shows a cursor of transactions, where each row is either an invitation reward or a coupon
 * transaction. bindView builds a CouponCodeDataSet from the current cursor row and picks the
 * branch. Invitation rows get a fixed icon and a text chosen by who invited whom, while coupon
 * rows get the coupon image, brand, product and discount. The right-hand status area is styled by
 * updateStatusIconInvite or updateStatusIconCoupon from the transaction status, and a rejected
 * status makes that area open an explanatory dialog. Dialogs are built on the adapter's stored
 * context, so that context must be one that can show dialogs, such as an Activity.
 */
package at.torlabex.mobile.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.torlabex.android.view.ProgressLoadingListener;
import at.torlabex.mobile.R;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.Image;
import at.torlabex.mobile.model.gson.Transaction;
import at.torlabex.mobile.util.App;

import com.nostra13.universalimageloader.core.ImageLoader;

public class TransactionsListAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    /**
     * Create a Transaction list adapter with the given cursor.
     *
     * @param c Cursor with transactions.
     */
    public TransactionsListAdapter(Context ctx, Cursor c) {
        // The true flag makes the base class requery the cursor automatically when its content
        // changes.
        super(ctx, c, true);

        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public View newView(Context ctx, Cursor c, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_transaction, parent, false);

        CardViewHolder viewHolder = new CardViewHolder();
        viewHolder.nivProduct = (ImageView) v.findViewById(R.id.nivProduct);
        viewHolder.progress = (ProgressBar) v.findViewById(R.id.progress);
        viewHolder.txtBrand = (TextView) v.findViewById(R.id.txtBrand);
        viewHolder.txtProduct = (TextView) v.findViewById(R.id.txtProduct);
        viewHolder.txtDiscount = (TextView) v.findViewById(R.id.txtDiscount);
        viewHolder.txtStatus = (TextView) v.findViewById(R.id.txtStatus);
        viewHolder.rlRight = (RelativeLayout) v.findViewById(R.id.rlRight);
        viewHolder.imgIndicator = (ImageView) v.findViewById(R.id.imgIndicator);
        viewHolder.ivInfo = (ImageView) v.findViewById(R.id.ivInfo);
        v.setTag(viewHolder);

        return v;
    }

    @Override
    public void bindView(View v, Context ctx, Cursor c) {
        CardViewHolder viewHolder = (CardViewHolder) v.getTag();
        // Hidden on every bind and shown again only for a REJECTED status, so a recycled row does
        // not keep the info icon.
        viewHolder.ivInfo.setVisibility(View.GONE);

        // Coupon and transaction both come from the current cursor row and are null-checked below.
        // A row that is neither an invitation nor has a coupon keeps its recycled content, apart
        // from the info icon.
        CouponCodeDataSet couponCodeDs = new CouponCodeDataSet(c);
        Coupon coupon = couponCodeDs.getCoupon();
        Transaction transaction = couponCodeDs.getTransaction();

        // Invitation rows are recognised by the exact, case-sensitive transaction type INVITATION,
        // and they show no coupon image or brand.
        if (transaction != null && transaction.getTransactiontype() != null && transaction.getTransactiontype().equals("INVITATION")) {
            viewHolder.txtBrand.setText(null);
            // The progress bar belongs to coupon image loads, which do not apply to invitation
            // rows.
            viewHolder.progress.setVisibility(View.GONE);
            // A coupon image still loading for a recycled row must not replace the icon set below.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.nivProduct);
            // Cleared so that a listener left by a rejected row bound earlier does not stay;
            // updateStatusIconInvite may set a new one.
            viewHolder.rlRight.setOnClickListener(null);
            // No originator leaves the product text empty. An originator other than the logged-in
            // user's uid, compared ignoring case, gives the positive text, while the user's own
            // uid gives the negative text and the expert_bad icon.
            if (transaction.getOriginator() == null) {
                viewHolder.txtProduct.setText(null);
                viewHolder.nivProduct.setImageResource(R.drawable.expert);
            } else if (!transaction.getOriginator().equalsIgnoreCase(App.getInstance().getLoggedInUser().getUid())) {
                viewHolder.txtProduct.setText(R.string.invitation_positive);
                viewHolder.nivProduct.setImageResource(R.drawable.expert);
            } else {
                viewHolder.txtProduct.setText(R.string.invitation_negative);
                viewHolder.nivProduct.setImageResource(R.drawable.expert_bad);
            }

            viewHolder.txtDiscount.setText(App.currencySignFormat.format(transaction.getValue()));
            // transactionStatus holds the ordinal of a TransactionStatus constant; a value outside
            // the enum's range throws ArrayIndexOutOfBoundsException.
            int transactionStatus = c.getInt(c.getColumnIndex("transactionStatus"));
            CouponCodeDataSet.TransactionStatus status = CouponCodeDataSet.TransactionStatus.values()[transactionStatus];
            updateStatusIconInvite(viewHolder, ctx, status, couponCodeDs);
        } else if (coupon != null) {
            // Uses the same teaser image URL as the coupon cards, sized by the device width.
            String url = coupon.getImageUrl(App.getInstance().getDeviceWidth(), Image.ImageType.TEASER, Image.ImageVariant.SMARTPHONE);
            ImageLoader.getInstance().displayImage(url, viewHolder.nivProduct, new ProgressLoadingListener(viewHolder.progress));
            viewHolder.txtBrand.setText(coupon.getBrand());
            viewHolder.txtProduct.setText(coupon.getProduct());
            viewHolder.rlRight.setOnClickListener(null);

            // When App.validate rejects the coupon's discount, the transaction value in currency
            // format is shown instead, or nothing if there is no transaction either.
            if (App.validate(coupon.getDiscount())) {
                viewHolder.txtDiscount.setText(coupon.getDiscount());
            } else if (couponCodeDs.getTransaction() != null) {
                viewHolder.txtDiscount.setText(App.currencySignFormat.format(couponCodeDs.getTransaction().getValue()));
            } else {
                viewHolder.txtDiscount.setText(null);
            }

            int transactionStatus = c.getInt(c.getColumnIndex("transactionStatus"));
            CouponCodeDataSet.TransactionStatus status = CouponCodeDataSet.TransactionStatus.values()[transactionStatus];

            // Plain coupons get a fixed success style, and only cashback rows depend on the
            // transaction status.
            switch (coupon.getCouponType()) {
                case COUPON:
                    viewHolder.imgIndicator.setImageResource(R.drawable.trans_coupon);
                    viewHolder.txtStatus.setText(R.string.transactions_coupon);
                    viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_success));
                    viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_success));
                    break;
                case CASHBACK:
                    viewHolder.imgIndicator.setImageResource(R.drawable.trans_cashback);
                    updateStatusIconCoupon(viewHolder, ctx, status, couponCodeDs);
                    break;
            }
        }
    }

    /**
     * Sets the indicator icon, status text, background and text colour of an invitation row from
     * its status. REJECTED also shows the info icon and makes the status area open a dialog with
     * the rejection text from resources, rendered as HTML. Any other status sets only the icon and
     * background, leaving the status text and its colour unchanged.
     */
    private void updateStatusIconInvite(CardViewHolder viewHolder, Context ctx, CouponCodeDataSet.TransactionStatus status, final CouponCodeDataSet couponCodeDs) {
        switch (status) {
            case PAID_OFF:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_invite);
                viewHolder.txtStatus.setText(R.string.transactions_paid_off);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_success));
                viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_success));
                break;
            case IN_PROGRESS:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_invite_inprogress);
                viewHolder.txtStatus.setText(R.string.transactions_inprogress);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_default));
                viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_info));
                break;
            case CHECKED:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_invite);
                viewHolder.txtStatus.setText(R.string.transactions_confirmed);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_default));
                viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_success));
                break;
            case REJECTED:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_invite_rejected);
                viewHolder.txtStatus.setText(R.string.transactions_rejected);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_default));
                viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_error));
                viewHolder.ivInfo.setVisibility(View.VISIBLE);
                viewHolder.rlRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = mContext.getString(R.string.reject_invitation);
                        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                        b.setTitle(R.string.reject_invitation_title);
                        // Inflated with no parent because the dialog supplies its own container
                        // through setView.
                        final View dialog = LayoutInflater.from(mContext).inflate(R.layout.dialog_with_text, null);
                        TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
                        tvText.setText(Html.fromHtml(text));
                        // LinkMovementMethod makes links in the HTML text clickable.
                        tvText.setMovementMethod(LinkMovementMethod.getInstance());
                        b.setView(dialog);
                        b.setPositiveButton(android.R.string.ok, null);

                        b.create().show();
                    }
                });
                break;
            default:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_invite);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_default));
                break;
        }
    }

    /**
     * Cashback counterpart of updateStatusIconInvite, using the cashback icons. REJECTED makes the
     * status area open showRejectedInfoDialog, and the default case sets only the background.
     */
    private void updateStatusIconCoupon(CardViewHolder viewHolder, Context ctx, CouponCodeDataSet.TransactionStatus status, final CouponCodeDataSet couponCodeDs) {
        switch (status) {
            case PAID_OFF:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_cashback_paidoff);
                viewHolder.txtStatus.setText(R.string.transactions_paid_off);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_success));
                viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_success));
                break;
            case IN_PROGRESS:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_cashback_inprogress);
                viewHolder.txtStatus.setText(R.string.transactions_inprogress);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_default));
                viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_info));
                break;
            case CHECKED:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_cashback);
                viewHolder.txtStatus.setText(R.string.transactions_confirmed);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_default));
                viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_success));
                break;
            case REJECTED:
                viewHolder.imgIndicator.setImageResource(R.drawable.trans_cashback_rejected);
                viewHolder.txtStatus.setText(R.string.transactions_rejected);
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_default));
                viewHolder.txtStatus.setTextColor(ctx.getResources().getColor(R.color.list_item_right_status_font_error));
                viewHolder.ivInfo.setVisibility(View.VISIBLE);
                // The listener keeps the data set object built for this row in bindView.
                viewHolder.rlRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRejectedInfoDialog(couponCodeDs);
                    }
                });
                break;
            default:
                viewHolder.rlRight.setBackgroundColor(ctx.getResources().getColor(R.color.list_item_right_status_bg_default));
                break;
        }
    }

    /**
     * Shows a dialog explaining why a cashback transaction was rejected, and shows nothing when
     * the reject code is null. The code is lowercased before matching, so for example "FRAUD"
     * picks the fraud reason, and any unrecognised code falls to the same reason as "other".
     */
    private void showRejectedInfoDialog(CouponCodeDataSet couponCodeDs) {
        String rejectCode = couponCodeDs.getTransaction().getRejectCode();
        if (rejectCode == null) {
            return;
        }
        int error;
        switch (rejectCode.toLowerCase()) {
            case "date_invalid":
                error = R.string.invalidation_reason_date_invalid;
                break;
            case "fraud":
                error = R.string.invalidation_reason_fraud;
                break;
            case "incomplete":
                error = R.string.invalidation_reason_incomplete;
                break;
            case "no_bill":
                error = R.string.invalidation_reason_no_bill;
                break;
            case "not_readable":
                error = R.string.invalidation_reason_not_readable;
                break;
            case "wrong_product":
                error = R.string.invalidation_reason_wrong_product;
                break;
            case "other":
            default:
                error = R.string.invalidation_reason_other;
                break;
        }
        // The message is the first string filled with the coupon's brand and product, then a
        // space, the reason, two paragraph tags and a closing string; Html.fromHtml below turns
        // the tags into paragraph breaks.
        String text = mContext.getString(R.string.invalidation_reason_positiv, couponCodeDs.getCoupon().getBrand(), couponCodeDs.getCoupon().getProduct())
                + " " + mContext.getString(error) + "<p><p>" + mContext.getString(R.string.invalidation_reason_positiv2);

        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setTitle(R.string.invalidation_reason_title);
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_with_text, null);
        TextView tvText = (TextView) v.findViewById(R.id.tvText);
        tvText.setText(Html.fromHtml(text));
        // Makes links in the message clickable inside the dialog.
        tvText.setMovementMethod(LinkMovementMethod.getInstance());
        b.setView(v);
        b.setPositiveButton(android.R.string.ok, null);

        b.create().show();
    }

    /**
     * Child views of one transaction row, found once in newView and read back from the view tag in
     * bindView.
     */
    static class CardViewHolder {
        ProgressBar progress;
        ImageView nivProduct;
        TextView txtBrand;
        TextView txtProduct;
        TextView txtDiscount;
        TextView txtStatus;
        RelativeLayout rlRight;
        ImageView imgIndicator;
        ImageView ivInfo;
    }

}
