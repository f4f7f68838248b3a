package at.torlabex.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import at.torlabex.android.R;

/**
 * Horizontal bar of three buttons that act as a single choice: a tap marks that child selected,
 * clears the others and reports its child index to the listener, but only when it differs from the
 * current one.
 */
public class NavBarView extends LinearLayout implements View.OnClickListener {

	public interface OnNavBarButtonClickListener {
		public void onNavBarButtonClick(int index);
	}

	private OnNavBarButtonClickListener listener;

	private Resources resources;

	/**
	 * Child index of the selected button; starts at 0.
	 */
	private int index;

	public NavBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(Context context) {
		resources = getContext().getResources();

		LayoutInflater.from(context).inflate(R.layout.nav_bar, this, true);

		setOrientation(LinearLayout.HORIZONTAL);

		findViewById(R.id.nav_bar_map).setOnClickListener(this);
		findViewById(R.id.nav_bar_flyer).setOnClickListener(this);
		findViewById(R.id.nav_bar_favorites).setOnClickListener(this);

		// Routes a tap on the map button through onClick. The listener is still null here, and if
		// that button is child 0 nothing changes, because index is already 0.
		onClick(findViewById(R.id.nav_bar_map));
	}

	public void setOnNavBarClickListener(OnNavBarButtonClickListener listener) {
		this.listener = listener;
	}

	public int getSelected() {
		return index;
	}

	/**
	 * Every child is cast to Button, and index must be a valid child position.
	 */
	public void setSelected(int index) {
		this.index = index;

		Button child = null;

		for (int i = 0; i < getChildCount(); i++) {

			child = (Button) getChildAt(i);
			child.setSelected(false);
			child.invalidate();

		}

		child = (Button) getChildAt(index);
		child.setSelected(true);
		child.invalidate();

	}

	@Override
	public void onClick(View v) {

		int index = getViewIndex(v);

		if (index != this.index) {
			setSelected(index);

			if (listener != null) {
				listener.onNavBarButtonClick(this.index);
			}
		}
	}

	/**
	 * A view that is not a child yields 0.
	 */
	private int getViewIndex(View v) {
		int index = 0;

		for (int i = 0; i < getChildCount(); i++) {
			if (v == getChildAt(i)) {
				index = i;
				break;
			}
		}
		return index;
	}

}
