/*
 * Stand-in for the analytics and remote-config services (servers that cannot be had here): events
 * are dropped, user properties kept in memory, and a remote-config fetch completes, unsuccessfully.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
