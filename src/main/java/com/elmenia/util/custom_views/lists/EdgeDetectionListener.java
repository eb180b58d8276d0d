package com.elmenia.util.custom_views.lists;

/**
 * This interface is used to declare a method to be called when edges of a scrolled view
 * are detected.  The most common example is to check when the user has scrolled to the
 * bottom of a list so they can load more data.
 */
public interface EdgeDetectionListener {

    /**
     * These are the only values passed as the edge argument of handleEdge, so compare against them
     * rather than literals.
     */
    public static final int BOTTOM = 0;
    public static final int TOP = 1;

    /**
     * The user has scrolled to the edge of the view.
     *
     * @param edge The edge that is detected, BOTTOM or TOP
     */
    public void handleEdge(int edge);

}
