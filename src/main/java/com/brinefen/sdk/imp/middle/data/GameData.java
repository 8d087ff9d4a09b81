/*
 * Plain holder of one game role report, handed with a report type to YoFiSDK.submitGameData. Every
 * field keeps Java's default, null or 0, until its setter runs.
 */
package com.brinefen.sdk.imp.middle.data;

/**
 * A role report of the game: who the role is, where it plays and how far it got.
 */
public class GameData {
    /**
     * Ids and names are kept as the strings the game passes in; nothing here checks them for null
     * or format.
     */
    private String roleId;
    private String roleName;
    private int roleLevel;
    private long roleCreateTime;
    private String serverId;
    private String serverName;
    private int battlePoint;
    private int vipLevel;

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public int getRoleLevel() { return roleLevel; }
    public void setRoleLevel(int roleLevel) { this.roleLevel = roleLevel; }
    public long getRoleCreateTime() { return roleCreateTime; }
    public void setRoleCreateTime(long roleCreateTime) { this.roleCreateTime = roleCreateTime; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public int getBattlePoint() { return battlePoint; }
    public void setBattlePoint(int battlePoint) { this.battlePoint = battlePoint; }
    public int getVipLevel() { return vipLevel; }
    public void setVipLevel(int vipLevel) { this.vipLevel = vipLevel; }
}
