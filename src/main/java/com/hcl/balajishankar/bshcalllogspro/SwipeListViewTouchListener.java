package com.hcl.balajishankar.bshcalllogspro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Touch listener that lets a list row be dragged sideways to reveal a back view, and runs the
 * configured action once the drag passes half the row width.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

    /**
     * These are the codes SetSwipeAction accepts. Any other value leaves the back view's drawable
     * and text unchanged.
     */
    private static final int SWIPE_ACTION_CALL = 1;
    private static final int SWIPE_ACTION_SMS = 2;
    private static final int SWIPE_ACTION_DELETE = 3;

    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationLongerTime;
    private long mAnimationShorterTime;

    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

    private ListView mListView;
    private OnSwipeActionCallback mSwipeCallback;
    private boolean mPaused;

    // Fixed properties
    private int mSwipeLeftAction;
    private int mSwipeRightAction;
    private int mSwipeColor;

    // Transient properties
    private int mDownPosition;
    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private View mDownView;
    private View mFrontView;
    private View mBackView;

    private Context mContext;
    private String mAppTheme = "Light";

    /**
     * The callback interface used by the SwipeListView to inform it of which
     * action has to be performed when a row is swiped.
     */
    public interface OnSwipeActionCallback {
        void onSwipeAction(View view, boolean leftSwipe);
    }

    /**
     * Constructs a new swipeable touch listener for the given list view.
     *
     * @param listView         The list view whose items should be swipeable.
     * @param callback         The callback to be invoked when a list view item is swiped.
     */
    public SwipeListViewTouchListener(ListView listView, OnSwipeActionCallback callback, Context context) {
        // Cache ViewConfiguration and system-wide constant values
        ViewConfiguration viewConfiguration = ViewConfiguration.get(listView.getContext());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The drag threshold is one eighth of the screen's shorter side. A 1080 px wide portrait
        // screen gives 135 px. Landscape uses the height, which is then the short side.
        mSlop = metrics.widthPixels / 8;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSlop = metrics.heightPixels / 8;
        }
        mMinFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        // The slide-out takes 750 ms. The 1 ms reset makes the row snap back almost instantly.
        mAnimationLongerTime = 750;
        mAnimationShorterTime = 1;

        mListView = listView;
        mSwipeCallback = callback;
        mContext = context;
        mPaused = false;

        // By default a left swipe sends an SMS and a right swipe calls.
        mSwipeLeftAction = SWIPE_ACTION_SMS;
        mSwipeRightAction = SWIPE_ACTION_CALL;

        //Initialize Default Theme
        //Retrieve Selected Theme from Preferences
        SharedPreferences themePreferences = context.getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE);
        mAppTheme = themePreferences.getString("AppTheme", "Light");
        if (mAppTheme.contains("Light")) {
            mSwipeColor = ContextCompat.getColor(context, R.color.colorLightSwipe);
        } else if (mAppTheme.contains("Dark")) {
            mSwipeColor = ContextCompat.getColor(context, R.color.colorDarkSwipe);
        }
        //Apply user selected theme
        switch (mAppTheme) {
            case "Dark":
                mSwipeColor = ContextCompat.getColor(context, R.color.colorDarkSwipe);
                break;
            case "Light":
                mSwipeColor = ContextCompat.getColor(context, R.color.white);
                break;
            case "Light_Teal":
                mSwipeColor = ContextCompat.getColor(context, R.color.teal_50);
                break;
            case "Light_Purple":
                mSwipeColor = ContextCompat.getColor(context, R.color.purple_50);
                break;
            case "Light_Pink":
                mSwipeColor = ContextCompat.getColor(context, R.color.pink_50);
                break;
            case "Light_Indigo":
                mSwipeColor = ContextCompat.getColor(context, R.color.indigo_50);
                break;
        }
    }

    /**
     * Set's a preset for the touch listener how it should react based on some user preferences
     *
     * @param swipeLeftAction  The action to perform when the user swipes left e.g. Call or SMS
     * @param swipeRightAction The action to perform when the user swipes right e.g. Call or SMS
     */
    public void SetSwipeAction(int swipeLeftAction, int swipeRightAction) {
        this.mSwipeLeftAction = swipeLeftAction;
        this.mSwipeRightAction = swipeRightAction;
    }

    /**
     * Depending on swipe left or swipe right this function loads the appropriate drawable for the revealed view.
     *
     * @param swipeRight True if the user swiped to the right, false if to the left
     */
    private void SetSwipeViewDrawable(boolean swipeRight) {
        if (swipeRight) {
            SetViewDrawable(mSwipeRightAction);
        } else {
            SetViewDrawable(mSwipeLeftAction);
        }
    }

    /**
     * Sets the drawable and text of the back view revealed by the swipe depending on the given action.
     *
     * @param action The action to set the correct drawable
     */
    private void SetViewDrawable(int action) {
        // setBackground only exists from API 16, so older devices use setBackgroundDrawable.
        @SuppressWarnings("deprecation") int sdkVersion = Build.VERSION.SDK_INT;
        if (action == SWIPE_ACTION_CALL) {
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                mBackView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.swipe_call_green));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBackView.setBackground(mContext.getResources().getDrawable(R.drawable.swipe_call_green));
            }
            ((TextView) mBackView.findViewById(R.id.txtCallSms)).setText(R.string.call);

        } else if (action == SWIPE_ACTION_SMS) {
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                mBackView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.swipe_message_orange));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBackView.setBackground(mContext.getResources().getDrawable(R.drawable.swipe_message_orange));
            }
            ((TextView) mBackView.findViewById(R.id.txtCallSms)).setText(R.string.message);
        } else if (action == SWIPE_ACTION_DELETE) {
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                mBackView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.swipe_delete_red));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBackView.setBackground(mContext.getResources().getDrawable(R.drawable.swipe_delete_red));
            }
            ((TextView) mBackView.findViewById(R.id.txtCallSms)).setText(R.string.delete);
        }
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe
     * gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Returns an ScrollListener object that pauses touch events when the user
     * scrolls, and resumes them when the scrolling stopped. You have to apply
     * this listener on your ListView like
     * this:<code>myListView.setOnScrollListener(touchListener.makeScrollListener());</code>.
     *
     * @return Scroll Listener
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        // Swipes are ignored while the user drags the list to scroll. They resume once the list is
        // idle or flinging.
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    setEnabled(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the swipe handling needs no information from this method
            }
        };
    }

    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        // The width is read on the first touch because the list may not be laid out when the
        // listener is built. It is re-read as long as it is still 0 or 1.
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }

                // find the child view that was touched
                // (perform a hit test)
                Rect rect = new Rect();
                int childCount = mListView.getChildCount();
                int[] listViewCoordinates = new int[2];
                mListView.getLocationOnScreen(listViewCoordinates);
                // Subtracting the list's screen position puts the touch in the list's own
                // coordinates, which is the frame getHitRect uses for child rows.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;

                for (int i = 0; i < childCount; i++) {
                    child = mListView.getChildAt(i);
                    // skip other views like header & footer views
                    if (child.getId() == R.id.listRow) {
                        child.getHitRect(rect);
                        if (rect.contains(x, y)) {
                            mDownView = child;
                            mFrontView = mDownView.findViewById(R.id.front);
                            mBackView = mDownView.findViewById(R.id.back);
                            // A hit row without both a front and a back view does not end the
                            // search.
                            if (mDownView != null && mFrontView != null && mBackView != null) {
                                break;
                            }
                        }
                    }
                }

                if (mDownView != null && mFrontView != null && mBackView != null) {
                    mDownX = motionEvent.getRawX();

                    // If the position lookup throws, no velocity tracker is started, so MOVE and
                    // UP events for this gesture are skipped.
                    try {
                        mDownPosition = mListView.getPositionForView(mDownView);
                    } catch (NullPointerException e) {
                        return false;
                    }

                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // The DOWN event is forwarded so the list can still handle taps and highlighting.
                // Returning true keeps the rest of the gesture coming here.
                view.onTouchEvent(motionEvent);
                return true;
            }

            // A cancel, when a parent takes the gesture over, ends it as a short swipe does: the
            // row slides back and the per-gesture state is reset.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (mBackView != null && mFrontView != null) {
                    // This clears the swipe colour that ACTION_MOVE put on the front view.
                    mFrontView.setBackgroundColor(Color.TRANSPARENT); //clear swipe background when not swiping
                }

                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // With 1000 as the unit, velocities are in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = Math.abs(mVelocityTracker.getXVelocity());
                float velocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean swipe = false;
                boolean swipeRight = false;

                // only a swipe over half the row width, ended by lifting the finger, completes the action
                if (Math.abs(deltaX) > mViewWidth / 2 && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    swipe = true;
                    swipeRight = (deltaX > 0);
                }
                // A swipe completes only if the drag also crossed the slop during ACTION_MOVE.
                if (swipe && mSwiping) {
                    //complete swipe out
                    final View downView = mDownView; //avoid strange onSwipeAction when swiping fast left and right
                    final View frontView = mFrontView; //avoid strange onSwipeAction when swiping fast left and right
                    final View backView = mBackView; //avoid strange onSwipeAction when swiping fast left and right
                    // The front view slides a full width off and fades out. It then snaps back,
                    // and the callback fires only after that snap completes.
                    mFrontView.animate().translationX(swipeRight ? mViewWidth : -mViewWidth).alpha(0).setDuration(mAnimationLongerTime).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            //reset to default
                            frontView.animate().translationX(0).alpha(1).setDuration(mAnimationShorterTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // A right swipe reports leftSwipe as false, and a left swipe
                                    // reports it as true.
                                    if (deltaX > 0) {
                                        if (frontView != null) {
                                            //perform swipe right action
                                            mSwipeCallback.onSwipeAction(downView, false);
                                        }
                                    } else {
                                        if (frontView != null) {
                                            //perform swipe left action
                                            mSwipeCallback.onSwipeAction(downView, true);
                                        }
                                    }
                                }
                            });
                            //hide the back view
                            backView.setVisibility(View.GONE);
                        }
                    });
                } else {
                    //not enough open, complete swipe back
                    mFrontView.setVisibility(View.VISIBLE);
                    // Clearing the listener stops the completion listener from an earlier swipe on
                    // this view's animator from firing again.
                    mFrontView.animate().translationX(0).alpha(1).setDuration(mAnimationShorterTime).setListener(null);
                    mBackView.setVisibility(View.GONE);
                }
                // Reset the per-gesture state so the next ACTION_DOWN starts clean.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownX = 0;
                mDownView = null;
                mBackView = null;
                mFrontView = null;
                mDownPosition = ListView.INVALID_POSITION;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;

                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // This stops the list from taking the gesture over for vertical scrolling
                    // while the row is dragged.
                    mListView.requestDisallowInterceptTouchEvent(true);

                    //cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The cancel keeps the pointer index bits of the original event, so the list
                    // drops its pressed state for the same pointer.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex()
                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);
                }

                if (mSwiping) {
                    mBackView.setVisibility(View.VISIBLE); //show back view on swipe
                    mFrontView.setBackgroundColor(mSwipeColor);
                    mFrontView.setTranslationX(deltaX);
                    // Alpha reaches 0 at half the width. On a 1000 px row, a 250 px drag gives 0.5
                    // and a 500 px drag gives 0.
                    mFrontView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));

                    // The drawable is set on every move, so reversing direction mid-drag switches
                    // between the left and right action.
                    if (deltaX > 0) {
                        SetSwipeViewDrawable(true);
                    } else {
                        SetSwipeViewDrawable(false);
                    }

                    return true;
                }
                break;
            }
        }
        return false;
    }
}
