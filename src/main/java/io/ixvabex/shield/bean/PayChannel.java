/*
 * Immutable payment-channel entry: a display name, an icon resource id and the superVip flag, all
 * fixed at construction and read through getters.
 */
package io.ixvabex.shield.bean;

public class PayChannel {

    private final String name;
    private final int iconResource;
    private final boolean superVip;

    public PayChannel(String name, int iconResource, boolean superVip) {
        this.name = name;
        this.iconResource = iconResource;
        this.superVip = superVip;
    }

    public String getName() {
        return name;
    }

    public int getIconResource() {
        return iconResource;
    }

    public boolean isSuperVip() {
        return superVip;
    }
}
