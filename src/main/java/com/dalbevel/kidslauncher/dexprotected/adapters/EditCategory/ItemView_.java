package com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory;

import android.content.Context;
import android.widget.ImageView;

import com.dalbevel.kidslauncher.R;

public final class ItemView_
    extends ItemView
{

    private boolean alreadyInflated_ = false;

    public ItemView_(Context context) {
        super(context);
    }

    /**
     * A view made in code gets no onFinishInflate from an inflater, so it is called here.
     */
    public static ItemView build(Context context) {
        ItemView_ instance = new ItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Inflates item_edit_category into this view once and binds image; later calls only pass
     * through.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_edit_category, this);
            image = (ImageView) findViewById(R.id.image);
        }
        super.onFinishInflate();
    }

}
