/*
 * Shows search result words grouped into three sections by word type, each header showing its
 * group's count. setWords buckets the words by type in a multimap. updateWordsByFilter then copies
 * the chosen types into wordItems in a fixed order (type 2, then 4, then 3), so each section's
 * rows are contiguous. The bidirectional mapping links section indexes to word types, which lets
 * SectionAdapter move between rows and sections. Changing the filter rebuilds the rows from the
 * buckets without needing the words again.
 */
package at.torlabex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.model.Word;

import com.google.common.base.Predicate;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class SearchAdapter extends SectionAdapter {

    private String[] sections;

    private Context context;

    private List<Word> wordItems;

    /**
     * Words keyed by type in insertion order; an equal word added twice under the same type is
     * kept once, because the values of each key form a set.
     */
    private LinkedHashMultimap<Integer, Word> original;

    // section index -> word type
    private HashBiMap<Integer, Integer> mapping;

    // word type to show, 0 shows all types
    private int filter;

    public SearchAdapter(final Context context) {
        this.context = context;
        this.sections = new String[3];
        // Section 0 holds type 2, section 1 type 4 and section 2 type 3, which matches the order
        // in which updateWordsByFilter appends the groups.
        this.mapping = HashBiMap.create(3);
        this.mapping.put(1, 4);
        this.mapping.put(2, 3);
        this.mapping.put(0, 2);
        this.filter = 0;
        this.wordItems = Lists.newArrayList();
        this.original = LinkedHashMultimap.create();
    }


    public void clear() {
        wordItems.clear();
        original.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces all words and rebuilds the rows with the current filter, so a filter set earlier
     * stays in effect.
     */
    public void setWords(final List<Word> words) {
        original.clear();
        for (Word word : words) {
            original.put(word.getType(), word);
        }
        updateWordsByFilter();
    }

    public void setFilter(final int filter) {
        this.filter = filter;
        updateWordsByFilter();
    }

    private void updateWordsByFilter() {
        wordItems.clear();
        // Groups are appended in section order, and a header text is only written for a group that
        // is included. With filter 0 and 3 products, 2 merchants and 1 producer, wordItems becomes
        // [p,p,p,m,m,r] and section 1 starts at row 3.
        if (filter == 2 || filter == 0) {
            Set<Word> productItems = original.get(2);
            wordItems.addAll(productItems);
            sections[0] = context.getString(R.string.search_product_title, productItems.size());
        }
        if (filter == 4 || filter == 0) {
            Set<Word> merchantItems = original.get(4);
            wordItems.addAll(merchantItems);
            sections[1] = context.getString(R.string.search_merchant_title, merchantItems.size());
        }
        if (filter == 3 || filter == 0) {
            Set<Word> producerItems = original.get(3);
            wordItems.addAll(producerItems);
            sections[2] = context.getString(R.string.search_producer_title, producerItems.size());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(final int section) {
        // Finds the first row whose type belongs to the section. A section past the last one gives
        // the last row index, and a section with no words gives -1. For [p,p,p,m,m,r], section 1
        // gives 3 and section 3 gives 5.
        return section >= sections.length
                ? wordItems.size() - 1
                : Iterables.indexOf(wordItems, new Predicate<Word>() {
            @Override
            public boolean apply(Word input) {
                return input.getType() == mapping.get(section).intValue();
            }
        });
    }

    @Override
    public int getSectionForPosition(int position) {
        // The inverse mapping turns the word's type back into its section; e.g. a type-4 word
        // gives section 1.
        Word word = wordItems.get(position);
        return mapping.inverse().get(word.getType());
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getCount() {
        return wordItems.size();
    }

    @Override
    public Object getItem(int position) {
        return wordItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void configureSectionHeader(View v, int position, boolean displaySectionHeader) {
        // The header text comes from sections, indexed by the section of this row.
        ViewHolder holder = (ViewHolder) v.getTag();
        if (displaySectionHeader) {
            holder.section.setText(sections[getSectionForPosition(position)]);
            holder.section.setVisibility(View.VISIBLE);
        } else {
            holder.section.setVisibility(View.GONE);
        }
    }

    @Override
    public void configurePinnedHeaderView(View v, int position, int alpha) {
        ((TextView) v).setText(sections[getSectionForPosition(position)]);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The holder is kept as the view's tag so that configureSectionHeader can reach the
            // section view.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search, null);
            ViewHolder holder = new ViewHolder();
            holder.section = (TextView) convertView.findViewById(R.id.item_search_section);
            holder.title = (TextView) convertView.findViewById(R.id.item_search_title);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Only the title is set here; SectionAdapter.getView handles the header afterwards.
        holder.title.setText(wordItems.get(position).getName());
        return convertView;
    }

    private class ViewHolder {
        private TextView section;
        private TextView title;
    }
}
