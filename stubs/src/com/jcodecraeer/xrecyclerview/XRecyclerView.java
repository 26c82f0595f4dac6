/*
 * Stand-in for XRecyclerView (com.jcodecraeer:xrecyclerview), which no registry here serves: a plain
 * RecyclerView with pull-to-refresh and pull-to-load-more gestures, no header or footer views.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class XRecyclerView extends RecyclerView {

    /**
     * onRefresh() follows a pull down from the top, onLoadMore() a pull past the end.
     */
    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private LoadingListener loadingListener;
    private boolean loadingMoreEnabled = true;
    private boolean refreshing;
    private float downY;
    private final int pullDistance;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
    }

    /**
     * Ends the refresh that the last pull down started, so the next pull can start another.
     */
    public void refreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP && loadingListener != null) {
            float pulled = e.getY() - downY;
            if (pulled > pullDistance && !canScrollVertically(-1) && !refreshing) {
                refreshing = true;
                loadingListener.onRefresh();
            } else if (pulled < -pullDistance && !canScrollVertically(1) && loadingMoreEnabled) {
                loadingListener.onLoadMore();
            }
        }
        return super.onTouchEvent(e);
    }
}
