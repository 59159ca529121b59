/*
 * Refreshes a list's adapter when scrolling settles instead of during a fling. startWatching
 * stores the list and one adapter, and installs this object as the scroll listener plus a touch
 * listener. Touches and scroll-state changes both post a MESSAGE_UPDATE carrying the adapter to
 * ScrollHandler, which calls notifyDataSetChanged on it. mPendingCoversUpdate is false while a
 * fling runs and is set back to true whenever an update is posted. Each post first removes any
 * queued update, so at most one refresh is waiting.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

public class ScrollManager implements OnScrollListener {
    private static final int MESSAGE_UPDATE = 1;
    /**
     * Delay in milliseconds used when a fling ends while the finger is still down.
     */
    private static final int DELAY = 20;

    private AbsListView mListView;
    private BaseExpandableListAdapter mExpandableAdapter;
    /**
     * Only one adapter is used: once a BaseAdapter is set it wins over the expandable one, because
     * neither startWatching clears the other field.
     */
    private BaseAdapter mAdapter;

    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private final Handler mScrollHandler = new ScrollHandler();
    /**
     * Static, so one value is shared by every ScrollManager, and public, so other code can read or
     * change it.
     */
    public static boolean mPendingCoversUpdate = true;
    /**
     * True after UP or CANCEL, false after any other touch action such as DOWN or MOVE.
     */
    private boolean mFingerUp = true;

    /**
     * Replaces any scroll or touch listener already set on the list.
     */
    public void startWatching(AbsListView listView, BaseAdapter adapter) {
        mListView = listView;
        mAdapter = adapter;
        listView.setOnScrollListener(this);
        listView.setOnTouchListener(new FingerTracker());
    }

    public void startWatching(AbsListView listView, BaseExpandableListAdapter adapter) {
        mListView = listView;
        mExpandableAdapter = adapter;
        listView.setOnScrollListener(this);
        listView.setOnTouchListener(new FingerTracker());
    }

    private class FingerTracker implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final int action = motionEvent.getAction();
            mFingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

            // If finger up and if the list is not currently scrolling, let's update the list
            // Otherwise, let the scroll listener do it when scroll state changes
            if (mFingerUp && mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                postUpdate();
            }
            // Returning false leaves the touch unconsumed, so the list still scrolls and handles
            // clicks.
            return false;
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the end of a fling triggers an update here; other state changes are left to the
        // touch listener.
        if (mScrollState == OnScrollListener.SCROLL_STATE_FLING && scrollState != OnScrollListener.SCROLL_STATE_FLING) {
            final Handler handler = mScrollHandler;
            final Object obj = mAdapter != null ? mAdapter : mExpandableAdapter;
            Message message = handler.obtainMessage(MESSAGE_UPDATE, obj);
            // The new message is obtained before removeMessages, which only drops messages already
            // queued, so this one survives and replaces any older pending one.
            handler.removeMessages(MESSAGE_UPDATE);
            // With the finger already lifted the update is sent at once; otherwise it waits DELAY
            // ms.
            handler.sendMessageDelayed(message, mFingerUp ? 0 : DELAY);
            mPendingCoversUpdate = true;
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            mPendingCoversUpdate = false;
            final Handler handler = mScrollHandler;
            handler.removeMessages(MESSAGE_UPDATE);
        }
        mScrollState = scrollState;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollState == SCROLL_STATE_FLING) {
            view.getChildCount();
        }
    }

    /**
     * Sent with no delay; the message carries the adapter, so the handler needs no reference to
     * this object.
     */
    private void postUpdate() {
        final Handler handler = mScrollHandler;
        final Object obj = mAdapter != null ? mAdapter : mExpandableAdapter;
        Message message = handler.obtainMessage(MESSAGE_UPDATE, obj);
        handler.removeMessages(MESSAGE_UPDATE);
        mPendingCoversUpdate = true;
        handler.sendMessage(message);
    }

    /**
     * Static, so queued messages do not hold the ScrollManager; the no-argument Handler binds to
     * the looper of the thread that creates the ScrollManager, which must have one.
     */
    private static class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE:
                    // Any obj that is not a BaseAdapter is cast to BaseExpandableListAdapter.
                    if(msg.obj instanceof BaseAdapter) {
                        ((BaseAdapter) msg.obj).notifyDataSetChanged();
                    } else {
                        ((BaseExpandableListAdapter) msg.obj).notifyDataSetChanged();
                    }
                    break;
            }
        }
    }
}
