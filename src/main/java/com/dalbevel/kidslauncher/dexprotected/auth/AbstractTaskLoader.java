/*
 * Base for background tasks run through the support AsyncTaskLoader with an Object result. It
 * caches the last delivered result, so a restarted loader hands it back at once and reloads only
 * when nothing is cached or the content has changed. Subclasses keep their input Bundle via
 * getArguments and setArguments. They can report progress or text to an optional Handler, and the
 * static getters decode those Messages on the receiving side.
 */
package com.dalbevel.kidslauncher.dexprotected.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.AsyncTaskLoader;

public abstract class AbstractTaskLoader extends AsyncTaskLoader<Object> {
    /**
     * Task type codes, plus the Bundle keys under which subclasses store the type, the result and
     * the error.
     */
    public static final int TYPE_LOGOUT = 1;
    public static final int TYPE_REMOTE = 2;
    public static final int TYPE_IS_PREMIUM = 3;
    public static final int TYPE_ENABLE_PREMIUM = 4;
    public static final int TYPE_RESET = 5;
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_ERROR = "extra_error";


    /**
     * Message.what codes: publishProgress sends 1 and publishMessage sends 2.
     */
    public static int MSGCODE_PROGRESS = 1;
    public static int MSGCODE_MESSAGE = 2;


    public abstract Bundle getArguments();

    public abstract void setArguments(Bundle arguments);

    private Handler handler;
    private Object data;
    private boolean canceled = false;

    protected AbstractTaskLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // The cached result is redelivered first, and a load is forced only when none is cached or
        // takeContentChanged reports a change. This keeps a plain restart from running the task
        // again.
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    protected void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load and drops the cached result, so the next start loads afresh.
        onStopLoading();
        data = null;

    }

    public static int getProgressValue(Message msg) {
        // Meaningful only for MSGCODE_PROGRESS messages, which carry the value in arg1.
        return msg.arg1;
    }

    public static String getMessageValue(Message msg) {
        Bundle data = msg.getData();
        // Returns null for a message sent without the "message" key, such as a progress message.
        if (data.containsKey("message")) {
            return data.getString("message");
        }
        return null;
    }

    protected void publishMessage(String message) {
        // With no Handler set, the text is dropped; publishProgress does the same for progress.
        if (handler != null) {
            Bundle data = new Bundle();
            data.putString("message", message);
            Message msg = new Message();
            msg.setData(data);
            msg.what = MSGCODE_MESSAGE;
            handler.sendMessage(msg);
        }
    }

    protected void publishProgress(int progress) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGCODE_PROGRESS;
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void deliverResult(Object data) {
        if (isReset()) { //the loader has already been reset
            return;
        }
        // Caching the result here is what lets onStartLoading redeliver it later.
        this.data = data;
        super.deliverResult(data);
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

}
