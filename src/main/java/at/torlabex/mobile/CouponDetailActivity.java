/*
 * Is started with the Intent from newInstance, which carries the coupon code id as a string extra.
 * onCreate reads the id back and passes it to CouponDetailFragment. Resume and pause are reported
 * to Adjust.
 */
package at.torlabex.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.CouponDetailFragment;

import com.adjust.sdk.Adjust;

/**
 * Shows one activated coupon code in CouponDetailFragment, with the action bar that carries its
 * share menu.
 */
public class CouponDetailActivity extends SubBaseActivity {

    /**
     * The key is private, so newInstance is the only way to fill it.
     */
    private static final String EXTRA_COUPON_CODE_ID = "extra_coupon_code_id";

    public static Intent newInstance(Context context, String couponCodeId) {
        Intent intent = new Intent(context, CouponDetailActivity.class);
        intent.putExtra(EXTRA_COUPON_CODE_ID, couponCodeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the Intent lacks the extra, getStringExtra yields null and the fragment is created
        // with a null id.
        super.onCreate(savedInstanceState,
                CouponDetailFragment.newInstance(getIntent().getStringExtra(EXTRA_COUPON_CODE_ID)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }
}
