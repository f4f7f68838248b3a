/*
 * Adds up navigation to BaseActivity. init turns on the action bar's home-as-up arrow, and
 * pressing that arrow goes through onBackPressed. Each back navigation then plays a slide-right
 * transition, which subclasses can change by overriding overrideTransition.
 */
package at.torlabex.mobile.base;

import android.app.ActionBar;
import android.view.MenuItem;

public class SubBaseActivity extends BaseActivity {

	@Override
	protected void init() {
		super.init();
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
				
			default:
				result = super.onOptionsItemSelected(item);	
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overrideTransition();
	}
	
	protected void overrideTransition() {
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		
	}
	
	
}
