package com.selvifen.zoocast.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Gesture interceptor for FrameLayout.
 * Detects horizontal swipes and delegates them to a target ViewPager2.
 */
public class GestureInterceptorFrameLayout extends FrameLayout {
    private static final String TAG = "GestureInterceptor";
    
    // Threshold for triggering a page switch (30% of view width)
    private static final float SWIPE_THRESHOLD_RATIO = 0.3f;
    
    // Velocity threshold for fast swipes
    private static final float VELOCITY_THRESHOLD = 500f;
    
    // System touch slop
    private float touchSlop;
    
    // Gesture state
    private float initialX, initialY;
    private boolean isHorizontalDrag = false;
    private boolean isDragStarted = false;
    private boolean isFakeDragging = false;
    
    // Current drag offset
    private float currentHorizontalOffset = 0f;
    
    // Last touch position (for incremental fake drag)
    private float lastX = 0f;
    
    // Target ViewPager2 for standard FakeDrag
    private ViewPager2 targetHorizontalPager;
    
    // Listener callback
    private OnHorizontalSwipeListener swipeListener;
    
    // Control panel top boundary (set by the hosting Activity)
    private float controlPanelTop = Float.MAX_VALUE;
    
    // When true, onInterceptTouchEvent always returns false and no touch events are intercepted.
    private boolean disableHorizontalIntercept = false;
    
    /**
     * Callback order per gesture: onHorizontalDrag(0) when the drag is claimed, then
     * onHorizontalDrag(offset) on each move. On release come onHostWillChange and onSwipeLeft or
     * onSwipeRight if the page changes, and finally onDragReset.
     */
    public interface OnHorizontalSwipeListener {
        // Called when the drag gesture ends, whether or not a page switch was triggered
        void onDragReset();
        // Called continuously during horizontal swipe gesture (for animation)
        void onHorizontalDrag(float offsetX);
        // Called with the target page index when a page switch is triggered
        void onHostWillChange(int targetPageIndex);
        // Called when user swipes left (next page)
        void onSwipeLeft();
        // Called when user swipes right (previous page)
        void onSwipeRight();
    }
    
    public GestureInterceptorFrameLayout(Context context) {
        super(context);
        init(context);
    }
    
    public GestureInterceptorFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public GestureInterceptorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    private void init(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Distance in pixels, already scaled for screen density, that a finger must move before
        // the gesture counts as a drag.
        touchSlop = vc.getScaledTouchSlop();
    }
    
    public void setTargetHorizontalPager(ViewPager2 pager) {
        this.targetHorizontalPager = pager;
    }
    
    public void setOnHorizontalSwipeListener(OnHorizontalSwipeListener listener) {
        this.swipeListener = listener;
    }
    
    /**
     * Set the Y coordinate of the control panel top edge.
     * Gestures starting below this line will not trigger horizontal swipe.
     */
    public void setControlPanelTop(float y) {
        // Compared with the raw screen Y of the down event, so y must be in screen coordinates,
        // not relative to this layout.
        this.controlPanelTop = y;
    }
    
