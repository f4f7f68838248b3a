package at.torlabex.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Built from JSON or rebuilt from a database row. Two sectors with the same id are equal, so a
 * sector from a newer list finds the rows keyed by an older one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sector implements Serializable {

	private static final long serialVersionUID = 1L;

	protected long id;
	protected String name;
	protected String slug;

	public Sector() {
	}

	public Sector(long id, String name, String slug) {
		this.id = id;
		this.name = name;
		this.slug = slug;
	}

	@JsonProperty("id")
	public long getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(long id) {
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

	@Override
	public boolean equals(Object o) {
		return o instanceof Sector && ((Sector) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
