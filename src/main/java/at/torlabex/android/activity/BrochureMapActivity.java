package at.torlabex.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import at.torlabex.android.R;
import at.torlabex.android.fragment.BrochureMapFragment;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.view.TopBarView;

/**
 * Shows the shops of one brochure on a map (BrochureMapFragment), below a top bar with a back
 * button.
 */
public class BrochureMapActivity extends FragmentActivity implements TopBarView.OnTopBarClickListener {

    /**
     * The extras for this activity: the brochure id as the long "extraBrochureId".
     */
    public static Bundle createBundle(final Brochure brochure) {
        Bundle bundle = new Bundle();
        bundle.putLong("extraBrochureId", brochure.getId());
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brochure_map);

        TopBarView topBar = (TopBarView) findViewById(R.id.top_bar);
        topBar.setOnTopBarClickListener(this);
        topBar.addLeftButton(R.drawable.ic_back_arrow, 0);
        topBar.setLabel(R.string.brochure_map_title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new BrochureMapFragment()).commit();
        }
    }

    @Override
    public void onButtonClick(int identifier) {
        finish();
    }

    @Override
    public void onSearchClick() {
        // ignore
    }

    @Override
    public void onCancelSearchClick() {
        // ignore
    }

    @Override
    public void onLogoClick() {
        // ignore
    }
}
