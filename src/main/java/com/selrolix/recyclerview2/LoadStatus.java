package com.selrolix.recyclerview2;

/**
 * Load state of a {@link RecyclerView2}: pull-to-refresh, load-more and their results.
 */
public enum LoadStatus {
    /** Idle; more data can be loaded. */
    STATUS_NORMAL,
    /** A pull-to-refresh is in progress. */
    STATUS_REFRESHING,
    /** A load-more is in progress. */
    STATUS_LOADING_MORE,
    /** The last load failed. */
    STATUS_LOAD_FAILED,
    /** There is no more data to load. */
    STATUS_NO_MORE_DATA,
    /** The last load succeeded and more data is available. */
    STATUS_LOAD_SUCCESS_HAVE_MORE_DATA,
    /** The last load succeeded and there is no more data. */
    STATUS_LOAD_SUCCESS_NO_MORE_DATA
}
