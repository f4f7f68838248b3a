/*
 * Gives activities a shared startup. A subclass calls one of the onCreate overloads with its
 * fragment, which runs the init hook, sets the layout (activity_base by default) and puts the
 * fragment into fragmentContainer. onStart reports each start to EventHelper.
 */
package at.torlabex.mobile.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;

public class BaseActivity extends FragmentActivity {

	protected void init() {

	}
	
	protected void onCreate(Bundle savedInstanceState, Fragment fragment, int layoutId) {
		super.onCreate(savedInstanceState);

		init();
		
		setContentView(layoutId);

		// Insert the fragment by replacing any existing fragment
		if (savedInstanceState == null) {
			// This is skipped when state is restored, because the fragment manager brings back the
			// earlier fragment itself; a replace here would throw that restored instance away.
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.fragmentContainer, fragment,
					fragment.getClass().getName()).commit();
		}
	}

	protected void onCreate(Bundle savedInstanceState, Fragment fragment) {
		onCreate(savedInstanceState, fragment, R.layout.activity_base);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventHelper.activityStart(this);		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}	

	
}
