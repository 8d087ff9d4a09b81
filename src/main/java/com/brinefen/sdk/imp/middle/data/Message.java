/*
 * Mutable record of one customer-service message. It has a field for each message1 column except
 * uuid, which the store keys by the current user.
 */
package com.brinefen.sdk.imp.middle.data;

/**
 * One customer-service message as the local store (table message1) keeps it. The id stays null
 * until the database gives it one.
 */
public class Message {
    /**
     * Boxed Long so it can be null: a null id passed to SQLFunction.insert lets SQLite number the
     * row.
     */
    private Long id;
    private long contentId;
    /**
     * content and path start as empty strings rather than null; data has no default and stays null
     * until set.
     */
    private String content = "";
    private byte[] data;
    private String path = "";
    /**
     * Holds MESSAGE_TYPE values; SQLFunction.getMaxMsgId selects only rows whose type is RECEIVE
     * (2).
     */
    private int type;
    private int msgType;
    private long senderId;
    private long receiverId;
    private long createTime;
    private int flag;
    /**
     * The server's message id. The largest one of the user's RECEIVE rows becomes
     * SQLFunction.MAX_MSG_ID, where the next sync starts.
     */
    private long msgId;
    private int uploaded;

    public Message() {
    }

    /**
     * For a new message: id stays null, and contentId, flag, msgId and uploaded stay 0 until set.
     */
    public Message(String content, int type, int msgType, long senderId, long receiverId, long createTime) {
        this.content = content;
        this.type = type;
        this.msgType = msgType;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.createTime = createTime;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public long getContentId() { return contentId; }
    public void setContentId(long contentId) { this.contentId = contentId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getMsgType() { return msgType; }
    public void setMsgType(int msgType) { this.msgType = msgType; }
    public long getSenderId() { return senderId; }
    public void setSenderId(long senderId) { this.senderId = senderId; }
    public long getReceiverId() { return receiverId; }
    public void setReceiverId(long receiverId) { this.receiverId = receiverId; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public int getFlag() { return flag; }
    public void setFlag(int flag) { this.flag = flag; }
    public long getMsgId() { return msgId; }
    public void setMsgId(long msgId) { this.msgId = msgId; }
    public int getUploaded() { return uploaded; }
    public void setUploaded(int uploaded) { this.uploaded = uploaded; }
}
