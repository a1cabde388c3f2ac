/*
 * Stand-in for Google Play services' tasks, which no registry serves: called with a task's failure.
 * Only the members that the till calls.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
