package com.brinefen.sdk.imp.middle.common;

import android.content.Context;
import android.util.Log;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.manager.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The local customer-service store: messages in table message1, the user's conversation in
 * table content1, both keyed by the user's uuid. Each call opens and closes its own DBManager.
 */
public class SQLFunction {
    static final String LOG_TAG = "SQLFunction";

    /** The current user's conversation, set after each login. */
    public static Content content = null;

    /** The largest server message id stored for the current user; the next sync starts above it. */
    public static long MAX_MSG_ID = 0;

    public static void initTable(Context context) {
        DBManager manager = new DBManager(context);
        manager.createMessage();
        manager.close();
    }

    /**
     * Id of the current user's conversation in content1, 0 when there is none (or no user).
     */
    public static long getContentId(Context context) {
        String uuid = YoFiSdkImp.instance().getUuid();
        if (uuid == null) {
            return 0;
        }
        DBManager manager = new DBManager(context);
        ArrayList<HashMap<String, String>> rows = manager.querySQLite(
                "SELECT id FROM content1 WHERE uuid = ? ORDER BY id DESC LIMIT 1", new String[]{uuid});
        manager.close();
        if (rows.size() == 0) {
            return 0;
        }
        return Long.parseLong(rows.get(0).get("id"));
    }

    /**
     * Sets and returns MAX_MSG_ID: the largest msg_id of the server's messages (type RECEIVE)
     * stored for the current user, 0 when none. The player's own messages are left out: the sync
     * asks only for the service's messages above it.
     */
    public static long getMaxMsgId(Context context) {
        String uuid = YoFiSdkImp.instance().getUuid();
        long maxId = 0;
        if (uuid != null) {
            DBManager manager = new DBManager(context);
            ArrayList<HashMap<String, String>> rows = manager.querySQLite(
                    "SELECT MAX(msg_id) AS max_id FROM message1 WHERE uuid = ? AND type = ?",
                    new String[]{uuid, "" + Constants.MESSAGE_TYPE.RECEIVE.getValue()});
            manager.close();
            // MAX over no rows is NULL, which querySQLite hands back as "".
            if (rows.size() > 0 && rows.get(0).get("max_id").length() > 0) {
                maxId = Long.parseLong(rows.get(0).get("max_id"));
            }
        }
        MAX_MSG_ID = maxId;
        Log.d(LOG_TAG, "MAX_MSG_ID: " + MAX_MSG_ID);
        return MAX_MSG_ID;
    }

    /**
     * Keeps the conversation the server opened (contentId) for the current user in content1;
     * getContentId answers it from then on.
     */
    public static boolean saveContent(Context context, long contentId) {
        DBManager manager = new DBManager(context);
        boolean saved = manager.updateSQLite("INSERT INTO content1 (id, uuid, flag) VALUES (?, ?, ?)",
                new Object[]{contentId, YoFiSdkImp.instance().getUuid(), 0});
        manager.close();
        return saved;
    }

    /**
     * values are the 14 columns of message1 in table order: id, uuid, content_id, content, data,
     * path, type, msg_type, sender_id, receiver_id, create_time, flag, msg_id, uploaded. A null id
     * lets SQLite number the row.
     */
    public static boolean insert(Context context, Object[] values) {
        DBManager manager = new DBManager(context);
        boolean inserted = manager.updateSQLite("INSERT INTO message1 (id, uuid, content_id, content, data, path, type,"
                + " msg_type, sender_id, receiver_id, create_time, flag, msg_id, uploaded)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
        manager.close();
        return inserted;
    }

    /**
     * All messages stored for uuid, in the order they were stored.
     */
    public static ArrayList<Message> query(Context context, String uuid) {
        if (uuid == null) {
            return new ArrayList<Message>();
        }
        DBManager manager = new DBManager(context);
        ArrayList<Message> messages = manager.queryAll("SELECT * FROM message1 WHERE uuid = ? ORDER BY id",
                new String[]{uuid});
        manager.close();
        return messages;
    }
}
