package at.torlabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import at.torlabex.android.R;

import com.google.common.collect.Maps;
import com.zenvavo.common.view.SwitchButton;

import java.util.HashMap;

/**
 * Three SwitchButtons that act as a filter choice with at most one on. A tap switches the other
 * children off, then reports the tapped button's filter type if it is checked, or that filtering
 * is off if it is not.
 */
public class SearchButtonView extends LinearLayout implements View.OnClickListener {

	public interface OnSearchButtonClickListener {
		public void onFilterEnabled(int filterType);

		public void onFilterDisabled();
	}

	private OnSearchButtonClickListener listener;
	private HashMap<Integer, Integer> mapping;

	public SearchButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.search_button, this, true);

		setOrientation(HORIZONTAL);

		findViewById(R.id.search_btn_restaurants).setOnClickListener(this);
		findViewById(R.id.search_btn_recent).setOnClickListener(this);
		findViewById(R.id.search_btn_date).setOnClickListener(this);

		// maps the child index of a button to its filter type
		mapping = Maps.newHashMap();
		// Child 0 gives 2, child 1 gives 4 and child 2 gives 3; tapping child 1 so that it ends up
		// checked calls onFilterEnabled(4).
		mapping.put(1, 4);
		mapping.put(2, 3);
		mapping.put(0, 2);

	}

	@Override
	public void onClick(View v) {
		int index = getViewIndex(v);

		for (int i = 0; i < getChildCount(); i++) {

			if (i != index) {
				((SwitchButton) getChildAt(i)).setChecked(false);
			}

		}

		if (listener != null) {
			// Reads the tapped button's checked state at click time; an unchecked result means no
			// filter is on, since all the others were just switched off.
			if (((SwitchButton) v).isChecked()) {
				listener.onFilterEnabled(mapping.get(index));
			} else {
				listener.onFilterDisabled();
			}
		}
	}

	public void setOnSearchClickListener(OnSearchButtonClickListener listener) {
		this.listener = listener;
	}

	/**
	 * A view that is not a child yields 0.
	 */
	private int getViewIndex(View childView) {
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (childView == getChildAt(i)) {
				index = i;
				break;
			}
		}

		return index;
	}

}
