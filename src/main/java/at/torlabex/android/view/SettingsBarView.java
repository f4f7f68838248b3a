/*
 * A horizontal bar of inflated children that works as a tab selector with exactly one tab
 * selected. A click looks up the child's index, disables that child, swaps the bar background for
 * that index and then notifies the listener. Construction already selects the left tab, but no
 * listener can be set yet, so that first selection sends no callback.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import at.torlabex.android.R;

public class SettingsBarView extends LinearLayout implements View.OnClickListener {

	private int[] backgrounds = {
		R.drawable.settingsbar_left,
		R.drawable.settingsbar_middle,
		R.drawable.settingsbar_middle
	};
	private OnSettingsBarClickListener listener;
	private int index;
	
	public SettingsBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.settingsbar_view, this, true);
		setOrientation(LinearLayout.HORIZONTAL);
		findViewById(R.id.settingsbar_left).setOnClickListener(this);
		findViewById(R.id.settingsbar_right).setOnClickListener(this);
		onClick(findViewById(R.id.settingsbar_left));
	}

	public void setOnSettingsBarClickListener(OnSettingsBarClickListener listener) {
		this.listener = listener;
	}

	public int getSelectedTab() {
		return index;
	}

	public void setSelectedTab(int index) {
		this.index = index;
		for (int i = 0; i < getChildCount(); i++) {
			// The selected tab is disabled so it can't be clicked again, and every other tab is
			// enabled.
			getChildAt(i).setEnabled(i != index);
		}
		// The index selects the background, so it must be 0 to 2.
		setBackgroundResource(backgrounds[index]);
	}

	@Override
	public void onClick(View v) {
		setSelectedTab(getViewIndex(v));
		if (listener != null) {
			listener.onSettingsBarClick(index);
		}
	}

	private int getViewIndex(View view) {
		for (int i = 0; i < getChildCount(); i++) {
			if (view == getChildAt(i)) {
				return i;
			}
		}
		// A view that isn't a child falls back to the first tab.
		return 0;
	}

	public interface OnSettingsBarClickListener {
		public void onSettingsBarClick(int index);
	}

}
