/*
 * An AppCompat text field with only the two layout-inflation constructors, so it can be declared
 * in XML but not built from a Context alone.
 */
package com.ixvarex.pdfscannerandroid.customizes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditTextFonts extends AppCompatEditText {

    public CustomEditTextFonts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditTextFonts(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
