package me.saket.inboxrecyclerview.page;

/** Stand-in for InboxRecyclerView's InterceptResult (me.saket:inboxrecyclerview, not served here). */
public enum InterceptResult {
    INTERCEPTED,
    IGNORED
}
