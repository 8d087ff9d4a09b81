package com.brinefen.sdk.imp.middle.data;

/**
 * The user's customer-service conversation (table content1); flag 1 means the server closed it.
 */
public class Content {
    private long id;
    private int flag;

    public Content(long id) {
        this.id = id;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getFlag() { return flag; }
    public void setFlag(int flag) { this.flag = flag; }
}
