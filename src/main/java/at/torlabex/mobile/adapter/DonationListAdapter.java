/*
 * Lists the donation options held by the App instance. Each row shows the option's value1 as its
 * title and loads the image at its value5 URL, with a progress indicator. The adapter keeps no
 * copy of the options, so every call reads the current list from App.
 */
package at.torlabex.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.torlabex.android.view.ProgressLoadingListener;
import at.torlabex.mobile.R;
import at.torlabex.mobile.model.volley.ConfigResponse;
import at.torlabex.mobile.util.App;

import com.nostra13.universalimageloader.core.ImageLoader;

public class DonationListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public DonationListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null options list gives zero rows.
        return App.getInstance().getDonateOptions() == null ? 0 : App.getInstance().getDonateOptions().size();
    }

    @Override
    public Object getItem(int position) {
        return App.getInstance().getDonateOptions().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position serves as the item ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Rows are inflated once and then recycled, and the holder saves repeated view lookups on
        // each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_donation, parent, false);
            vh = new ViewHolder();
            vh.title = (TextView) convertView.findViewById(R.id.tvItemTitle);
            vh.nivIcon = (ImageView) convertView.findViewById(R.id.nivItemIcon);
            vh.progress = (ProgressBar) convertView.findViewById(R.id.progress);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Options are read from App as ConfigResponse.Config entries.
        ConfigResponse.Config item = (ConfigResponse.Config) getItem(position);
        vh.title.setText(item.value1);
        ImageLoader.getInstance().displayImage(item.value5, vh.nivIcon, new ProgressLoadingListener(vh.progress));
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        ImageView nivIcon;
        ProgressBar progress;
    }

}
