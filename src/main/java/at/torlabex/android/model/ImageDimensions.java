/*
 * Pairs the width and height size tables parsed from JSON; Brochure uses only the width table to
 * pick an image rendition for a requested pixel width.
 */
package at.torlabex.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ImageDimensions implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both fields stay null when the JSON omits them.
	 */
	private ImageSize width;
	private ImageSize height;
	
	public ImageDimensions() {
	}

	@JsonProperty("width")
	public ImageSize getWidth() {
		return width;
	}
	
	@JsonProperty("width")
	public void setWidth(ImageSize width) {
		this.width = width;
	}

	@JsonProperty("height")
	public ImageSize getHeight() {
		return height;
	}
	
	@JsonProperty("height")
	public void setHeight(ImageSize height) {
		this.height = height;
	}
}
