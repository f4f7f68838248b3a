package com.zenvavo.common.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter whose whole content can be replaced at once with set(List).
 */
public class FilterableArrayAdapter<T> extends ArrayAdapter<T> {

	public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	/**
	 * Replaces all items with those of the collection and notifies the list once.
	 */
	public void set(List<T> collection) {
		setNotifyOnChange(false);
		clear();
		addAll(collection);
		notifyDataSetChanged();
	}
}
