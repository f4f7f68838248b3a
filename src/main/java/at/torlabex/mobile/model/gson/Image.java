/*
 * Gson model of a coupon image whose path holds a {SIZE} placeholder. getCharForWidth picks the
 * scale letter that Coupon.getImageUrl puts in that placeholder.
 */
package at.torlabex.mobile.model.gson;

public class Image {

	private String type;
	private String path;
	private String variant;
	private int version;
	private String url;
	private boolean activationRequired;

	// size used if no supported scale is wide enough
	private static final String FALLBACK_SIZE = "C";
	
	// supported scales with their width, height and size id
	private enum ImageScale {
		
		/**
		 * Constants are listed by rising width, and getCharForWidth relies on that order, so a new
		 * scale must be placed by its width.
		 */
		I(240, 240*9/16, "I"),
        H(432, 432*9/16, "H"),
        G(640, 640*9/16, "G"),
        F(960, 960*9/16, "F"),
        E(1024, 1024*9/16, "E"),
        D(1136, 1136*9/16, "D"),
        C(1280, 1280*9/16, "C"),
        B(1440, 1440*9/16, "B"),
        A(1600, 1600*9/16, "A");

    	private int width;
    	private String name;

        ImageScale(int width, int height, String name) {
            this.width = width;
        	this.name = name;
        }
        
    }

	public enum ImageVariant {
		SMARTPHONE, TABLET
	};

	public enum ImageType {
		ACTIVATION_BACKGROUND, ACTIVATION_OVERLAY, BRAND, TEASER, PRODUCT, PRODUCT_BACKGROUND
	};

	/**
	 * Returns the letter of the narrowest scale at least as wide as requested. Example: 700 passes
	 * I, H and G (640) and stops at F (960); 240 or less gives I; more than 1600 gives the
	 * fallback letter.
	 */
	public String getCharForWidth(int width) {
		for (ImageScale s : ImageScale.values()) {
			if (s.width >= width) {
				return s.name;
			}
		}
		// if width is greater than the biggest size we use the fallback size
		return FALLBACK_SIZE;
	}

	public boolean isActivationRequired() {
		return activationRequired;
	}

	public void setActivationRequired(boolean activationRequired) {
		this.activationRequired = activationRequired;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVariant() {
		return variant;
	}

	public void setVariant(String variant) {
		this.variant = variant;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
