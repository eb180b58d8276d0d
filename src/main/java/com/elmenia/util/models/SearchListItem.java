/*
 * Holds what one row of a search list shows and does. It stores the row's text, an int image
 * value, bold and red styling flags, a bottom-divider flag, a subtitle string, a
 * missing-permission flag, and the View.OnClickListener to run for the row. The constructor sets
 * all of these; setters exist for everything except displayBottomDivider.
 */
package com.elmenia.util.models;

import android.view.View;

public class SearchListItem {
    private String text;
    private int image;
    private String isShowSubTitle;
    private boolean isHavePermissionMissing;
    private View.OnClickListener onClickListener;
    private boolean isBold;
    private boolean isRed;
    private boolean displayBottomDivider;

    /**
     * Parameters run text, image, isBold, isRed, isShowSubTitle, isHavePermissionMissing,
     * displayBottomDivider, onClickListener. Positional calls must follow this order rather than
     * the field order, and nothing is validated or copied.
     */
    public SearchListItem(String text, int image, boolean isBold, boolean isRed,
                          String isShowSubTitle, boolean isHavePermissionMissing,
                          boolean displayBottomDivider,
                          View.OnClickListener onClickListener) {
        this.text = text;
        this.image = image;
        this.isShowSubTitle = isShowSubTitle;
        this.isHavePermissionMissing = isHavePermissionMissing;
        this.onClickListener = onClickListener;
        this.isBold = isBold;
        this.isRed = isRed;
        this.displayBottomDivider = displayBottomDivider;
    }

    /**
     * displayBottomDivider has no setter, so it keeps the constructor's value for the life of the
     * item.
     */
    public boolean isDisplayBottomDivider() {
        return displayBottomDivider;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    /**
     * Returns whatever listener was stored, including null if null was passed. Code attaching it
     * to a view receives exactly that value.
     */
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    public boolean isRed() {
        return isRed;
    }

    public void setRed(boolean red) {
        isRed = red;
    }

    /**
     * Returns the subtitle String itself, which may be null, even though the method name reads
     * like a boolean test.
     */
    public String isShowSubTitle() {
        return isShowSubTitle;
    }

    public void setShowSubTitle(String showSubTitle) {
        isShowSubTitle = showSubTitle;
    }

    public boolean isHavePermissionMissing() {
        return isHavePermissionMissing;
    }

    public void setHavePermissionMissing(boolean havePermissionMissing) {
        isHavePermissionMissing = havePermissionMissing;
    }
}
