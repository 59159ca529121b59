package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory.Adapter_;
import com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory.Item;

import org.androidannotations.api.builder.FragmentBuilder;

public final class EditCategoryFragment_
    extends EditCategoryFragment
{

    private View contentView_;

    /**
     * Public and without arguments, so the fragment manager can recreate it.
     */
    public EditCategoryFragment_() {
    }

    public static EditCategoryFragment_.FragmentBuilder_ builder() {
        return new EditCategoryFragment_.FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter exists before super.onCreate sends the request whose replies fill it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        adapter = Adapter_.getInstance_(getActivity());
    }

    /**
     * EditCategoryFragment.onCreateView returns null, so the layout is inflated here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_edit_category, container, false);
        }
        return contentView_;
    }

    /**
     * Views are bound and the item click listener set first; then initViews and bindAdapter run,
     * in that order.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editTextNameCategory = (EditText) view.findViewById(R.id.editTextNameCategory);
        gridViewIconCategory = (GridView) view.findViewById(R.id.gridViewIconCategory);
        // Looked up by the id the @ItemClick names (the icon grid).
        AdapterView<?> itemIcon = (AdapterView<?>) view.findViewById(R.id.gridViewIconCategory);
        if (itemIcon != null) {
            itemIcon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    itemListItemClicked((Item) parent.getAdapter().getItem(position));
                }

            });
        }
        initViews();
        bindAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        editTextNameCategory = null;
        gridViewIconCategory = null;
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EditCategoryFragment_.FragmentBuilder_, EditCategoryFragment>
    {

        @Override
        public EditCategoryFragment build() {
            EditCategoryFragment_ fragment_ = new EditCategoryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
