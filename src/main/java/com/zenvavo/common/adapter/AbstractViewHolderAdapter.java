/*
 * Base list adapter that inflates one layout per row and keeps a view holder in the row view's
 * tag. When no recycled view is given, getView inflates layoutRes and stores the result of
 * createViewHolder as the tag. It then passes the holder, the item and the position to
 * setItemData. Subclasses supply only those two methods, because getView is final.
 */
package com.zenvavo.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractViewHolderAdapter<T, V> extends FilterableArrayAdapter<T> {

    private LayoutInflater inflater;
    private int layoutRes;

    public AbstractViewHolderAdapter(Context context, int layoutRes,
            List<T> list) {
        // The resource id passed up is 0 because the final getView below inflates layoutRes
        // itself.
        super(context, 0, list);
        this.layoutRes = layoutRes;
        inflater = LayoutInflater.from(context);
    }

    public AbstractViewHolderAdapter(Context context, int layoutRes) {
        this(context, layoutRes, new ArrayList<T>());
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // For a position at or beyond getCount() nothing is inflated and null is returned.
        if (position < getCount()) {
            if (convertView == null) {
                view = inflater.inflate(layoutRes, parent, false);
                view.setTag(createViewHolder(view));
            } else {
                view = convertView;
            }

            // Unchecked cast: any convertView must have come from this adapter, so its tag is a
            // holder built by createViewHolder.
            V viewHolder = (V) view.getTag();
            T value = getItem(position);
            setItemData(viewHolder, value, position);
        }

        return view;
    }

    private DateFormat outputDateFormat = DateFormat
            .getDateInstance(DateFormat.MEDIUM);
    private DateFormat inputDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public abstract V createViewHolder(View view);

    public abstract void setItemData(V viewHolder, T dataItem, int position);
}
