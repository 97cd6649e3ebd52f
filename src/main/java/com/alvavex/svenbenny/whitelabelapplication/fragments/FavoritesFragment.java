package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.favorites.FavoritesCursorAdapter;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.basf.corpusmagazine.R;

import de.greenrobot.event.EventBus;

public class FavoritesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        Handler.Callback, ServiceConnection, AdapterView.OnItemClickListener {
    private FavoritesCursorAdapter adapter;
    private com.b.a.a.a.b_2 loader;
    private Messenger serviceMessenger;
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper(), this));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.favorites_fragment, container, false);
        adapter = new FavoritesCursorAdapter(getActivity(), R.layout.favorites_item, null,
                new String[]{"bookmark_name"}, new int[]{R.id.vertical_name}, 2);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        LoadNewMIBEvent event = new LoadNewMIBEvent();
        event.mMIBPath = cursor.getString(cursor.getColumnIndex("issue_id"));
        event.mStartVerticalId = cursor.getString(cursor.getColumnIndex("vertical_id"));
        EventBus.getDefault().post(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().bindService(new Intent(getActivity(), FavoritesService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceMessenger != null) {
            send(2);
        }
        getActivity().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        serviceMessenger = new Messenger(binder);
        send(1);
        loader = FavoritesService.getInstance().getFavoritesLoader(null);
        getLoaderManager().restartLoader(43, null, this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceMessenger = null;
    }

    private void send(int what) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // the service is gone
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 3 || msg.what == 4) {
            loader.n();
            return true;
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
