/*
 * Jackson binds the "page" value into this Serializable holder and ignores every other field of
 * the JSON object. page stays 0 when the JSON has no page.
 */
package at.torlabex.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A brochure page (1-based) on which the searched word appears.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WordsPages implements Serializable {

	private static final long serialVersionUID = 1L;

	private int page;

	public WordsPages() {
	}

	@JsonProperty("page")
	public int getPage() {
		return page;
	}

	@JsonProperty("page")
	public void setPage(int page) {
		this.page = page;
	}
}
