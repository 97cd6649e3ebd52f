/*
 * Lists the favorites of the issue shown by the IssueFragment, and lets the user jump to one of
 * them or add the current vertical. onCreateDialog sets issueId before onStart binds the service.
 * The connection callback then builds the loader for that issueId and restarts loader 42.
 * onCreateLoader hands that loader back, and its cursors are swapped into the adapter. Jumps and
 * additions leave as EventBus events.
 */
package com.alvavex.svenbenny.applib.favorites;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.data.VerticalInfo;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * Dialog listing the current issue's favorites. onStart binds to FavoritesService and, once
 * connected, registers with message 1 and starts the loader; onStop unregisters with message 2 and
 * unbinds. Reply messages 3 and 4 both trigger favoritesLoader.n().
 */
public class FavoritesDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onCreateView, and the loader callbacks swap cursors into it.
     */
    private FavoritesCursorAdapter adapter;
    /**
     * Null until the service connects. Because onCreateLoader returns this field, the loader must
     * be restarted only after it has been assigned.
     */
    private com.b.a.a.a.b_2 favoritesLoader;
    /**
     * Stays null when no issue is showing, in which case the dialog dismisses itself.
     */
    private String issueId;
    /**
     * Set on connect and cleared on disconnect.
     */
    boolean bound;
    Messenger serviceMessenger;
    /**
     * The handler holds the fragment only weakly, so messages still pending do not keep the
     * fragment alive.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment FavoritesDialogFragment.
     */
    public static FavoritesDialogFragment newInstance() {
        FavoritesDialogFragment fragment = new FavoritesDialogFragment();
        fragment.setStyle(STYLE_NO_TITLE, 0);
        return fragment;
    }

    public FavoritesDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns the loader built in onServiceConnected instead of creating a new one, and
        // ignores id and args.
        return favoritesLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor returns the previous cursor without closing it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog favoriteDialog = super.onCreateDialog(savedInstanceState);
        favoriteDialog.getWindow().getAttributes().windowAnimations = R.style.BookmarksAnimationStyle;
        favoriteDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        IssueFragment page = (IssueFragment) getFragmentManager().findFragmentByTag(IssueActivity.ISSUE_FRAGMENT_TAG);
        // With no issue fragment or issue, the dialog is dismissed allowing state loss and issueId
        // stays null. The dialog is still returned.
        if (page != null && page.getIssue() != null) {
            issueId = page.getIssue().getIssueId();
        } else {
            dismissAllowingStateLoss();
        }
        return favoriteDialog;
    }

    @Override
    public void onStart() {
        // Binding here is paired with the unbind in onStop.
        super.onStart();
        // Bind to the service
        getActivity().bindService(new Intent(getActivity(), FavoritesService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbind from the service
        Message msg = Message.obtain(null, 2);
        // The same replyMessenger used for registration goes with the unregister message.
        msg.replyTo = replyMessenger;
        // Sending is skipped if the service never connected or has disconnected, but unbindService
        // still runs.
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View favoriteFragmentView = inflater.inflate(R.layout.favorites_dialog, null);
        ListView bookmarksListView = (ListView) favoriteFragmentView.findViewById(R.id.bookmarksListView);

        String[] mapColumns = {"bookmark_name"};
        int[] mapControls = {R.id.vertical_name };
        // The cursor is null until the first load finishes.
        adapter = new FavoritesCursorAdapter(getActivity(), R.layout.favorites_item, null, mapColumns, mapControls, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        bookmarksListView.setAdapter(adapter);
        bookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                // vertical_num is read from the clicked row and sent as a JumpEvent, and then the
                // dialog closes.
                cursor.moveToPosition(position);

                int verticalNum = cursor.getInt(cursor.getColumnIndex("vertical_num"));
                JumpEvent event = new JumpEvent();
                event.mVerticalPosition = verticalNum;
                EventBus.getDefault().post(event);
                dismiss();
            }
        });

        ImageView bookmarkPlusView = (ImageView) favoriteFragmentView.findViewById(R.id.favorites_plus_button);
        bookmarkPlusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pager is looked up in the activity's window by id. The casts require it to
                // be an IssueViewPager backed by a VerticalPagerAdapter.
                IssueViewPager verticalViewPager = (IssueViewPager) getActivity().getWindow().findViewById(R.id.pager);
                VerticalPagerAdapter verticalPageAdapter = (VerticalPagerAdapter) verticalViewPager.getAdapter();
                VerticalInfo verticalInfo = verticalPageAdapter.getVertical(verticalViewPager.getCurrentItem());
                String verticalId = verticalInfo.getVerticalId();

                // A vertical that is already a favorite only shows a toast, so no duplicate is
                // added.
                if (FavoritesService.getInstance().isFavorite(issueId, verticalId)) {
                    Toast.makeText(getActivity(), R.string.favorites_already_added, Toast.LENGTH_SHORT).show();
                } else {
                    String verticalName = verticalInfo.getVerticalName();
                    int verticalPosition = verticalInfo.getPosition();
                    ((IssueActivity) getActivity()).addFavorite(issueId, verticalId, verticalName, verticalPosition, 2, true);
                    // The event is posted after addFavorite. mType 1 marks an addition, and the
                    // adapter posts 2 for a removal.
                    FavoriteEvent event = new FavoriteEvent();
                    // favorite added
                    event.mType = 1;
                    event.mIssueID = issueId;
                    event.mVerticalID = verticalId;
                    event.mVerticalPosition = verticalPosition;
                    EventBus.getDefault().post(event);
                }
            }
        });

        return favoriteFragmentView;
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            bound = true;

            // register this client with the service
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            // A failed registration is ignored, and the loader is still built.
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // ignored
            }
            favoritesLoader = FavoritesService.getInstance().getFavoritesLoader(issueId);
            // restartLoader discards any existing loader with this id and calls onCreateLoader
            // again, which returns the loader just built. This way a reconnect picks up the new
            // instance.
            getLoaderManager().restartLoader(42, null, FavoritesDialogFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that onStop skips the unregister send.
            serviceMessenger = null;
            bound = false;
        }
    };

    /**
     * Declared static so that it holds no implicit reference to the fragment.
     */
    static class IncomingHandler extends Handler {
        WeakReference<FavoritesDialogFragment> fragmentRef;
        public IncomingHandler(FavoritesDialogFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }
    @Override
    public void handleMessage(Message msg) {
        // If the fragment has been collected, the message is dropped.
        FavoritesDialogFragment fragment = fragmentRef.get();
        if (fragment != null) {
            switch (msg.what) {
                case 3:
                case 4:
                    fragment.favoritesLoader.n();
                    break;
                // Any other code goes to Handler's default handling.
                default:
                    super.handleMessage(msg);
            }
        }
    }
}}
