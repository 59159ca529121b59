/*
 * Lets the user rename a launcher category and pick its icon from icons supplied by add-ons. On
 * creation it resolves the category key, reads its current title, registers itself as the listener
 * of AddonsAnswerReceiver and broadcasts a data request to add-ons. Each answer comes back through
 * onReceive and adds icons to the grid adapter. The typed title is written back in onPause, and
 * tapping an icon stores it at once.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.addons.utils.AddonsData;
import com.dalbevel.kidslauncher.addons.utils.Constants;
import com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory.Adapter;
import com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory.Item;
import com.dalbevel.kidslauncher.dexprotected.receiver.AddonsAnswerReceiver;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_edit_category)
public class EditCategoryFragment extends SettingsFragment implements AddonsAnswerReceiver.AnswerReceiverListener {

    public static final String TAG = EditCategoryFragment.class.getSimpleName();

    @Bean
    protected Adapter adapter;

    @ViewById
    protected EditText editTextNameCategory;

    @ViewById
    protected GridView gridViewIconCategory;

    /**
     * Creates the fragment through the generated builder, then sets the category key. The key is
     * not put into the fragment arguments, so after recreation it can only come from the bundle
     * written in onSaveInstanceState.
     */
    public static EditCategoryFragment build(String category) {
        EditCategoryFragment fragment = EditCategoryFragment_.builder().build();
        fragment.setCategory(category);
        return fragment;
    }

    private String mCategory;
    private String mCategoryTitle;

    public void setCategory(String category) {
        mCategory = category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is null only when the system recreates the fragment, and then it is read back
        // from the "category" entry saved in onSaveInstanceState.
        if (mCategory == null) {
            mCategory = savedInstanceState.getString("category");
        }
        mCategoryTitle = Utils.getCategoryTitle(getActivity(), mCategory);
        // The listener is registered before the broadcast goes out, so add-ons that answer quickly
        // still reach onReceive.
        AddonsAnswerReceiver.setAnswerReceiverListener(this);
        Intent intent = new Intent();
        intent.setAction(Constants.receive_data);
        intent.putExtra(Constants.params_command, Constants.command_get_data);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the request reach add-on packages that have never
        // been started or were force-stopped.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Clears the static listener so that late add-on answers no longer call back into a
        // destroyed fragment.
        AddonsAnswerReceiver.setAnswerReceiverListener(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCategoryTitle);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.edit));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("category", mCategory);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @AfterViews
    protected void initViews() {
        editTextNameCategory.setText(mCategoryTitle);
    }

    @AfterViews
    void bindAdapter() {
        gridViewIconCategory.setAdapter(adapter);
        // Looks up the item for the category's current icon and selects that item in the grid.
        // Icons that arrive later through onReceive are not found at this point.
        Item item = Utils.getCategoryItem(getActivity(), mCategory);
        int position = adapter.getPosition(item);
        gridViewIconCategory.smoothScrollToPosition(position);
        gridViewIconCategory.requestFocus();
        gridViewIconCategory.requestFocusFromTouch();
        gridViewIconCategory.setSelection(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Whatever is in the text box when the fragment pauses becomes the category title, and
        // this runs on every pause.
        Utils.setCategoryTitle(getActivity(), mCategory, editTextNameCategory.getText().toString());
        Utils.hideKeyboard(getActivity(), editTextNameCategory);
    }

    @ItemClick(R.id.gridViewIconCategory)
    public void itemListItemClicked(Item item) {
        // Saves the icon as soon as it is tapped, by name and by the package that supplies it.
        Utils.setCategoryIcon(getActivity(), mCategory, item.categoryIconName, item.categoryIconPackage);
    }

    @Override
    public void onReceive(AddonsData addonsData) {
        ArrayList<Item> items = new ArrayList<Item>();
        // Every icon name from one add-on answer is paired with that add-on's package. Each
        // answering add-on appends its own batch to the adapter.
        for (String icon:addonsData.icons) {
            items.add(new Item(icon, addonsData.pack));
        }
        adapter.addData(items);
    }
}
