package at.torlabex.android;

import android.app.Application;

import at.torlabex.android.model.DaoManager;

import com.zenvavo.common.util.ImageLoaderConfig;

/**
 * The application as the brochure part sees it. It opens the sector and merchant cache and the
 * image loader, and remembers whether both lists have been loaded in this process.
 */
public class TorlabexApplication extends Application {

	private boolean hasSectors;
	private boolean hasMerchants;

	@Override
	public void onCreate() {
		super.onCreate();

		DaoManager.getInstance(this);
		ImageLoaderConfig.initialize(this);
	}

	public boolean hasSectors() {
		return hasSectors;
	}

	public void setHasSectors(boolean hasSectors) {
		this.hasSectors = hasSectors;
	}

	public boolean hasMerchants() {
		return hasMerchants;
	}

	public void setHasMerchants(boolean hasMerchants) {
		this.hasMerchants = hasMerchants;
	}
}
