// Stand-in for the obfuscated library's favorites Loader<Cursor>: one parameterised query.
package com.b.a.a.a;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.Arrays;

public class b_2 extends AsyncTaskLoader<Cursor> {
    private final SQLiteDatabase db;
    private final String sql;
    private final String[] args;
    private Cursor cursor;

    public b_2(Context context, SQLiteDatabase db, String sql, String[] args) {
        super(context);
        this.db = db;
        this.sql = sql;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        Log.d("b_2", sql + " " + Arrays.toString(args));
        Cursor c = db.rawQuery(sql, args);
        c.getCount();
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        if (isReset()) {
            if (c != null) c.close();
            return;
        }
        Cursor old = cursor;
        cursor = c;
        if (isStarted()) super.deliverResult(c);
        if (old != null && old != c) old.close();
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) deliverResult(cursor);
        if (takeContentChanged() || cursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor c) {
        if (c != null) c.close();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (cursor != null) cursor.close();
        cursor = null;
    }

    public void n() {
        onContentChanged();
    }
}
