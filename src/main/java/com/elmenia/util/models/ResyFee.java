/*
 * Package-private record of a fee. It holds a cut-off date kept as unparsed text, a flag for
 * whether the fee applies, and an integer amount. All three are set by the constructor and can
 * each be replaced by its setter.
 */
package com.elmenia.util.models;

class ResyFee {
    private String date_cut_off;
    private boolean applies;
    private int amount;

    public ResyFee(String date_cut_off, boolean applies, int amount) {
        this.date_cut_off = date_cut_off;
        this.applies = applies;
        this.amount = amount;
    }

    public String getDate_cut_off() {
        return date_cut_off;
    }

    public void setDate_cut_off(String date_cut_off) {
        this.date_cut_off = date_cut_off;
    }

    public boolean isApplies() {
        return applies;
    }

    public void setApplies(boolean applies) {
        this.applies = applies;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
