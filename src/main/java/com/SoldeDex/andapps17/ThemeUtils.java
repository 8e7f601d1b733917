package com.SoldeDex.andapps17;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the text colour of a style named by a theme attribute: attribute, then style, then colour.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the style the theme attribute names, 0 if the theme does not set it
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed, so resourceId is the final
        // style; false means the theme does not set the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the attributes of the style, to be read with getTextColor
     */
    public static TypedArray getThemeAttributes(Context context, int styleId) {
        return context.obtainStyledAttributes(styleId, new int[] {android.R.attr.textColorPrimary});
    }

    /**
     * Reads the style's android:textColorPrimary and recycles the attributes.
     *
     * @return the colour, or semi-opaque white if the style has none
     */
    public static int getTextColor(TypedArray attributes) {
        // Index 0 is textColorPrimary, the only attribute getThemeAttributes asks for.
        int color = attributes.getColor(0, 0xDFFFFFFF);
        // The array is recycled here, so the caller must not read it afterwards.
        attributes.recycle();
        return color;
    }
}
