/*
 * Hosts a photo screen for one coupon: a caller builds the launch intent with newIntent, and
 * onCreate reads the same extras back and hands a PhotoFragment built from them to the base
 * class's two-argument onCreate. Adjust session tracking starts and stops with the activity's
 * resume and pause.
 */
package at.torlabex.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.PhotoFragment;

import com.adjust.sdk.Adjust;

public class PhotoActivity extends SubBaseActivity {

    public static final String EXTRA_COUPON_ID = "extra_coupon_id";
    public static final String EXTRA_MAXIMUM_ITEMS = "EXTRA_MAXIMUM_AMOUNT_";
    public static final String EXTRA_BRAND = "extra_brand";
    public static final String EXTRA_CASHBACK_PER_ITEM = "EXTRA_CASHBACK_PER_ITEM";
    public static final String EXTRA_COUPON_CODE_ID = "extra_coupon_code_id";

    /**
     * Each value is stored under one of the key constants above, which onCreate reads back;
     * quantity goes under EXTRA_MAXIMUM_ITEMS.
     */
    public static Intent newIntent(Context context, String couponCodeId, String couponUid, String brand, int quantity, float cashbackPerItem) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra(EXTRA_COUPON_CODE_ID, couponCodeId);
        intent.putExtra(EXTRA_COUPON_ID, couponUid);
        intent.putExtra(EXTRA_BRAND, brand);
        intent.putExtra(EXTRA_MAXIMUM_ITEMS, quantity);
        intent.putExtra(EXTRA_CASHBACK_PER_ITEM, cashbackPerItem);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing extras fall back to null strings, a maximum of 1 item and 0 cashback per item.
        super.onCreate(savedInstanceState, PhotoFragment.newInstance(
                getIntent().getStringExtra(EXTRA_BRAND),
                getIntent().getStringExtra(EXTRA_COUPON_ID),
                getIntent().getStringExtra(EXTRA_COUPON_CODE_ID),
                getIntent().getIntExtra(EXTRA_MAXIMUM_ITEMS, 1),
                getIntent().getFloatExtra(EXTRA_CASHBACK_PER_ITEM, 0f)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the resume call so Adjust sees the session end when the screen leaves the
        // foreground.
        Adjust.onPause();
    }
}
