/*
 * Builds a top bar from the top_bar layout that screens fill at run time: a left and a right
 * container of image buttons, a logo, a text label and a search box. Clicks on the logo, the
 * search label, search cancel and any added button all go to the one OnTopBarClickListener. That
 * listener is read at click time, so it can be set after buttons are made, and clicks do nothing
 * while it is null. setLabel and setSearch decide which of the logo, left buttons and search box
 * are visible.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.torlabex.mobile.R;

public class TopBarView extends RelativeLayout {

    private OnTopBarClickListener listener;

    private LinearLayout leftContainer;
    private LinearLayout rightContainer;

    private TextView label;
    private ImageButton logo;

    private View searchBox;
    private Button searchLabel;
    private ImageButton searchCancel;

    /**
     * The only constructor, used when the view is inflated from XML. init must run first, since it
     * inflates the children that every other method uses.
     */
    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);

        setBackgroundResource(R.color.top_bar_background);
    }

    private void init(Context context) {
        // Attaching the layout to this view makes its children ours, so the findViewById calls
        // below can find them.
        LayoutInflater.from(context).inflate(R.layout.top_bar, this, true);

        leftContainer = (LinearLayout) findViewById(R.id.top_bar_left);
        rightContainer = (LinearLayout) findViewById(R.id.top_bar_right);

        label = (TextView) findViewById(R.id.top_bar_label);

        logo = (ImageButton) findViewById(R.id.top_bar_logo);
        logo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLogoClick();
                }
            }
        });

        searchBox = findViewById(R.id.top_bar_search);

        searchLabel = (Button) findViewById(R.id.top_bar_search_label);
        searchLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchClick();
                }
            }
        });
        searchCancel = (ImageButton) findViewById(R.id.top_bar_search_cancel);
        searchCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelSearchClick();
                }
            }
        });
    }

    public void setOnTopBarClickListener(OnTopBarClickListener listener) {
        this.listener = listener;
    }

    public void resetLeftButtons() {
        leftContainer.removeAllViews();
    }

    public void resetRightButtons() {
        rightContainer.removeAllViews();
    }

    /**
     * New buttons are appended after earlier ones. The identifier is the value onButtonClick later
     * receives.
     */
    public void addLeftButton(int image, final int identifier) {
        leftContainer.addView(createButton(image, identifier));
    }

    public void addRightButton(int image, final int identifier) {
        rightContainer.addView(createButton(image, identifier));
    }

    public void setLogoEnabled(boolean enabled) {
        logo.setEnabled(enabled);
    }

    /**
     * Setting a label hides the logo, and only setSearch with an empty string shows it again.
     */
    public void setLabel(int id) {
        logo.setVisibility(View.GONE);
        label.setText(id);
    }

    public void setLabel(String text) {
        logo.setVisibility(View.GONE);
        label.setText(text);
    }

    /**
     * A null or empty string leaves search mode: the logo and left buttons come back and the
     * search box is hidden. Any other text hides them and shows the text in the search box. The
     * right container is never touched.
     */
    public void setSearch(String str) {
        if (TextUtils.isEmpty(str)) {
            logo.setVisibility(View.VISIBLE);
            leftContainer.setVisibility(View.VISIBLE);

            searchBox.setVisibility(View.GONE);
        } else {
            leftContainer.setVisibility(View.GONE);
            logo.setVisibility(View.GONE);

            searchBox.setVisibility(View.VISIBLE);
            searchLabel.setText(str);
        }
    }

    /**
     * Returns the text last shown in the search box, even after setSearch("") hid it, because
     * hiding does not clear the text.
     */
    public String getSearch() {
        return searchLabel.getText().toString();
    }

    public void setCustomBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void setCustomLabelColor(int color) {
        label.setTextColor(color);
    }

    /**
     * Each button is sized from the menu_button dimensions and reports its own identifier, e.g.
     * one made with 3 calls onButtonClick(3). The view is returned unattached; addLeftButton and
     * addRightButton place it.
     */
    public View createButton(int image, final int identifier) {
        int width = getResources().getDimensionPixelSize(R.dimen.menu_button_width);
        int height = getResources().getDimensionPixelSize(R.dimen.menu_button_height);

        ImageButton button = new ImageButton(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        button.setLayoutParams(lp);
        button.setImageResource(image);
        button.setBackgroundResource(R.drawable.menu_icon_bg);

        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClick(identifier);
                }
            }
        });

        return button;
    }

    public static interface OnTopBarClickListener {
        public void onButtonClick(int identifier);

        public void onSearchClick();

        public void onCancelSearchClick();

        public void onLogoClick();
    }
}
