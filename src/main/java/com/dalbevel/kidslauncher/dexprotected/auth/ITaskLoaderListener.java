/*
 * Callback for a task's finished result or for its cancellation; Type names the task kinds.
 */
package com.dalbevel.kidslauncher.dexprotected.auth;

public interface ITaskLoaderListener {
    void onLoadFinished(Object o);

    void onCancelLoad();

    enum Type {REMOTE_CONTROL_TASK, LOGOUT_TASK, AUTH_TASK}
}
