package com.bradanix.beacon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A {@link android.widget.ListView} that calls its {@link OnRefreshListener} once when it is
 * dragged down past a threshold while its first row shows at the top. No header is added, so
 * item positions stay indexes into the adapter's data.
 */
public class PullToRefreshListView extends ListView {

    /** Pull distance, in dp, that starts a refresh. */
    private static final int PULL_THRESHOLD_DP = 60;

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean pulled;
    private float startY;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Ends the refreshing state, so the next pull refreshes again.
     */
    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            startY = ev.getY();
            pulled = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // The distance counts from the moment the first row reached the top.
            if (!isAtTop()) {
                startY = ev.getY();
            } else if (ev.getY() - startY > PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density) {
                pulled = true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (pulled && !refreshing && onRefreshListener != null) {
                refreshing = true;
                onRefreshListener.onRefresh();
            }
            pulled = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            pulled = false;
            break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
