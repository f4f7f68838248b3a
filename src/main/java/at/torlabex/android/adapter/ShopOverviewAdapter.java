/*
 * Shows shops as tiles with a logo drawn with rounded corners and a badge shown only for shops
 * that have brochures. The image options are built once from a dimension resource and reused for
 * each row. The holder keeps the logo and badge views, so binding only sets them.
 */
package at.torlabex.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import at.torlabex.android.R;
import at.torlabex.android.model.Shop;
import at.torlabex.android.tool.Utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvavo.common.adapter.AbstractViewHolderAdapter;

public class ShopOverviewAdapter extends AbstractViewHolderAdapter<Shop, ShopOverviewAdapter.ViewHolder> {

    private DisplayImageOptions imageOptions;

    public ShopOverviewAdapter(final Context context) {
        super(context, R.layout.item_overview);
        Resources resources = context.getResources();
        this.imageOptions = Utils.getRoundedCornersImageOptions(resources.getDimensionPixelSize(R.dimen.overviewItemRoundedCornerDimen));
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.item_overview_icon);
        holder.badge = (ImageView) view.findViewById(R.id.item_overview_badge);
        return holder;
    }

    @Override
    public void setItemData(final ViewHolder holder, final Shop item, final int position) {
        ImageLoader.getInstance().displayImage(item.getLogoUrl(), holder.icon, imageOptions);
        // Set both ways on every bind, because a recycled tile may still carry the previous shop's
        // badge state.
        holder.badge.setVisibility(item.hasBrochures() ? View.VISIBLE : View.GONE);
    }

    class ViewHolder {
        private ImageView icon;
        private ImageView badge;
    }
}
