package at.torlabex.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A search word from the server. Type 2 is a product, 3 a producer and 4 a merchant, whose slug
 * is a Merchant slug. Bound by Jackson; passed between activities as the extra "word".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Word implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String slug;
	private int type;

	public Word() {
	}

	@JsonProperty("id")
	public Long getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(Long id) {
		this.id = id;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("slug")
	public String getSlug() {
		return slug;
	}

	@JsonProperty("slug")
	public void setSlug(String slug) {
		this.slug = slug;
	}

	@JsonProperty("type")
	public int getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(int type) {
		this.type = type;
	}
}