    /**
     * Disable touch interception.
     * When true, this layout will not consume horizontal swipe gestures.
     */
    public void setDisableHorizontalIntercept(boolean disable) {
        this.disableHorizontalIntercept = disable;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If interception is disabled, let children receive all events
        if (disableHorizontalIntercept) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates keep the deltas stable even if this layout is translated
                // while the finger moves.
                initialX = ev.getRawX();
                initialY = ev.getRawY();
                lastX = ev.getRawX();
                isHorizontalDrag = false;
                isDragStarted = false;
                currentHorizontalOffset = 0f;
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (!isDragStarted) {
                    float deltaX = ev.getRawX() - initialX;
                    float deltaY = ev.getRawY() - initialY;
                    
                    // Direction is decided once, when either axis first passes the slop. Later
                    // moves skip this block for the rest of the gesture.
                    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        isDragStarted = true;
                        // A drag is horizontal only when |dx| exceeds 1.5 x |dy|. dx 30 with dy 20
                        // stays vertical, while dx 31 with dy 20 is horizontal.
                        isHorizontalDrag = Math.abs(deltaX) > Math.abs(deltaY) * 1.5f;
                        
                        // Check if gesture started in control panel region
                        boolean startedInControlPanel = initialY > controlPanelTop;
                        
                        if (isHorizontalDrag && targetHorizontalPager != null && !startedInControlPanel) {
                            try {
                                if (!targetHorizontalPager.isFakeDragging()) {
                                    targetHorizontalPager.beginFakeDrag();
                                    isFakeDragging = true;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to begin fake drag: " + e.getMessage());
                            }
                            
                            if (swipeListener != null) {
                                swipeListener.onHorizontalDrag(0);
                            }
                            
                            // Returning true takes over the gesture: children get ACTION_CANCEL
                            // and later events go to onTouchEvent.
                            return true;
                        } else {
                            // Vertical gestures, gestures with no pager, and gestures starting
                            // below controlPanelTop are left to the children for the whole
                            // gesture.
                            isHorizontalDrag = false;
                        }
                    }
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isHorizontalDrag) {
                    return true;
                }
                break;
        }
        
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isHorizontalDrag) {
            return super.onTouchEvent(event);
        }
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Continuous swipe tracking with finger
                float rawX = event.getRawX();
                // Positive when the finger moves left: 200 to 180 gives 20 and fakeDragBy(-20). On
                // the first move lastX is still the down position, so that step also covers the
                // distance travelled inside the slop.
                float incrementalDeltaX = lastX - rawX;
                
                lastX = rawX;
                // Total offset from the down point. Negative means a leftward swipe.
                currentHorizontalOffset = event.getRawX() - initialX;
                
                if (swipeListener != null) {
                    swipeListener.onHorizontalDrag(currentHorizontalOffset);
                }
                
                if (targetHorizontalPager != null && targetHorizontalPager.isFakeDragging()) {
                    try {
                        targetHorizontalPager.fakeDragBy(-incrementalDeltaX);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to fake drag: " + e.getMessage());
                    }
                }
                return true;
                    
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleSwipeEnd();
                return true;
        }
        
        return super.onTouchEvent(event);
    }
    
    private void handleSwipeEnd() {
        // Returns before onDragReset, so without a pager no end callbacks fire.
        if (targetHorizontalPager == null) {
            resetState();
            return;
        }
        
        int currentItem = targetHorizontalPager.getCurrentItem();
        int targetItem = currentItem;
        
        float screenWidth = getWidth();
        float threshold = screenWidth * SWIPE_THRESHOLD_RATIO;
        boolean shouldSwitch = false;
        
        // Determine if swipe should trigger a page switch
        if (Math.abs(this.currentHorizontalOffset) > threshold) {
            shouldSwitch = true;
        } else {
            // This is not a time-based velocity: offset / 0.3 > 500 means |offset| > 150 px. For
            // views wider than 500 px it is the lower bar. On a 1080 px view, 200 px misses the
            // 324 px threshold but still switches.
            float velocityProxy = this.currentHorizontalOffset / (SWIPE_THRESHOLD_RATIO);
            if (Math.abs(velocityProxy) > VELOCITY_THRESHOLD) {
                shouldSwitch = true;
            }
        }
        
        // Calculate target page
        if (shouldSwitch) {
            if (currentHorizontalOffset < 0) {
                // Swipe left: next page
                int nextItem = currentItem + 1;
                // At either end the target stays the current page, so no page change or swipe
                // callback follows.
                if (nextItem < targetHorizontalPager.getAdapter().getItemCount()) {
                    targetItem = nextItem;
                }
            } else {
                // Swipe right: previous page
                int prevItem = currentItem - 1;
                if (prevItem >= 0) {
                    targetItem = prevItem;
                }
            }
        }
        
        // The fake drag is ended before setCurrentItem, so the smooth scroll starts from a pager
        // that is no longer being dragged.
        if (targetHorizontalPager.isFakeDragging()) {
            try {
                targetHorizontalPager.endFakeDrag();
            } catch (Exception e) {
                Log.e(TAG, "Failed to end fake drag: " + e.getMessage());
            }
        }
        isFakeDragging = false;
        
        // Trigger page switch if needed
        if (shouldSwitch && targetItem != currentItem) {
            targetHorizontalPager.setCurrentItem(targetItem, true);
            if (swipeListener != null) {
                swipeListener.onHostWillChange(targetItem);
                if (currentHorizontalOffset < 0) {
                    swipeListener.onSwipeLeft();
                } else {
                    swipeListener.onSwipeRight();
                }
            }
        }
        
        // Notify drag reset in all cases
        if (swipeListener != null) {
            swipeListener.onDragReset();
        }
        
        resetState();
    }
    
    /**
     * initialX, initialY and lastX are left as they are. The next ACTION_DOWN sets them.
     */
    private void resetState() {
        isHorizontalDrag = false;
        isDragStarted = false;
        currentHorizontalOffset = 0f;
        isFakeDragging = false;
    }
}
