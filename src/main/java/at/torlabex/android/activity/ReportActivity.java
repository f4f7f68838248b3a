/*
 * Collects office, location and notes for a report and hands them to a mail app. Submit, or the
 * Send action on the notes field, first checks that office and location are filled and shows an
 * alert if not. It then fills the report_body string resource with the three texts and starts an
 * ACTION_SEND intent. The top bar has only a back button, which finishes the activity; the logo
 * and search callbacks do nothing.
 */
package at.torlabex.android.activity;

import at.torlabex.android.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import at.torlabex.android.tool.SimpleAlertDialogBuilder;
import at.torlabex.android.view.TopBarView;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;

import io.segment.android.Analytics;

public class ReportActivity extends Activity
		implements
			View.OnClickListener,
			TextView.OnEditorActionListener, TopBarView.OnTopBarClickListener {
    
    private TopBarView topBar;
    private TextView office;
    private TextView location;
    private TextView notes;
    private Button submit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

       super.onCreate(savedInstanceState);
       Analytics.onCreate(this);
       overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
       setContentView(R.layout.activity_report);
       
       topBar = (TopBarView) findViewById(R.id.top_bar);
       
       topBar.setLabel(R.string.main_activity_report);
       // Button id 0, though onButtonClick finishes the activity for any id.
       topBar.addLeftButton(R.drawable.icn_arrow_left, 0);
       topBar.setOnTopBarClickListener(this);
       topBar.setCustomLabelColor(getResources().getColor(R.color.coupon_success_green));
       
       office = (TextView) findViewById(R.id.office);
       location = (TextView) findViewById(R.id.location);
       notes = (TextView) findViewById(R.id.notes);
       // Send on the keyboard goes through the submit button, so the same validation applies.
       notes.setOnEditorActionListener(this);
       
       submit = (Button) findViewById(R.id.submit);
       submit.setOnClickListener(this);
    }

	@Override
	protected void onResume() {

		super.onResume();

		Adjust.onResume(this);

		AppEventsLogger.activateApp(this, getString(R.string.google_analytics_propertyId));
	}

	@Override
	protected void onPause() {
		super.onPause();

		Adjust.onPause();
	}

	@Override
    protected void onStart() {
    	super.onStart();
    	Analytics.activityStart(this);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	Analytics.activityStop(this);
    }
    
	@Override
	public void onLogoClick() {
		// do nothing
	}

	@Override
	public void onButtonClick(int id) {
		
		finish();
	}

	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        
    	// Any other action returns false, so the default handling runs.
    	if(actionId == EditorInfo.IME_ACTION_SEND) {
            submit.performClick();
            return true;
        }
        
        return false;
    }
    
    /**
     * Both fields are checked before the alert, so only one dialog shows even when both are empty.
     */
    private boolean isValid() {
        
        boolean valid = true;
        
        if(TextUtils.isEmpty(office.getText()))
        	valid = false;
        
        if(TextUtils.isEmpty(location.getText()))
        	valid = false;
        
        if(!valid) {
           
        	SimpleAlertDialogBuilder builder = new SimpleAlertDialogBuilder(this);
        	builder.setTitleAndMessage(R.string.error, R.string.error_report_invalid);
        	
        	builder.create().show();
        }
        
        return valid;
    }
    
    @Override
    public void onClick(View v) {
       
        if(isValid()) {
            
            try {
                
            	String to = getString(R.string.report_to);
            	String subject = getString(R.string.report_subject);
            	// The three texts fill the format arguments of report_body in the order office,
            	// location, notes.
            	String body = getString(R.string.report_body,
                            		office.getText().toString(),
                            		location.getText().toString(),
                            		notes.getText().toString());
                
                // Any exception thrown while building the text or starting the mail intent is
                // caught and dropped, and the screen stays as it is.
                startEmailActivity(to, subject, body);
            }
            catch(Exception e) { }
        }
    }
    
    /**
     * Opens a mail app with the given recipient, subject and text.
     */
    private void startEmailActivity(String email, String subject, String message) {
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks for apps that take mail messages.
        intent.setType("message/rfc822");
       
        // Empty values are left out of the intent instead of being sent blank.
        if(!TextUtils.isEmpty(email))
            intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
       
        if(!TextUtils.isEmpty(subject))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
       
        if(!TextUtils.isEmpty(message))
            intent.putExtra(Intent.EXTRA_TEXT   , message);

        startActivity(intent);
    }
    
	@Override
	public void onCancelSearchClick() {
		// do nothing
	}

	@Override
	public void onSearchClick() {
		// do nothing
	}

}
