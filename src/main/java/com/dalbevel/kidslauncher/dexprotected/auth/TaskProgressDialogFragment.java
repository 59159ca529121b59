/*
 * Ties one modal progress dialog to one task loader. Builder.show sets loader, message and
 * listener straight on a new fragment and shows it under a fixed tag. onCreate then registers with
 * the fragment's LoaderManager, which asks onCreateLoader and gets that same loader. The result or
 * a cancel is passed on to the listener.
 */
package com.dalbevel.kidslauncher.dexprotected.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows a progress dialog while a task loader runs through this fragment's LoaderManager. The
 * result goes to the listener's onLoadFinished and the dialog closes; a cancel by the user cancels
 * the loader and goes to onCancelLoad.
 */
public class TaskProgressDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Object> {

    private static final int LOADER_ID = 0;
    private static final String TAG = "task_progress_dialog";

    /**
     * These three are set only by Builder.show and are not kept in a Bundle; onCancel and
     * onLoadFinished check for null before use.
     */
    private AbstractTaskLoader mLoader;
    private String mMessage;
    private ITaskLoaderListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed id 0: if this fragment's LoaderManager already holds a loader with that id, it is
        // reused and onCreateLoader is not called again.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(mMessage);
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mLoader != null) {
            // The loader is marked canceled and asked to stop before the listener hears of the
            // cancel.
            mLoader.setCanceled(true);
            mLoader.cancelLoad();
        }
        if (mListener != null) {
            mListener.onCancelLoad();
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (mListener != null) {
            mListener.onLoadFinished(data);
        }
        // Allows state loss so that a result arriving after the activity has saved its state still
        // closes the dialog without an IllegalStateException.
        dismissAllowingStateLoss();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    public static class Builder {
        private final AppCompatActivity mActivity;
        private final AbstractTaskLoader mLoader;
        private final String mMessage;
        /**
         * By default a back press runs onCancel; passing false makes the dialog stay until the
         * load finishes.
         */
        private boolean mCancelable = true;
        private ITaskLoaderListener mListener;

        public Builder(AppCompatActivity activity, AbstractTaskLoader loader, String message) {
            mActivity = activity;
            mLoader = loader;
            mMessage = message;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setTaskLoaderListener(ITaskLoaderListener listener) {
            mListener = listener;
            return this;
        }

        public TaskProgressDialogFragment show() {
            TaskProgressDialogFragment fragment = new TaskProgressDialogFragment();
            fragment.mLoader = mLoader;
            fragment.mMessage = mMessage;
            fragment.mListener = mListener;
            fragment.setCancelable(mCancelable);
            // show commits a fragment transaction, so onCreate, and with it the load, runs after
            // this method returns.
            fragment.show(mActivity.getSupportFragmentManager(), TAG);
            return fragment;
        }
    }
}
