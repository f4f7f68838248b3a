/*
 * Groups shelf items under a title, taken either directly or from a sector's name.
 */
package at.torlabex.android.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ShelfRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;

	private List<ShelfItem> items;

	public ShelfRow(String title, List<ShelfItem> items) {
		this.title = title;
		// A null list becomes an empty one; a non-null list is stored as given and shared with the
		// caller.
		this.items = (items == null ? new LinkedList<ShelfItem>() : items);
	}

	public ShelfRow(Sector sector, List<ShelfItem> items) {
		// The sector must not be null, since its name is read at once.
		this.title = sector.getName();
		this.items = (items == null ? new LinkedList<ShelfItem>() : items);
	}

	public String getSectorName() {
		return title;
	}

	public List<ShelfItem> getItems() {
		return items;
	}
}
