/*
 * Base for screens that show a web page: subclasses use newIntent to carry a URL and a title, and
 * onCreate hands a WebFragment for that URL to the base class and sets the screen title.
 */
package at.torlabex.mobile;

import android.content.Intent;
import android.os.Bundle;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.WebFragment;

import com.adjust.sdk.Adjust;

public abstract class WebActivity extends SubBaseActivity {

    private static final String ARG_URL = "arg_url";
    private static final String ARG_TITLE = "arg_title";

    protected static Intent newIntent(String title, String url) {
        // The intent has no target class, so it must be given one before it is started.
        Intent intent = new Intent();
        intent.putExtra(ARG_URL, url);
        intent.putExtra(ARG_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, WebFragment.newInstance(getIntent().getStringExtra(ARG_URL)));
        setTitle(getIntent().getStringExtra(ARG_TITLE));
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

    @Override
    protected void overrideTransition() {

    }
}
