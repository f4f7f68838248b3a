/*
 * A tile that shows one ShelfItem. It inflates its layout and caches the child views once at
 * construction, whichever constructor runs. setShelfItem then fills the name, the validity range,
 * the distance to the nearest office, a remote image and an optional badge, and keeps the item for
 * getShelfItem.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.tool.Utils;
import at.torlabex.mobile.util.App;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ShelfItemView extends RelativeLayout {

	private ShelfItem item;

	private TextView title;
	private TextView date;
	private TextView distance;
	private ImageView background;
	private View progress;
	private ImageView badge;

	public ShelfItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ShelfItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShelfItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setBackgroundResource(R.drawable.selectable_greybackground_border);
		// Inflated into this RelativeLayout itself, so the findViewById calls below rely on these
		// ids being in shelf_item_view.
		LayoutInflater.from(getContext()).inflate(R.layout.shelf_item_view, this);
		background = (ImageView) findViewById(R.id.Image);
		title = (TextView) findViewById(R.id.Title);
		date = (TextView) findViewById(R.id.Date);
		distance = (TextView)findViewById(R.id.Distance);
		progress = findViewById(R.id.ProgressBar);
		badge = (ImageView) findViewById(R.id.ImageIcon);
	}

	public void setShelfItem(ShelfItem item) {
		this.item = item;
		title.setText(item.getName());
		date.setText(getResources().getString(R.string.date, App.dateShort.format(item.getValidFrom()),
 App.dateShort.format(item.getValidUntil())));
		distance.setText(Utils.getReadableDistance(getContext(), item.getNearestOffice()));
		// The image URL is requested for the small image width in pixels, so the fetched size fits
		// the tile.
		int width = getResources().getDimensionPixelSize(R.dimen.smallImageWidth);
		// The progress view is handed to the loading listener for the duration of the load.
		ImageLoader.getInstance().displayImage(item.getImageUrl(width), background, new ProgressLoadingListener(progress));
		int iconRes = item.getBadge();
		// A badge value of 0 means no badge, and clearing the bitmap removes any icon left from an
		// earlier setShelfItem call.
		if(iconRes == 0){
			badge.setImageBitmap(null);
		}else{
			badge.setImageResource(iconRes);
		}

	}

	public ShelfItem getShelfItem(){
		return item;
	}
}
