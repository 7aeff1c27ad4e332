package br.gov.tordetra.govi.ui.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public abstract class DrawableHelper {

    /**
     * Loads a drawable resource on every API level. The application context works too, since no
     * activity theme is needed.
     */
    public static Drawable getDrawableGovi(Context context, int drawableResId) {
        return ContextCompat.getDrawable(context, drawableResId);
    }

}
