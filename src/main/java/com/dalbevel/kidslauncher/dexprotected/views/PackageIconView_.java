package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.widget.ImageView;

import com.dalbevel.kidslauncher.R;

public final class PackageIconView_
    extends PackageIconView
{

    private boolean alreadyInflated_ = false;

    public PackageIconView_(Context context) {
        super(context);
    }

    /**
     * A view made in code gets no onFinishInflate from an inflater, so it is called here.
     */
    public static PackageIconView build(Context context) {
        PackageIconView_ instance = new PackageIconView_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Inflates icon_view into this view once and binds the views; later calls only pass through.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.icon_view, this);
            imageView = (ImageView) findViewById(R.id.imageView);
            textView = (CustomFontTextView) findViewById(R.id.textView);
        }
        super.onFinishInflate();
    }

}
