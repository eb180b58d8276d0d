// Stand-in for the rilixtech CountryCodePicker: shows the selected country's dialling code and lets the user pick another.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elmenia.R;

import java.util.Locale;

/** Countries come from R.array.DialingCountryCode, one "dialcode,ISO" row each. */
public class CountryCodePicker extends TextView {

    private final String[] rows;
    private String code;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = getResources().getStringArray(R.array.DialingCountryCode);
        select(rows[0]);
        setCountryForNameCode(Locale.getDefault().getCountry());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] names = new String[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    names[i] = rows[i].split(",")[1] + " +" + rows[i].split(",")[0];
                }
                new AlertDialog.Builder(getContext()).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(rows[which]);
                    }
                }).show();
            }
        });
    }

    /** Selects the country with this ISO code; an unknown code keeps the selection. */
    public void setCountryForNameCode(String nameCode) {
        for (String row : rows) {
            if (row.split(",")[1].equalsIgnoreCase(nameCode)) {
                select(row);
                return;
            }
        }
    }

    public int getSelectedCountryCodeAsInt() {
        return Integer.parseInt(code);
    }

    /** No number field is attached to the picker, so the full number is the dialling code alone. */
    public String getFullNumber() {
        return code;
    }

    public void setTypeFace(Typeface typeface) {
        setTypeface(typeface);
    }

    private void select(String row) {
        code = row.split(",")[0];
        setText("+" + code);
    }
}
