/*
 * Spinner adapter that starts with the defaultText list as its contents. The first time the
 * dropdown opens, or displayItems is called, it swaps in the full array of choices; isFirstTime
 * makes that swap happen at most once.
 */
package at.torlabex.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class GenderAdapter extends ArrayAdapter<CharSequence> {

    boolean isFirstTime = true;
    final CharSequence[] objects;

    public GenderAdapter(Context context, int textViewResourceId, CharSequence[] objects, List<CharSequence> defaultText) {
        super(context, textViewResourceId, defaultText);
        this.objects = objects;
    }

    public static ArrayAdapter createFromResource(Context context, int textArrayResId, int textViewResId, List<CharSequence> defaultText) {
        // Loads the choices from a text array resource; the defaultText list stays the visible
        // contents until the swap.
        CharSequence[] strings = context.getResources().getTextArray(textArrayResId);

        return new GenderAdapter(context, textViewResId, strings, defaultText);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The swap happens before the base class builds the dropdown row, so the opened list
        // already shows every choice.
        if (isFirstTime) {
            clear();
            addAll(objects);
            isFirstTime = false;
        }

        return super.getDropDownView(position, convertView, parent);
    }

    public void displayItems() {
        if (isFirstTime) {
            clear();
            addAll(objects);
            isFirstTime = false;
        }
    }

}
