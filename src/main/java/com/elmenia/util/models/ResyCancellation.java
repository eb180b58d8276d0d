/*
 * Wraps a single ResyFee and is visible only inside this package, where ResyReservationTime holds
 * it as its cancellation field.
 */
package com.elmenia.util.models;

class ResyCancellation {
    private ResyFee fee;

    public ResyCancellation(ResyFee fee) {
        this.fee = fee;
    }

    public ResyFee getFee() {
        return fee;
    }

    public void setFee(ResyFee fee) {
        this.fee = fee;
    }
}
