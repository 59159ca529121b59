/*
 * Supplies the icons shown when a category is edited. initAdapter seeds the list with four
 * built-in drawables named by resource name and owned by this package, addData appends more and
 * refreshes the view, and getView draws each Item in a recycled ItemView.
 */
package com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import java.util.ArrayList;

/**
 * Icons a category can take: the app's own category icons first, then those sent by addons.
 */
@EBean
public class Adapter extends BaseAdapter {

    @RootContext
    protected Context context;

    /**
     * Empty until initAdapter or addData runs, so getCount is 0 before then.
     */
    private ArrayList<Item> items = new ArrayList<Item>();

    /**
     * Starts the list with the built-in category icons of this app.
     */
    protected void initAdapter() {
        // A fresh list, so any icons appended earlier by addData are dropped.
        items = new ArrayList<Item>();
        String packageName = context.getPackageName();
        items.add(new Item(Utils.getResName(context, R.drawable.cat_play), packageName));
        items.add(new Item(Utils.getResName(context, R.drawable.cat_growth), packageName));
        items.add(new Item(Utils.getResName(context, R.drawable.cat_edu), packageName));
        items.add(new Item(Utils.getResName(context, R.drawable.cat_all), packageName));
    }

    public int getPosition(Item item) {
        // Matches through Item.equals and gives -1 when the item is not in the list.
        return items.indexOf(item);
    }

    public void addData(ArrayList<Item> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions as ids; addData only appends, so the ids of earlier items stay the same until
        // initAdapter resets the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView itemView;
        if (convertView == null) {
            itemView = ItemView_.build(context);
        } else {
            // A recycled view from this adapter is always one built by ItemView_.build, so the
            // cast holds.
            itemView = (ItemView) convertView;
        }
        itemView.bind(getItem(position));
        return itemView;
    }
}
