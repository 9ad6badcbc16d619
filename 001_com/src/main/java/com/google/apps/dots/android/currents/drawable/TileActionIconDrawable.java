package com.google.apps.dots.android.currents.drawable;

import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.apps.currentsdev.R;

/**
 * Icon for the action button of a card. The bitmap is tinted with a "normal"
 * filter by default and drawn untinted while pressed or focused.
 */
public class TileActionIconDrawable extends BitmapDrawable {

    // A MULTIPLY filter tints the icon with the tile action text color.
    private static ColorFilter normalFilter;

    /**
     * Only ever normalFilter or null. It starts null, so no tint is applied until the first state
     * change.
     */
    private ColorFilter currentFilter;


    /**
     * normalFilter is shared by all instances and built once from the first Resources passed in.
     */
    private static void setupIfNeeded(Resources res) {
        if (normalFilter == null) {
            normalFilter = new PorterDuffColorFilter(res.getColor(R.color.tile_action_text_color),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    public TileActionIconDrawable(Resources res, Drawable source) {
        // source must be a BitmapDrawable; any other Drawable throws ClassCastException.
        super(res, ((BitmapDrawable) source).getBitmap());
        setupIfNeeded(res);
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so state changes reach onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        ColorFilter newFilter = normalFilter;
        for (int state : states) {
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
                newFilter = null;
            }
        }
        // Comparing references is enough because only normalFilter or null is assigned. Returning
        // true asks for a redraw.
        if (newFilter != currentFilter) {
            currentFilter = newFilter;
            setColorFilter(currentFilter);
            return true;
        }
        return false;
    }

    public static ColorFilter getNormalFilter(Resources res) {
        setupIfNeeded(res);
        return normalFilter;
    }
}
