/*
 * A three-way sort selector in which every child is a SwitchButton. The selected index maps to a
 * sort key: 0 is "recent", 1 is "nearest" and 2 is "top". A click checks the clicked button and
 * notifies the listener only when the selection actually changes. setSortValue selects a button
 * without any notification, and getSortValue sends a tracking event on every call.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import at.torlabex.android.R;
import at.torlabex.android.tool.Tracking;

import com.zenvavo.common.view.SwitchButton;

public class SortButtonView extends LinearLayout implements View.OnClickListener {

	private OnSortButtonClickListener listener;

	private int selectedButton;

	public SortButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.sortbutton_view, this, true);
		setOrientation(LinearLayout.HORIZONTAL);
		findViewById(R.id.sort_left).setOnClickListener(this);
		findViewById(R.id.sort_middle).setOnClickListener(this);
		findViewById(R.id.sort_right).setOnClickListener(this);
		setSelectedButton(0);
	}

	public void setOnSortClickListener(OnSortButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int which = getViewIndex(v);
		// Computed before setSelectedButton overwrites the field, so clicking the button that is
		// already selected sends no callback.
		boolean doCall = (which != selectedButton);
		setSelectedButton(which);
		if (listener != null && doCall) {
			listener.onSortButtonClick(which);
		}
	}

	/**
	 * Each call sends a tracking event, so calling it twice sends two events.
	 */
	public String getSortValue() {
		if (selectedButton == 2) {
			Tracking.track("Filter", "Popular", null);
			return "top";
		} else if (selectedButton == 1) {
			Tracking.track("Filter", "Near", null);
			return "nearest";
		} else {
			Tracking.track("Filter", "New", null);
			return "recent";
		}
	}

	public void setSortValue(String value) {
		if ("top".equals(value)) {
			setSelectedButton(2);
		} else if ("nearest".equals(value)) {
			setSelectedButton(1);
		} else {
			// Any other value, including null, falls back to button 0 ("recent").
			setSelectedButton(0);
		}
	}

	private void setSelectedButton(int which) {
		selectedButton = which;
		// Every child must be a SwitchButton, or the cast inside the loop throws.
		for (int i = 0; i < getChildCount(); i++) {
			((SwitchButton) getChildAt(i)).setChecked(i == selectedButton);
		}
	}

	private int getViewIndex(View view) {
		for (int i = 0; i < getChildCount(); i++) {
			if (view == getChildAt(i)) {
				return i;
			}
		}
		// A view that isn't a child counts as the first button.
		return 0;
	}

	public interface OnSortButtonClickListener {
		public void onSortButtonClick(int which);
	}

}
