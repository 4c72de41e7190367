/*
 * An AppCompat text view with only the two layout-inflation constructors, so it can be declared in
 * XML but not built from a Context alone.
 */
package com.ixvarex.pdfscannerandroid.customizes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextviewFonts extends AppCompatTextView {

    public CustomTextviewFonts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextviewFonts(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
