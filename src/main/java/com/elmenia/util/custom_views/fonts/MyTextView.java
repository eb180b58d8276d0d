/*
 * Text view that sets its typeface from a font file under assets/fonts, chosen by an index
 * attribute into the fonts_types array when inflated from XML. Built from code with only a
 * Context, it keeps the default typeface.
 */
package com.elmenia.util.custom_views.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.elmenia.R;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        // The value must be a decimal string within the array's bounds: "0" picks the first
        // fonts_types entry, and a null or out-of-range value throws before setTypeface runs.
        String fontNumber = a.getString(0);
        String[] font = getResources().getStringArray(R.array.fonts_types);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font[Integer.parseInt(fontNumber)]);
        setTypeface(myTypeface);
        // Recycling returns the TypedArray to a shared pool, so it comes last, after the value has
        // been read.
        a.recycle();
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, 0, 0);
        String fontNumber = a.getString(0);
        String[] font = getResources().getStringArray(R.array.fonts_types);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font[Integer.parseInt(fontNumber)]);
        setTypeface(myTypeface);
        a.recycle();
    }
}
