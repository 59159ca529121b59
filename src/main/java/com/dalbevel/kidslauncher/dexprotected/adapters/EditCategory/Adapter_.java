/*
 * Subclass of Adapter that is created only through getInstance_. It copies the given Context into
 * the inherited context field and then calls initAdapter; rebind repeats both steps with a new
 * Context.
 */
package com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory;

import android.content.Context;

public final class Adapter_
    extends com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory.Adapter
{

    private Context context_;

    private Adapter_(Context context) {
        context_ = context;
        init_();
    }

    public static Adapter_ getInstance_(Context context) {
        return new Adapter_(context);
    }

    private void init_() {
        context = context_;
        initAdapter();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
