/*
 * A search screen that looks up words as the user types and returns the tapped one to its caller.
 * Each text change clears the adapter, and a trimmed term of two or more characters asks
 * WebService for matching words. A result is used only if its term still equals the input, so late
 * answers for older text are dropped. The filter view sets a type filter on the adapter, and
 * updateEmptyView switches the empty view between searching, no result and blank. A tap returns
 * the Word as "word" with RESULT_OK and cancel returns RESULT_CANCELED, each one second after
 * hideKeyboard.
 */
package at.torlabex.android.activity;

import at.torlabex.android.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.torlabex.android.adapter.SearchAdapter;
import at.torlabex.android.model.Word;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.WebService;
import at.torlabex.android.tool.Tracking;
import at.torlabex.android.view.SearchButtonView;
import at.torlabex.android.view.SectionListView;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.zenvavo.common.util.Logger;

import io.segment.android.Analytics;

import java.util.List;

public class SearchActivity extends Activity
		implements
			TextWatcher,
			AdapterView.OnItemClickListener,
			SearchButtonView.OnSearchButtonClickListener {
	
	private View                cancelButton;
	private View                clearButton;
	private SectionListView     list;
	private SearchButtonView    filter;
	private EditText			input;
	private TextView			emptyText;
	private ProgressBar		emptyProgress;
	private SearchAdapter       adapter;
	private WebService          webservice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Analytics.onCreate(this);
		
		setContentView(R.layout.activity_search);
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		webservice = WebService.getInstance(this);
		
		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The button is disabled so a second tap during the delay cannot schedule another
				// finish.
				cancelButton.setEnabled(false);
				hideKeyboard();
				
				input.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						setResult(RESULT_CANCELED);
						finish();
					}
					
				}, 1000);
			}
			
		});
		
		clearButton = findViewById(R.id.clear);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input.setText("");
			}
			
		});
		
		filter = (SearchButtonView) findViewById(R.id.filter);
		filter.setOnSearchClickListener(this);
		
		input = (EditText) findViewById(R.id.input);
		input.addTextChangedListener(this);
		input.requestFocus();
		// The keyboard is shown 250 ms after the field takes focus.
		input.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(input, 0);
			}
		}, 250);
	
		emptyText = (TextView) findViewById(R.id.text);
		emptyProgress = (ProgressBar) findViewById(R.id.progress);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		adapter = new SearchAdapter(this);
		list = (SectionListView) findViewById(R.id.list);
		// The pinned header is inflated with the list as its parent but is not attached to it.
		list.setPinnedHeaderView(inflater.inflate(R.layout.list_header, list, false));
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.empty));
		
		Intent intent = getIntent();
		
		// The text watcher was added above, so this prefill also starts a search.
		if(intent.hasExtra("word"))
			input.setText(intent.getStringExtra("word"));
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
	public void onBackPressed() {
	
		super.onBackPressed();
		
		setResult(RESULT_CANCELED);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	public void finish() {
		
		super.finish();
		// Every finish, including the delayed ones and back, uses the fade transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	public void onFilterEnabled(int type) {
		
		updateEmptyView(false, true);
		// Sets the "no result" text, which the list shows only while it is empty.
		adapter.setFilter(type);
	}
	
	@Override
	public void onFilterDisabled() {
		
		updateEmptyView(false, true);
		// Filter 0 clears the type filter.
		adapter.setFilter(0);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	@Override
	public void afterTextChanged(Editable s)
	{
		String searchTerm = s.toString().trim();
		
		// Example: "a " trims to "a", which has length 1, so no request is sent and the empty view
		// is blank; "ab" shows progress and fetches.
		if(searchTerm.length() <= 1) {
			updateEmptyView(false, false);
		}
		else {

			updateEmptyView(true, false);
			updateList(searchTerm);
		}
		
		// Clearing after the request starts empties the list at once; the words arrive later in
		// the callback.
		adapter.clear();
	}
	
	private void updateList(final String searchTerm) {
		
		webservice.getWords(searchTerm, new DataRequestCallback<List<Word>>() {
			
			@Override
			public void onWebServiceResult(List<Word> data) {
				
				// Example: typing "ab" then "abc" sends two requests; if the answer for "ab" comes
				// last, it is logged and ignored.
				if(!searchTerm.equals(input.getText().toString().trim())) {
					Logger.d(this, "Result for search term \"" + searchTerm + "\" is obsolete");
				} else {
					
					adapter.setWords(data);
					
					// An empty result replaces the progress with the no-result text; a failed
					// request shows the same text.
					if(data.size() == 0)
						updateEmptyView(false, true);
				}
			}
			
			@Override
			public void onWebServiceException(Exception e) {
				updateEmptyView(false, true);
			}
		});
	}
	
	private void updateEmptyView(boolean showProgress, boolean showEmpty) {
		
		if(showProgress) {
			
			emptyText.setText(R.string.searchingForWord);
			emptyProgress.setVisibility(View.VISIBLE);
		} else if(showEmpty) {
			
			emptyText.setText(R.string.noResult);
			emptyProgress.setVisibility(View.INVISIBLE);
		} else {
			
			emptyText.setText("");
			emptyProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	
		hideKeyboard();
		
		// The word is read at tap time, so a list change during the delay cannot swap it.
		final Word word = (Word) adapter.getItem(position);
		
		input.postDelayed(new Runnable() {
			
			@Override
			public void run() {

                int type = word.getType();

                // Types 4, 1 or 2, and 3 are tracked under different actions; a word of any other
                // type is returned without tracking.
                if (type == 4) {
                    Tracking.track("Search", "Search-Merchant", word.getName());
                } else if (type == 2 || type == 1) {
                    Tracking.track("Search", "Search-Category", word.getName());
                } else if (type == 3) {
                    Tracking.track("Search", "Search-Producer", word.getName());
                }

                Intent intent = new Intent();
                // The Word goes in as a Serializable extra, which MainActivity reads with
                // getSerializableExtra.
                intent.putExtra("word", word);

                setResult(RESULT_OK, intent);
				finish();
			}
		}, 1000);
	}
	
	private void hideKeyboard() {
		
		// Used only on the two exit paths, so the TYPE_NULL input type is not undone before
		// finish.
		input.setInputType(InputType.TYPE_NULL);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	
}
