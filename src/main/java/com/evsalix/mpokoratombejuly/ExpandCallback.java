/*
 * Single-method listener that is handed one ExpandResult when an expansion finishes.
 */
package com.evsalix.mpokoratombejuly;

public interface ExpandCallback {
    void onExpanded(ExpandResult result);
}
