/*
 * Sizes drawables to match text. One method attaches a drawable to a button, scaled to its text
 * size, at a side given by the IMAGE_* constants. The other resizes an ImageView to a given text
 * height.
 */
package com.alsara.tm.utils;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

public class InterfaceUtils {

    /**
     * These values double as indexes into the four-slot array passed to setCompoundDrawables, so
     * they must stay 0 to 3.
     */
    public static final int IMAGE_LEFT = 0;
    public static final int IMAGE_TOP = 1;
    public static final int IMAGE_RIGHT = 2;
    public static final int IMAGE_BOTTOM = 3;

    // Scale Drawable "img" to match text size in Button "v" and add it to it
    // at position "position" where position 0 is left, 1 is top, 2 is right and 3 is bottom
    public void addImageToButton(final Button v, final Drawable img, final int position) {
        ViewTreeObserver observer = v.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Example: text size 40 and an intrinsic height of 20 give scale 2, so a 30x20
                // image gets bounds of 60x40. At top or bottom the scale doubles to 4.
                float scale = v.getTextSize() / img.getIntrinsicHeight();
                if (position == IMAGE_TOP
                        || position == IMAGE_BOTTOM) {
                    scale = scale * 2;
                }
                img.setBounds(0, 0, (int) (img.getIntrinsicWidth() * scale),
                        (int) (img.getIntrinsicHeight() * scale));
                Drawable[] image = {null, null, null, null};
                // A position outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
                image[position] = img;
                v.setCompoundDrawables(image[0], image[1], image[2], image[3]);
                v.setCompoundDrawablePadding((int) (v.getTextSize() / 2));
                // Removed after the first call, so the image is scaled and set once rather than on
                // every layout pass.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    // Scale an ImageView to fit text size provided
    public void scaleImageToTextHeight(final ImageView iv, final Drawable img, final float textSize) {
        // Height becomes textSize and width keeps the aspect ratio. The view must already have
        // layout params, since they are changed in place.
        float scale = textSize / img.getIntrinsicHeight();
        int width = (int) (img.getIntrinsicWidth() * scale);
        int height = (int) (img.getIntrinsicHeight() * scale);
        iv.getLayoutParams().height = height;
        iv.getLayoutParams().width = width;
        iv.requestLayout();
    }

}
