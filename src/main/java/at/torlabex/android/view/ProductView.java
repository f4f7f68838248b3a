package at.torlabex.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.model.Product;
import at.torlabex.android.model.ShelfItem;

/**
 * Clickable row showing one product's name and readable price; setProduct keeps the product and
 * its shelf item so click handlers can read them back through the getters.
 */
public class ProductView extends LinearLayout {

	private ShelfItem item;
	private Product product;

	private TextView productTitle;
	private TextView productPrice;

	@SuppressLint("NewApi")
	public ProductView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public ProductView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public ProductView(Context context) {
		super(context);

		init();
	}

	/**
	 * All three constructors end here; the product layout is inflated into this view, so its title
	 * and price views are found below.
	 */
	private void init() {
		setBackgroundResource(R.drawable.btn_click);

		LayoutInflater.from(getContext()).inflate(R.layout.product, this);
		productTitle = (TextView) findViewById(R.id.product_title);
		productPrice = (TextView) findViewById(R.id.product_price);
	}

	/**
	 * Both fields stay null until this is called; product must be non-null.
	 */
	public void setProduct(ShelfItem item, Product product) {
		this.item = item;
		this.product = product;

		productTitle.setText(product.getName());
		productPrice.setText(product.getReadablePrice());
	}

	public ShelfItem getItem() {
		return item;
	}

	public Product getProduct() {
		return product;
	}

}
