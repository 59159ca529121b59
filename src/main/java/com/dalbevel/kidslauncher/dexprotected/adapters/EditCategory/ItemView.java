/*
 * Square cell that shows one category icon. It is inflated from item_edit_category by the
 * AndroidAnnotations-generated ItemView_, which also fills the image field. Instances come from
 * build, and bind then loads the icon that an Item names.
 */
package com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_edit_category)
public class ItemView extends LinearLayout {

    @ViewById
    protected ImageView image;

    /**
     * Going through the generated subclass is what inflates the layout and injects image; with the
     * plain constructor alone, image stays null.
     */
    public static ItemView build(Context context){
        return ItemView_.build(context);
    }

    public ItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void bind(Item item){
        // Utils.getRes is asked for a resource of type "drawable" by name within the given
        // package, and its result is cast to Drawable.
        Drawable drawable = (Drawable) Utils.getRes(getContext(), item.categoryIconName, item.categoryIconPackage, "drawable");
        image.setImageDrawable(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height as well makes each cell as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
