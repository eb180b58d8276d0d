/*
 * Button whose typeface comes from a font file in the app's assets, picked by an XML attribute.
 * The attribute holds an index into the fonts_types string array, and the file named by that entry
 * is loaded from fonts/ and applied. Built from code with only a Context, the button keeps the
 * default typeface.
 */
package com.elmenia.util.custom_views.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.elmenia.R;

public class MyBtn extends AppCompatButton {

    public MyBtn(Context context) {
        super(context);
    }

    public MyBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        // Index 0 is the styleable's first attribute and must be a decimal index: "2" selects
        // font[2], while a missing or non-numeric value makes parseInt throw.
        String fontNumber = a.getString(0);
        String[] font = getResources().getStringArray(R.array.fonts_types);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font[Integer.parseInt(fontNumber)]);
        setTypeface(myTypeface);
        a.recycle();
    }

    public MyBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, 0, 0);
        String fontNumber = a.getString(0);
        String[] font = getResources().getStringArray(R.array.fonts_types);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font[Integer.parseInt(fontNumber)]);
        setTypeface(myTypeface);
        a.recycle();
    }
}
