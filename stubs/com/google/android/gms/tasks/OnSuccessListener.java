/*
 * Stand-in for Google Play services' tasks, which no registry serves: called with a task's result.
 * Only the members that the till calls.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
