/*
 * Stores bookmarked verticals in a SQLite table and tells bound clients when they change. Clients
 * bind, then register a reply Messenger through a message handled on the main looper. Writes come
 * either through direct calls on the static instance or through an availability message, and each
 * write that changes rows sends a bare notification code to every registered client. The static
 * instance exists only after onCreate, so callers must have started or bound the service first.
 */
package com.alvavex.svenbenny.applib.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class FavoritesService extends Service implements Handler.Callback {
    /**
     * Selects one favorite by its issue and vertical pair; the UNIQUE constraint makes that at
     * most one row.
     */
    private static final String ITEM = "issue_id = ? AND vertical_id = ?";
    /**
     * Set in onCreate, so this is null until the service has been created.
     */
    private static FavoritesService instance;
    /**
     * Messages are handled on the main thread, so the clients list is only touched there.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
    private final ArrayList<Messenger> clients = new ArrayList<>();
    private SQLiteOpenHelper helper;

    public static FavoritesService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        helper = new SQLiteOpenHelper(this, "favorites.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, type INTEGER, issue_id TEXT,"
                        + " vertical_id TEXT, vertical_num INTEGER, bookmark_name TEXT, issue_available INTEGER,"
                        + " UNIQUE (issue_id, vertical_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Any version change drops the table and all stored favorites before recreating
                // it.
                db.execSQL("DROP TABLE favorites");
                onCreate(db);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Code 1 registers the sender's replyTo messenger and code 2 removes it; a
                // messenger registered twice is kept twice.
                clients.add(msg.replyTo);
                return true;
            case 2:
                clients.remove(msg.replyTo);
                return true;
            case 6:
                Bundle data = msg.getData();
                ContentValues values = new ContentValues();
                // Code 6 sets the availability flag on every favorite of one issue, and clients
                // get code 4 only when at least one row changed.
                values.put("issue_available", data.getBoolean("isAvailable") ? 1 : 0);
                if (helper.getWritableDatabase().update("favorites", values, "issue_id = ?",
                        new String[]{data.getString("issueID")}) > 0) {
                    notifyClients(4);
                }
                return true;
            default:
                return false;
        }
    }

    private void notifyClients(int what) {
        // Walking backwards lets a dead client be removed at index i without skipping the entry
        // that would shift into its place.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(Message.obtain(null, what));
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }

    public boolean isFavorite(String issueId, String verticalId) {
        // Counts rows matching the pair, so the result is true only when the pair is stored.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "favorites", ITEM,
                new String[]{issueId, verticalId}) > 0;
    }

    public com.b.a.a.a.b_2 getFavoritesLoader(String issueId) {
        // A null issueId lists all favorites; otherwise the issue id is bound as a parameter.
        // Either way rows are ordered by issue, then by vertical number.
        return new com.b.a.a.a.b_2(this, helper.getReadableDatabase(), "SELECT * FROM favorites"
                + (issueId == null ? "" : " WHERE issue_id = ?") + " ORDER BY issue_id, vertical_num",
                issueId == null ? null : new String[]{issueId});
    }

    public void addFavorite(String issueId, String verticalId, String verticalName, int position, int type,
                            boolean available) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("issue_id", issueId);
        values.put("vertical_id", verticalId);
        values.put("vertical_num", position);
        values.put("bookmark_name", verticalName);
        values.put("issue_available", available ? 1 : 0);
        // A pair that already exists is not inserted a second time, and clients get code 3 only
        // when the insert does not report -1.
        if (helper.getWritableDatabase().insertWithOnConflict("favorites", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1) {
            notifyClients(3);
        }
    }

    public void removeFavorite(String issueId, String verticalId) {
        // Clients get code 4 only when a row was actually deleted.
        if (helper.getWritableDatabase().delete("favorites", ITEM, new String[]{issueId, verticalId}) > 0) {
            notifyClients(4);
        }
    }
}
