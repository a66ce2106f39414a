/*
 * Immutable plan record; prices and labels stay the strings they were built with, and only
 * getServiceDiscountPrice derives a value from them.
 */
package io.ixvabex.shield.bean;

/** One plan of the stored vip_list, in the field order Requests.persistVipFromPackages writes. */
public class VipItem {

    private final int itemIndex;
    private final String serviceFlag;
    private final String discount;
    private final String serviceType;
    private final String servicePrice;
    /**
     * Has no getter of its own; only getServiceDiscountPrice reads it.
     */
    private final String usdtCurPrice;
    private final String average;
    private final boolean superVip;

    public VipItem(int itemIndex, String serviceFlag, String discount, String serviceType, String servicePrice,
                   String usdtCurPrice, String average, boolean superVip) {
        this.itemIndex = itemIndex;
        this.serviceFlag = serviceFlag;
        this.discount = discount;
        this.serviceType = serviceType;
        this.servicePrice = servicePrice;
        this.usdtCurPrice = usdtCurPrice;
        this.average = average;
        this.superVip = superVip;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public String getServiceFlag() {
        return serviceFlag;
    }

    public String getDiscount() {
        return discount;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServicePrice() {
        return servicePrice;
    }

    /**
     * The event price is the current price the plan carries; a plan without one keeps its regular
     * price, which VipAdapter then shows without a struck-through original.
     */
    public String getServiceDiscountPrice() {
        // Blank means null, empty or only whitespace. For example, usdtCurPrice "  " with
        // servicePrice "9.99" returns "9.99", while " 7.99" is returned as it is, without
        // trimming.
        return usdtCurPrice == null || usdtCurPrice.trim().isEmpty() ? servicePrice : usdtCurPrice;
    }

    public String getAverage() {
        return average;
    }

    public boolean isSuperVip() {
        return superVip;
    }
}
