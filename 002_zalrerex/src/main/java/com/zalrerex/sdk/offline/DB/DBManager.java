/*
 * Stores one SQLite row per offline download task, keyed by task id, with token, raw response,
 * title, thumbnail and progress as columns. A single process-wide instance owns the
 * SQLiteOpenHelper and every public method is synchronized on it, so calls from different threads
 * run one at a time. addDownLoadInfo creates or refreshes a row, updateDownLoadInfo changes only
 * progress and state of an existing row, and deleteDownLoadInfo removes it.
 */
package com.zalrerex.sdk.offline.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线下载记录（SQLite）
 */
public class DBManager {
    private static final String TABLE = "download_info";
    private static DBManager instance;
    private final SQLiteOpenHelper helper;

    private DBManager(Context context) {
        // Opening is lazy: the file and table are created on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        helper = new SQLiteOpenHelper(context, "offline_download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // finishNum and finishSize are TEXT, so progress is stored as strings; state is 0
                // for rows inserted without it.
                db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, token TEXT, responseList TEXT, title TEXT,"
                        + " thumbnailImageUrl TEXT, finishNum TEXT, finishSize TEXT, state INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            // Passing the application context keeps the singleton from holding an Activity.
            instance = new DBManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 所有任务id，按添加顺序
     */
    public synchronized List<String> getAllId() {
        List<String> ids = new ArrayList<>();
        // Ordering by rowid returns ids in insertion order, because updating a row later keeps its
        // rowid.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id"}, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public synchronized FileInfo getDownInfos(String id) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "id = ?", new String[]{id}, null, null, null);
        try {
            // An unknown id yields null rather than an empty FileInfo.
            if (!cursor.moveToFirst()) {
                return null;
            }
            FileInfo info = new FileInfo();
            info.token = cursor.getString(cursor.getColumnIndex("token"));
            info.responseList = cursor.getString(cursor.getColumnIndex("responseList"));
            info.title = cursor.getString(cursor.getColumnIndex("title"));
            info.thumbnailImageUrl = cursor.getString(cursor.getColumnIndex("thumbnailImageUrl"));
            info.finishNum = cursor.getString(cursor.getColumnIndex("finishNum"));
            info.finishSize = cursor.getString(cursor.getColumnIndex("finishSize"));
            info.state = cursor.getInt(cursor.getColumnIndex("state"));
            return info;
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存下载信息；已有的记录只更新应答与标题，保留进度
     */
    public synchronized void addDownLoadInfo(String id, String token, String response, String title, String thumb) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("responseList", response);
        values.put("title", title);
        values.put("thumbnailImageUrl", thumb);
        SQLiteDatabase db = helper.getWritableDatabase();
        // update returns the number of rows changed; 0 means the id is new, so the id is added and
        // the row inserted with state 0 and null progress.
        if (db.update(TABLE, values, "id = ?", new String[]{id}) == 0) {
            values.put("id", id);
            db.insert(TABLE, null, values);
        }
    }

    /**
     * 更新进度，记录已删除时不再写入
     */
    public synchronized void updateDownLoadInfo(String id, String finishNum, String finishSize, int state) {
        ContentValues values = new ContentValues();
        values.put("finishNum", finishNum);
        values.put("finishSize", finishSize);
        values.put("state", state);
        helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{id});
    }

    public synchronized void deleteDownLoadInfo(String id) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }
}
