/*
 * Stand-in for Google Play services' tasks, which no registry serves: called when a task ends either way.
 * Only the members that the till calls.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
