/*
 * Immutable row value; the constructor sets every field once and plain getters read them.
 */
package io.ixvabex.shield.bean;

/**
 * One row of the device list. gid is the account id shown (and copied); hardwareDid is the device
 * id a removal is sent with. Empty slots have neither.
 */
public class DeviceItem {

    /**
     * A drawable resource id for the row's picture.
     */
    private final int deviceImageResId;
    private final String deviceName;
    private final String gid;
    private final String hardwareDid;
    private final boolean showRemove;

    public DeviceItem(int deviceImageResId, String deviceName, String gid, String hardwareDid, boolean showRemove) {
        this.deviceImageResId = deviceImageResId;
        this.deviceName = deviceName;
        this.gid = gid;
        this.hardwareDid = hardwareDid;
        this.showRemove = showRemove;
    }

    public DeviceItem(int deviceImageResId, String deviceName, String gid, boolean showRemove) {
        // The short form stores an empty hardwareDid, so a row built this way carries no id for a
        // removal request.
        this(deviceImageResId, deviceName, gid, "", showRemove);
    }

    public int getDeviceImageResId() {
        return deviceImageResId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getGid() {
        return gid;
    }

    public String getHardwareDid() {
        return hardwareDid;
    }

    public boolean isShowRemove() {
        return showRemove;
    }
}
