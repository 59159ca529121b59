package com.dalbevel.kidslauncher.dexprotected.settings;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;

public final class StatisticItem_
    extends StatisticItem
{

    private boolean alreadyInflated_ = false;

    public StatisticItem_(Context context) {
        super(context);
    }

    /**
     * A view made in code gets no onFinishInflate from an inflater, so it is called here.
     */
    public static StatisticItem build(Context context) {
        StatisticItem_ instance = new StatisticItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Inflates statistic_item into this view once and binds the views; later calls only pass
     * through.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.statistic_item, this);
            appStatName = (TextView) findViewById(R.id.appStatName);
            appStatTime = (TextView) findViewById(R.id.appStatTime);
            appStatIcon = (ImageView) findViewById(R.id.appStatIcon);
        }
        super.onFinishInflate();
    }

}
