/*
 * Static helper that passes a ViewPager2's styling inputs unchanged to that view's own
 * saveAttributeDataForStyleable.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Forwards to View#saveAttributeDataForStyleable on a ViewPager2.
 */
public final class PagerAttributeDataUtils {
    /**
     * Each argument goes through as is and in the same order, so callers should pass the attrs,
     * attribute set, typed array and default style ids used to style this view.
     */
    public static void saveAttributeData(
            ViewPager2 view, Context context, int[] attrs,
            AttributeSet attributeSet, TypedArray typedArray,
            int defStyleAttr, int defStyleRes
    ) {
        view.saveAttributeDataForStyleable(
            context, attrs, attributeSet, typedArray, defStyleAttr, defStyleRes
        );
    }
}
