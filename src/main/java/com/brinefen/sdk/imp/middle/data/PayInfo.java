/*
 * Order details from the game, carried to the pay screen inside a Bundle. Parcelable support is
 * built by hand: writeToParcel and the Parcel constructor must list the fields in the same order
 * and with the same types, and CREATOR rebuilds the object on the receiving side. The setters and
 * getters are plain field access with no checks.
 */
package com.brinefen.sdk.imp.middle.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the game sells: it travels to the pay screen in a Bundle, so it is Parcelable.
 */
public class PayInfo implements Parcelable {
    private String cpOrderId;
    /**
     * The amount is kept as a string and passed on unchanged; nothing here parses or validates it.
     */
    private String amount;
    private String productId;
    private String productName;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private String extraParam;

    public PayInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: eight strings, the int roleLevel, then
     * extraParam. If a field is added or moved on only one side, every later field is read from
     * the wrong slot.
     */
    protected PayInfo(Parcel in) {
        cpOrderId = in.readString();
        amount = in.readString();
        productId = in.readString();
        productName = in.readString();
        serverId = in.readString();
        serverName = in.readString();
        roleId = in.readString();
        roleName = in.readString();
        roleLevel = in.readInt();
        extraParam = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cpOrderId);
        dest.writeString(amount);
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeString(serverId);
        dest.writeString(serverName);
        dest.writeString(roleId);
        dest.writeString(roleName);
        dest.writeInt(roleLevel);
        dest.writeString(extraParam);
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Android looks this field up by the name CREATOR when it unparcels a PayInfo, so it must stay
     * public, static and named this way.
     */
    public static final Creator<PayInfo> CREATOR = new Creator<PayInfo>() {
        @Override
        public PayInfo createFromParcel(Parcel in) {
            return new PayInfo(in);
        }

        @Override
        public PayInfo[] newArray(int size) {
            // Used when an array of PayInfo is unparcelled; its slots start as null.
            return new PayInfo[size];
        }
    };

    public String getCpOrderId() { return cpOrderId; }
    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public int getRoleLevel() { return roleLevel; }
    public void setRoleLevel(int roleLevel) { this.roleLevel = roleLevel; }
    public String getExtraParam() { return extraParam; }
    public void setExtraParam(String extraParam) { this.extraParam = extraParam; }
}
