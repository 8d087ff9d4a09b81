/*
 * Holds one SQLite connection for message rows and runs caller-supplied SQL on it. createMessage
 * sets up the message1 and content1 tables, and updateSQLite and delSQLite run statements that
 * return no rows. querySQLite and queryAll run a SELECT and copy every row out of the cursor
 * before closing it, either as column-name-to-string maps or as Message objects. All methods share
 * the handle opened in the constructor, so each must be called before close().
 */
package com.brinefen.sdk.imp.middle.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brinefen.sdk.imp.middle.common.DBHelper;
import com.brinefen.sdk.imp.middle.data.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Thin wrapper around one SQLiteDatabase handle opened in the constructor. Every method uses that
 * same handle, so once close() has closed it, this instance cannot run further statements.
 */
public class DBManager {
	/**
	 * Used only in the constructor to open the handle; the methods below work through
	 * sqLiteDatabase alone.
	 */
	DBHelper helper;
	SQLiteDatabase	sqLiteDatabase;

	/**
	 * The database is opened eagerly here, so an error opening it is thrown from the constructor
	 * rather than from a later query.
	 */
	public DBManager(Context context) {
		helper = new DBHelper(context);
		sqLiteDatabase = helper.getReadableDatabase();
	}

	/** 
     * 删除指定的表 
     */  
    public void delSQLite(String sql) {
        // Any exception, including a SQL syntax error, is discarded without logging, so the caller
        // cannot tell whether the statement ran; it takes no bind arguments, so values must
        // already be in the SQL text.
        try {
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            
        }
    } 
    
	/**创建表格*/
    public void createMessage(){
        // IF NOT EXISTS lets this run repeatedly without error, but a table created earlier keeps
        // its old columns, so adding a column here changes nothing in an existing database. No
        // exception is caught, so a SQLException reaches the caller.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS message1"
                        +"(id INTEGER PRIMARY KEY,"
                        +"uuid TEXT,"
                        +" content_id INTEGER,"
                        +" content TEXT,"
                        +" data BLOB,"
                        +" path TEXT,"
                        +" type INTEGER,"
                        +" msg_type INTEGER,"
                        +" sender_id INTEGER,"
                        +" receiver_id INTEGER,"
                        +" create_time INTEGER,"
                        +" flag INTEGER,"
                        +" msg_id INTEGER,"
                        +" uploaded INTEGER)");
        // If the first statement throws, this one is never reached and content1 is not created.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS content1"
                +"(id INTEGER PRIMARY KEY,"
                +"uuid TEXT,"
                +" flag INTEGER)");
    }

    /** 
     * 没有返回值的数据库操作(增删改) 
     */  
    public boolean updateSQLite(String sql, Object[] args) {
    	// Becomes true only after execSQL returns, so any exception leaves the result false; the
    	// finally block logs the outcome in both cases.
    	boolean is_insert = false;
        try {
            sqLiteDatabase.execSQL(sql, args);
            is_insert = true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            Log.i("TAG:","数据插入数据库中状态："+is_insert);
		}
        return is_insert;
    }
    
    /** 
     * 返回值为ArrayList<HashMap<String, String>>类型的结果集的查询操作 
     */  
    public ArrayList<HashMap<String, String>> querySQLite(String sql, String[] args) {  
        // 声明结果集  
        ArrayList<HashMap<String, String>> resultSet = new ArrayList<HashMap<String, String>>();  
        // 查询，得到cursor  
        Cursor cursor = sqLiteDatabase.rawQuery(sql, args);  
        // 得到所有的列名，为得到列值做准备  
        int clos_len = cursor.getColumnCount();  
        Log.i("TAG:", "querySQLite()方法中获得总列数clos_len："+clos_len);
        // A query with no matching rows returns an empty list, never null.
        while (cursor.moveToNext()) {  
        	Log.i("TAG:", "进入到while循环中");
            // hashMap储存一行数据，列名-列值对  
            HashMap<String, String> hashMap = new HashMap<String, String>();  
            // 循环取得该行中的每列的列名、列值  
            for (int i = 0; i < clos_len; i++) {  
                // Keys are the cursor's column names, so an alias in the SQL becomes the key, and
                // two columns with the same name share one key, leaving only one value in the map.
                String clos_key = cursor.getColumnName(i);  
                String clos_value = cursor.getString(cursor  
                        .getColumnIndex(clos_key));  
                // 对cursor取得时为空的列值做处理  
                if (clos_value == null) {  
                    // SQL NULL becomes the empty string, so callers cannot tell a NULL column from
                    // empty text.
                    clos_value = "";  
                }
                // This re-reads the raw column, so for a NULL it logs null even though the map
                // stores the empty string.
                Log.i("TAG:", "while循环下面的for循环拿到的数据clos_value为："+cursor.getString(cursor
                        .getColumnIndex(clos_key)));  
                hashMap.put(clos_key, clos_value);  
            }  
            // 将该行加入到结果集  
            resultSet.add(hashMap);  
        }  
        // 关掉cursor，防止内存泄露  
        cursor.close();  
        return resultSet;  
    }
    
    /**
     *查询消息内容
     */
    public ArrayList <Message> queryAll(String sql, String[] args) {  
        // 声明结果集  
        ArrayList<Message> resultSet = new ArrayList<Message>();  
        // 查询，得到cursor  
        Cursor cursor = sqLiteDatabase.rawQuery(sql, args);  
        // 得到所有的列名，为得到列值做准备  
        int clos_len = cursor.getColumnCount();  
        Log.i("TAG:", "querySQLite()方法中获得总列数clos_len："+clos_len);
        // Every row yields one Message, so a row with no recognised column names still adds a
        // Message holding only its default fields.
        while (cursor.moveToNext()) {  
            Log.i("TAG:", "进入到while循环中");
            // message储存一行数据  
            Message message = new Message();
            // 循环取得该行中的每列的列名、列值  
            for (int i = 0; i < clos_len; i++) {  
                String clos_key = cursor.getColumnName(i);  
                // Columns are matched by name, and any column not listed here, such as uuid, is
                // ignored. Fields for columns missing from the query keep their Message defaults.
                // A NULL in a numeric column reads as 0.
                if(clos_key.equals("id"))
                    message.setId(cursor.getLong(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("content_id"))
                    message.setContentId(cursor.getLong(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("content"))
                    message.setContent(cursor.getString(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("data"))
                    message.setData(cursor.getBlob(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("path"))
                    message.setPath(cursor.getString(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("type"))
                    message.setType(cursor.getInt(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("msg_type"))
                    message.setMsgType(cursor.getInt(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("sender_id"))
                    message.setSenderId(cursor.getLong(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("receiver_id"))
                    message.setReceiverId(cursor.getLong(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("create_time"))
                    message.setCreateTime(cursor.getLong(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("flag"))
                    message.setFlag(cursor.getInt(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("msg_id"))
                    message.setMsgId(cursor.getLong(cursor.getColumnIndex(clos_key)));
                else if(clos_key.equals("uploaded"))
                    message.setUploaded(cursor.getInt(cursor.getColumnIndex(clos_key)));
            }  
            // 将该行加入到结果集  
            resultSet.add(message);  
        }  
        // 关掉cursor，防止内存泄露  
        cursor.close();  
        return resultSet;  
    }
    
    /** 
     * 关闭数据库 
     */  
    public void close() {  
        // The field stays set after closing and nothing reopens it, so further work needs a new
        // DBManager.
        if (sqLiteDatabase != null) {  
        	sqLiteDatabase.close();  
        }  
    } 
}
