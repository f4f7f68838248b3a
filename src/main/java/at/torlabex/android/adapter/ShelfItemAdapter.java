/*
 * Binds shelf items into cards that show a logo with rounded corners, the shelf item and up to
 * three product views. Whether products appear is fixed per adapter by the flag given at
 * construction. Each clickable view gets its own listener in createViewHolder, and at click time
 * the listener reads the item or product back from the clicked view and passes it to the
 * OnShelfItemClickListener, so no position bookkeeping is needed.
 */
package at.torlabex.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import at.torlabex.android.R;
import at.torlabex.android.model.Product;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.tool.Utils;
import at.torlabex.android.view.ProductView;
import at.torlabex.android.view.ShelfItemView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvavo.common.adapter.AbstractViewHolderAdapter;

import java.util.List;

public class ShelfItemAdapter extends AbstractViewHolderAdapter<ShelfItem, ShelfItemAdapter.ViewHolder> {

    private DisplayImageOptions imageOptions;

    private boolean showProducts;

    private OnShelfItemClickListener listener;

    public ShelfItemAdapter(final Context context, final boolean showProducts, final OnShelfItemClickListener listener) {
        super(context, R.layout.item_shelf_item);
        Resources resources = context.getResources();
        this.showProducts = showProducts;
        this.listener = listener;
        // The corner radius is a dimension resource in pixels; the options are built once and used
        // for every row's image.
        this.imageOptions = Utils.getRoundedCornersImageOptions(resources.getDimensionPixelSize(R.dimen.shelfItemRoundedCornerDimen));
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.item_shelf_item_icon);
        holder.shelfView = (ShelfItemView) view.findViewById(R.id.item_shelf_item_shelf);
        holder.shelfView.setOnClickListener(new OnShelfItemViewClickListener());
        holder.product1 = (ProductView) view.findViewById(R.id.item_shelf_item_product_1);
        holder.product1.setOnClickListener(new OnProductViewClickListener());
        holder.product2 = (ProductView) view.findViewById(R.id.item_shelf_item_product_2);
        holder.product2.setOnClickListener(new OnProductViewClickListener());
        holder.product3 = (ProductView) view.findViewById(R.id.item_shelf_item_product_3);
        holder.product3.setOnClickListener(new OnProductViewClickListener());
        return holder;
    }

    @Override
    public void setItemData(final ViewHolder holder, final ShelfItem item, final int position) {
        holder.shelfView.setShelfItem(item);
        ImageLoader.getInstance().displayImage(item.getLogoUrl(), holder.icon, imageOptions);

        List<Product> products = item.getProducts();
        // If the flag is off or the product list is null, all three slots are hidden.
        if (showProducts && products != null) {
            ProductView[] productViews = new ProductView[]{holder.product1, holder.product2, holder.product3};
            // Fills at most three slots and no more than there are products; e.g. two products
            // fill product1 and product2, and product3 keeps old content that the visibility step
            // below hides.
            for (int i = 0; i < productViews.length && i < products.size(); i++) {
                productViews[i].setProduct(item, products.get(i));
            }
            // Visibility follows the product count, e.g. with 2 products only product3 is gone; it
            // is set on every bind because the views are recycled.
            holder.product3.setVisibility(products.size() < 3 ? View.GONE : View.VISIBLE);
            holder.product2.setVisibility(products.size() < 2 ? View.GONE : View.VISIBLE);
            holder.product1.setVisibility(products.size() < 1 ? View.GONE : View.VISIBLE);
        } else {
            holder.product3.setVisibility(View.GONE);
            holder.product2.setVisibility(View.GONE);
            holder.product1.setVisibility(View.GONE);
        }
    }

    class ViewHolder {
        private ImageView icon;
        private ShelfItemView shelfView;
        private ProductView product1;
        private ProductView product2;
        private ProductView product3;
    }

    /**
     * Reads the item and product that setProduct stored in the ProductView during binding.
     */
    class OnProductViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (listener != null) {
                ProductView productView = (ProductView) v;
                listener.onProductClicked(productView.getItem(), productView.getProduct());
            }
        }
    }

    class OnShelfItemViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Without a listener the click is ignored.
            if (listener != null) {
                listener.onShelfItemClicked(((ShelfItemView) v).getShelfItem());
            }
        }
    }
}
