// Stand-in for the link_builder library's LinkBuilder: turns each match of a Link into a clickable span.
package com.klinker.android.link_builder;

import android.graphics.Typeface;
import android.support.v4.graphics.ColorUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LinkBuilder {

    private final TextView textView;
    private final List<Link> links = new ArrayList<>();

    private LinkBuilder(TextView textView) {
        this.textView = textView;
    }

    public static LinkBuilder on(TextView textView) {
        return new LinkBuilder(textView);
    }

    public LinkBuilder addLink(Link link) {
        links.add(link);
        return this;
    }

    /**
     * Styles every occurrence of each link's text in the TextView's current text. Spans from
     * earlier builds on the same TextView are kept, so callers can build one link at a time.
     */
    public void build() {
        SpannableString text = new SpannableString(textView.getText());
        String plain = text.toString();
        for (final Link link : links) {
            if (link.text == null || link.text.isEmpty()) {
                continue;
            }
            for (int start = plain.indexOf(link.text); start >= 0; start = plain.indexOf(link.text, start + link.text.length())) {
                int end = start + link.text.length();
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (link.clickListener != null) {
                            link.clickListener.onClick(link.text);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        if (link.textColor != 0) {
                            ds.setColor(link.textColor);
                        }
                        ds.setUnderlineText(link.underlined);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (link.bold) {
                    text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The pressed link is shown through the TextView's highlight colour.
            textView.setHighlightColor(ColorUtils.setAlphaComponent(link.textColor, Math.round(link.highlightAlpha * 255)));
        }
        textView.setText(text);
        if (!(textView.getMovementMethod() instanceof TouchableMovementMethod)) {
            textView.setMovementMethod(TouchableMovementMethod.getInstance());
        }
    }
}
