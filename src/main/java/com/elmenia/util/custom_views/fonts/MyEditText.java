/*
 * Text input field that, when inflated from XML, reads an index attribute, looks it up in the
 * fonts_types array and applies the font file of that name from assets/fonts. The button and text
 * view use the same lookup.
 */
package com.elmenia.util.custom_views.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.elmenia.R;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        String fontNumber = a.getString(0);
        // With no attribute set, entry 1 of fonts_types is used, so the parse and lookup below
        // always have a value.
        if (fontNumber == null) fontNumber = "1";
        String[] font = getResources().getStringArray(R.array.fonts_types);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font[Integer.parseInt(fontNumber)]);
        setTypeface(myTypeface);
        a.recycle();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, 0, 0);
        // On this path the attribute must be present and numeric, or parseInt throws before any
        // typeface is set.
        String fontNumber = a.getString(0);
        String[] font = getResources().getStringArray(R.array.fonts_types);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font[Integer.parseInt(fontNumber)]);
        setTypeface(myTypeface);
        a.recycle();
    }
}
