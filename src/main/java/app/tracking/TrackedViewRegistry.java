/*
 * Shared singleton holding two lists: activeViews receive state and lock bridge calls, windowViews
 * drive focus checks and last-active dates.
 */
package app.tracking;

import java.util.ArrayList;

import views.TrackedView;

public final class TrackedViewRegistry {
    public static final TrackedViewRegistry INSTANCE = new TrackedViewRegistry();
    public final ArrayList<TrackedView> activeViews = new ArrayList<>();
    public final ArrayList<TrackedView> windowViews = new ArrayList<>();
}
