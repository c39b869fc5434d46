/*
 * Shows a floating news ticker card in a system window above other apps and cycles through news
 * ids loaded from the database on a timer. Overlay owns the window, a Handler for timed callbacks
 * and the current position in the id list. OverlayViewHolder binds one NewsItem to the card and
 * runs its progress bar. OverlayOnTouchListener turns touches into swipes, long-press drags and
 * taps, and DoubleClickToOpenListener treats two taps as an open. loadNewsList must run before
 * showNewsOverlay, because showing and updating return early while the id list is null or empty.
 */
package ch.melvatro.tickingnews.plugin.service.overlay;

import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.StringRes;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.melvatro.tickingnews.R;
import ch.melvatro.tickingnews.plugin.MainActivity;
import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.model.NewsAppearance;
import ch.melvatro.tickingnews.plugin.model.NewsItem;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;
import ch.melvatro.tickingnews.plugin.util.ColorUtil;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Each shown item gets two timed callbacks: it is marked read at three quarters of its show
 * duration, and the next item appears at the full duration. Every path that changes or removes the
 * item cancels both before doing anything else.
 */
public class Overlay {

    /**
     * The first tap shows a hint and opens a 2000 ms window; a second tap inside it removes the
     * overlay and opens the item. Example: taps at t=0 and t=1500 open the item, while taps at t=0
     * and t=2500 just restart the window.
     */
    private class DoubleClickToOpenListener implements View.OnClickListener {

        /**
         * Used both as the double-tap window and as the delay before the hint fades on its own, so
         * the hint disappears exactly when a second tap stops counting.
         */
        public static final int DOUBLE_CLICK_DURATION = 2000;

        public final OverlayViewHolder mViewHolder;

        /**
         * Zero means no first tap is pending; because the current time in milliseconds is far
         * larger than 2000, a zero value never passes the double-tap check.
         */
        public long mLastClick;

        public Runnable mHideDoubleClickInfoRunnable = new Runnable() {

            @Override
            public void run() {
                hideDoubleClickInfo();
            }
        };

        public DoubleClickToOpenListener(OverlayViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {
            // Measures the time since the first tap; anything under the window counts as the
            // second tap of a pair.
            if (System.currentTimeMillis() - mLastClick < DOUBLE_CLICK_DURATION) {
                hideDoubleClickInfo();
                removeOverlay();
                openNews(mViewHolder.mNewsItem);
                // Cleared so that a third tap starts a new pair instead of opening again.
                mLastClick = 0;
            } else {
                mLastClick = System.currentTimeMillis();
                showDoubleClickInfo();

                // Earlier hide callbacks are removed first, so repeated single taps don't leave an
                // older callback that fades the hint before the current window ends.
                mHandler.removeCallbacks(mHideDoubleClickInfoRunnable);
                mHandler.postDelayed(mHideDoubleClickInfoRunnable, DOUBLE_CLICK_DURATION);
            }
        }

        private void showDoubleClickInfo() {
            mViewHolder.mDoubleClickInfo.setVisibility(View.VISIBLE);
            mViewHolder.mDoubleClickInfo.animate().alpha(1).start();
        }

        /**
         * Visibility changes only in the end action, so the hint stays visible while it fades and
         * takes no layout space afterwards.
         */
        private void hideDoubleClickInfo() {
            mViewHolder.mDoubleClickInfo.animate().alpha(0).withEndAction(new Runnable() {

                @Override
                public void run() {
                    mViewHolder.mDoubleClickInfo.setVisibility(View.GONE);
                }
            }).start();
        }

        /**
         * Called whenever a new item is bound, so a tap made on the previous item never counts
         * toward opening the new one; the hint is hidden at once, without animation.
         */
        public void reset() {
            mLastClick = 0;
            mViewHolder.mDoubleClickInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Long press, then drag, moves a copy of the card and saves a new vertical position. A
     * horizontal swipe farther than the dismiss distance changes the item, a vertical swipe that
     * far closes the overlay, and a short, quick touch is passed to the click listener.
     */
    private class OverlayOnTouchListener implements View.OnTouchListener {

        /**
         * The axis is locked by isDirection on the first movement past the touch slop and stays
         * fixed for the rest of the gesture.
         */
        private static final int DIRECTION_HORIZONTAL = 1;
        private static final int DIRECTION_NOT_SET = 0;
        private static final int DIRECTION_VERTICAL = 2;

        private int mSlideDirection = DIRECTION_NOT_SET;

        private Runnable mLongClickRunnable = new LongClickRunnable();

        private View mMovingView;
        private CardView mMovingViewCard;

        /**
         * A value of -1 marks a gesture that was abandoned after its axis changed; moves are
         * ignored until the next ACTION_DOWN sets real coordinates.
         */
        private float mStartX;
        private float mStartY;
        private View.OnClickListener mOnClickListener;
        private int mMoveOriginalY;
        private boolean mIsLongClick;

        private long mDownTime;


        private int mMinScrollDistance;
        private final View mRootView;
        private int mDismissDistanceX;

        public OverlayOnTouchListener(View rootView) {
            mRootView = rootView;
            // Movement up to the system touch slop still counts as a tap, and only movement beyond
            // it cancels the pending long press.
            mMinScrollDistance = ViewConfiguration.get(mRootView.getContext()).getScaledTouchSlop();
            mDismissDistanceX = Overlay.this.mContext.getResources().getDimensionPixelSize(R.dimen.tn_dismiss_distance);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The offsets are measured from the last ACTION_DOWN, so on release they cover the
            // whole gesture; on ACTION_DOWN itself they are computed but not used.
            float dx = event.getX() - mStartX;
            float dy = event.getY() - mStartY;
            double distance = Math.sqrt(dx * dx + dy * dy);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartX = event.getX();
                    mStartY = event.getY();

                    mIsLongClick = false;
                    mDownTime = System.currentTimeMillis();

                    // The long press fires unless movement past the slop or ACTION_UP removes it
                    // first.
                    mRootView.postDelayed(mLongClickRunnable, LONG_PRESS_TIMEOUT);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mStartX != -1) {
                        if (mIsLongClick) {
                            // During a drag only the separate full-screen copy moves, because the
                            // real overlay has been made fully transparent by LongClickRunnable.
                            mMovingViewCard.setTranslationY(dy);
                        } else {
                            // Example: with a slop of 8 px, dx=6 and dy=6 give a distance of about
                            // 8.49, so the touch counts as movement rather than a tap.
                            if (distance > mMinScrollDistance) {
                                mRootView.removeCallbacks(mLongClickRunnable);

                                // Whichever axis dominates first is locked. If the other axis
                                // later dominates, the gesture is dropped and both translations
                                // are reset. Horizontal motion never moves the view, and vertical
                                // motion slides the window content.
                                if (Math.abs(dx) > Math.abs(dy) && isDirection(DIRECTION_HORIZONTAL)) {
                                    //horizontal swipe is handled on release
                                } else if (Math.abs(dx) < Math.abs(dy) && isDirection(DIRECTION_VERTICAL)) {
                                    mRootView.setTranslationY(dy);
                                } else {
                                    //direction changed, reset the gesture
                                    mStartX = -1;
                                    mStartY = -1;

                                    mRootView.setTranslationX(0);
                                    mRootView.setTranslationY(0);
                                    mSlideDirection = DIRECTION_NOT_SET;
                                }
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    // A tap needs both a release before the long-press timeout and a total
                    // movement under the slop.
                    if (System.currentTimeMillis() - mDownTime < LONG_PRESS_TIMEOUT && distance < mMinScrollDistance) {
                        handleClick();
                    }
                    mRootView.removeCallbacks(mLongClickRunnable);

                    if (mIsLongClick) {
                        // The new window y is the original y plus the drag offset; for example, y
                        // 1200 dragged by -300 becomes 900. The value is saved so that the
                        // recreated overlay reads it in showOverlay.
                        int y = mMoveOriginalY + (int) dy;

                        mPreferences.setOverlayPosition(new Point(0, y));

                        removeMovingView();

                        removeOverlay();
                        // Recreating the overlay shows the item at the unchanged mCurrentPosition
                        // and starts fresh timers, since the long press had stopped them.
                        showNewsOverlay();

                    } else if (mSlideDirection == DIRECTION_HORIZONTAL &&
                            Math.abs(dx) > mDismissDistanceX) {
                        // A swipe right goes to the previous item. A swipe left first marks the
                        // current item read and saves it, then advances. updateOverlayNews wraps
                        // the position into range.
                        if (dx > 0) {
                            //previous news
                            mCurrentPosition--;
                        } else {
                            //next news
                            mOverlayViewHolder.mNewsItem.setRead(true);
                            TickingNewsDatabase.save(mOverlayViewHolder.mNewsItem);

                            mCurrentPosition++;
                        }

                        updateOverlayNews();

                    } else if (mSlideDirection == DIRECTION_VERTICAL &&
                            Math.abs(dy) > mDismissDistanceX) {

                        // A vertical dismiss uses the same pixel threshold as a horizontal one.
                        removeOverlay();
                    } else {
                        //reset position
                        mRootView.setTranslationY(0);
                    }

                    // Clearing the axis and the start point here makes every gesture begin
                    // unlocked at the next ACTION_DOWN.
                    mSlideDirection = DIRECTION_NOT_SET;
                    mStartX = -1;
                    mStartY = -1;
                    break;
            }

            return false;
        }


        /**
         * The first call locks the given axis and returns true; later calls return true only for
         * that same axis.
         */
        private boolean isDirection(int slideDirection) {
            if (mSlideDirection == DIRECTION_NOT_SET) {
                mSlideDirection = slideDirection;
            } else if (mSlideDirection != slideDirection) {
                return false;
            }
            return true;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }

        /**
         * This relies on setOnClickListener having been called beforehand, which the view holder
         * does in its constructor.
         */
        private void handleClick() {
            mOnClickListener.onClick(mRootView);
        }

        /**
         * Inflates the normal ticker layout as a full-screen window and places its card with the
         * same gravity, y and height as the real overlay window, so the copy starts exactly over
         * the hidden card.
         */
        private void addMovingView() {
            mMovingView = LayoutInflater.from(Overlay.this.mContext).inflate(R.layout.overlay_ticker, null);
            mMovingViewCard = mMovingView.findViewById(R.id.cardview);
            // Zero means no colour was set, so the layout's own card background is kept.
            if (mMovingCardBackgroundColor != 0) {
                mMovingViewCard.setCardBackgroundColor(mMovingCardBackgroundColor);
            }

            int type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    flags,
                    PixelFormat.TRANSLUCENT);

            WindowManager.LayoutParams newsParams = (WindowManager.LayoutParams) mRootView.getLayoutParams();
            FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) mMovingViewCard.getLayoutParams();
            cardParams.gravity = newsParams.gravity;
            cardParams.topMargin = newsParams.y;
            cardParams.height = newsParams.height;
            mMovingViewCard.setLayoutParams(cardParams);

            getWindowManager().addView(mMovingView, params);
        }

        /**
         * Needs a prior addMovingView; it is only reached on release after a long press, which is
         * when the copy was added.
         */
        private void removeMovingView() {
            getWindowManager().removeView(mMovingView);
            mMovingView = null;
        }

        /**
         * Acts only while an overlay is shown. It records the window y, hides the real card, adds
         * the draggable copy, stops the item timers so the item can't change mid-drag, and
         * vibrates for 50 ms.
         */
        private class LongClickRunnable implements Runnable {

            @Override
            public void run() {
                if (mOverlayViewHolder != null && mOverlayViewHolder.root != null) {
                    mIsLongClick = true;
                    mMoveOriginalY = ((WindowManager.LayoutParams) mOverlayViewHolder.root.getLayoutParams()).y;
                    mRootView.setAlpha(0);
                    addMovingView();

                    stopUpdateCallbacks();

                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                }
            }
        }

        private int mMovingCardBackgroundColor;

        public void setMovingCardBackgroundColor(int color) {
            mMovingCardBackgroundColor = color;
        }
    }

    /**
     * Finds the card's views and connects the touch listener to the double-tap listener, which
     * handles its taps.
     */
    private class OverlayViewHolder {
        private final TextView mText;

        private final View mDoubleClickInfo;

        private final CardView mCardView;
        private final TextView mTitle;
        private final ImageView mImage;
        private final ProgressBar mProgress;
        private final View root;

        private final OverlayOnTouchListener mOverlayTouchListener;
        private ObjectAnimator mProgressAnimator;
        private NewsItem mNewsItem;

        private final DoubleClickToOpenListener mDoubleClickToOpenListener;

        public OverlayViewHolder(View root) {
            this.root = root;
            mCardView = root.findViewById(R.id.cardview);
            mTitle = root.findViewById(R.id.title);
            mText = root.findViewById(R.id.text);
            mImage = root.findViewById(R.id.image);
            mDoubleClickInfo = root.findViewById(R.id.text_info);

            mProgress = root.findViewById(R.id.progress);
            // A maximum of 100 matches the animator's range of 0 to 100, so the bar fills exactly
            // once per show duration.
            mProgress.setMax(100);

            mOverlayTouchListener = new OverlayOnTouchListener(this.root);
            root.setOnTouchListener(mOverlayTouchListener);

            mDoubleClickToOpenListener = new DoubleClickToOpenListener(this);
            mOverlayTouchListener.setOnClickListener(mDoubleClickToOpenListener);
        }

        public void setNewsItem(NewsItem newsItem) {
            mNewsItem = newsItem;
            updateView();
            mDoubleClickToOpenListener.reset();
        }

        private void updateView() {
            // With no item or no sources, nothing is rebound, so the previous content and its
            // running progress animation stay as they were.
            if (mNewsItem == null || mNewsItem.getSources().isEmpty()) {
                return;
            }

            // Both colours are black, so the progress tint mixes to black and the placeholder
            // becomes a half-and-half mix of black and white.
            int titleColor = Color.BLACK;
            int textColor = Color.BLACK;

            NewsAppearance newsAppearance = mNewsItem.getSources().get(0);

            mTitle.setText(newsAppearance.getTitle());
            mTitle.setTextColor(titleColor);

            // Runs once, after the title has been laid out. If the title takes three or more
            // lines, the description is hidden. Returning false cancels this draw pass, so the
            // frame is redrawn with the new visibility.
            mTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    mTitle.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (mTitle.getLayout().getLineCount() >= 3 && mText != null) {
                        //no text because we have enough lines for the title
                        mText.setVisibility(View.GONE);
                    }
                    return false;
                }
            });

            if (mText != null) {
                // Visibility is reset on every bind because an earlier item with a long title may
                // have hidden the text; the pre-draw check runs later and can hide it again.
                mText.setVisibility(View.VISIBLE);
                mText.setText(newsAppearance.getDescription());
                mText.setTextColor(textColor);
            }

            Picasso.with(mContext).load(Uri.parse(getImageThumbnail())).placeholder(getPlaceHolder(textColor)).into(mImage);

            // The previous item's animator must not keep driving the bar.
            stop();
            mProgress.setProgress(0);

            mProgress.getProgressDrawable().setColorFilter(ColorUtil.mixTwoColors(textColor, titleColor, 0.5f), PorterDuff.Mode.SRC_IN);

            // Animates the "progress" property linearly over the same duration that
            // updateOverlayNews uses to schedule the next item, so the bar is full when the item
            // changes.
            mProgressAnimator = ObjectAnimator.ofInt(mProgress, "progress", 0, 100);
            mProgressAnimator.setDuration(getArticleShowDuration());
            mProgressAnimator.setInterpolator(new LinearInterpolator());
            mProgressAnimator.start();
        }

        private String getImageThumbnail() {
            return getImageUrl(mNewsItem.getImage(), "thumbnail");
        }

        /**
         * Splits off the last four characters as the extension and inserts "_" plus the resolution
         * before them; for example, "a/b.jpg" becomes "a/b_thumbnail.jpg". The path must have at
         * least four characters.
         */
        private String getImageUrl(String imagePath, String resolution) {
            String fileName = imagePath.substring(imagePath.length() - 4, imagePath.length());
            String url = imagePath.substring(0, imagePath.length() - 4);
            return url + (TextUtils.isEmpty(resolution) ? "" : "_" + resolution) + fileName;
        }

        private Drawable getPlaceHolder(int color) {
            // The drawable is mutated so that the colour filter doesn't tint other users of the
            // same resource. It is expected to be a LayerDrawable, and only its first layer is
            // tinted.
            Drawable placeholder = mContext.getResources().getDrawable(R.drawable.tn_image_placeholder).mutate();
            color = ColorUtil.mixTwoColors(color, Color.WHITE, 0.5f);
            ((LayerDrawable) placeholder).getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return placeholder;
        }

        /**
         * Cancels the animator and drops it, so a later call does nothing and a new bind starts
         * from a clean bar.
         */
        private void stop() {
            if (mProgressAnimator != null) {
                mProgressAnimator.cancel();
                mProgressAnimator = null;
            }
        }
    }

    /**
     * The system long-press timeout in milliseconds, shared by the long-press runnable and the tap
     * check.
     */
    public static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    private static final String TAG = Overlay.class.getSimpleName();

    private final Context mContext;

    private Handler mHandler;

    private OverlayViewHolder mOverlayViewHolder;

    /**
     * Swipes and the timer may push this to -1 or to the list size for a moment; updateOverlayNews
     * normalises it before use.
     */
    private int mCurrentPosition;
    private List<String> mNewsIds;

    private TickingNewsPreferences mPreferences;

    private Runnable mShowNextNewsRunnable = new Runnable() {

        @Override
        public void run() {
            mCurrentPosition++;
            updateOverlayNews();
        }
    };

    /**
     * Saves only when the item isn't already read, so an item that was swiped away unread and
     * later shown again is saved once.
     */
    private Runnable mUpdateNewsReadRunnable = new Runnable() {

        @Override
        public void run() {
            if (mOverlayViewHolder != null && mOverlayViewHolder.mNewsItem != null && !mOverlayViewHolder.mNewsItem.isRead()) {
                mOverlayViewHolder.mNewsItem.setRead(true);
                TickingNewsDatabase.save(mOverlayViewHolder.mNewsItem);
            }
        }
    };
    private View mToastOverlay;

    public Overlay(Context context) {
        mContext = context;
        // A Handler created with no arguments binds to the calling thread's Looper, so an Overlay
        // must be built on a thread that has one, and its callbacks run there.
        mHandler = new Handler();
        mPreferences = new TickingNewsPreferences(mContext);
    }

    /**
     * Any existing overlay is removed first, so calling this with an empty list simply hides the
     * ticker.
     */
    public void showNewsOverlay() {
        if (mOverlayViewHolder != null) {
            removeOverlay();
        }

        if (!newsExist()) {
            return;
        }

        int type = mPreferences.getOverlayType();
        int layout = type == TickingNewsPreferences.OVERLAY_TYPE_NORMAL ? R.layout.overlay_ticker : R.layout.overlay_ticker_small;
        View view = LayoutInflater.from(mContext).inflate(layout, null);

        mOverlayViewHolder = new OverlayViewHolder(view);

        int windowManagerOverlayType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // The window is not focusable, so key input keeps going to the app underneath.
        int windowManagerFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        showOverlay(mOverlayViewHolder.root, type, windowManagerOverlayType, windowManagerFlags);

        updateOverlayNews();

    }

    /**
     * The window height follows the overlay type. The y position comes from the saved position or,
     * failing that, the device default, and x is always 0 with top-start gravity.
     */
    private void showOverlay(View view, int type, int windowManagerOverlayType, int windowManagerFlags) {
        int heightDimen;

        if (type == TickingNewsPreferences.OVERLAY_TYPE_NORMAL) {
            heightDimen = R.dimen.tn_floating_news_ticker_height;
        } else {
            heightDimen = R.dimen.tn_floating_news_ticker_small_height;
        }
        int height = mContext.getResources().getDimensionPixelSize(heightDimen);

        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                height,
                windowManagerOverlayType,
                windowManagerFlags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;

        Point reference = mPreferences.getOverlayPosition();
        params.y = reference != null ? reference.y : getDefaultLocation(height, displaySize);

        getWindowManager().addView(view, params);
    }

    private int getDefaultLocation(int height, Point displaySize) {
        // Samsung devices get a vertically centred card and others get one at the bottom. Example:
        // display 1920, height 300 gives 810 on Samsung and 1620 elsewhere.
        return Build.MANUFACTURER.toUpperCase().equals("SAMSUNG") ? displaySize.y / 2 - height / 2 : displaySize.y - height;
    }

    private WindowManager getWindowManager() {
        return (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void removeOverlay() {
        // The timers are stopped even when no overlay is shown; the window is removed only when a
        // holder exists.
        stopUpdateCallbacks();

        if (mOverlayViewHolder != null) {
            mOverlayViewHolder.stop();
            getWindowManager().removeView(mOverlayViewHolder.root);
            mOverlayViewHolder = null;
        }
    }

    private void stopUpdateCallbacks() {
        mHandler.removeCallbacks(mShowNextNewsRunnable);
        mHandler.removeCallbacks(mUpdateNewsReadRunnable);
    }

    /**
     * Stops pending timers, normalises the position, binds the item and schedules the next two
     * callbacks.
     */
    public void updateOverlayNews() {
        stopUpdateCallbacks();

        if (!newsExist()) {
            return;
        }

        if (mOverlayViewHolder != null) {
            // Example with 5 ids: -1 becomes 4, 5 becomes 0 and 7 becomes 2.
            if (mCurrentPosition < 0) {
                mCurrentPosition += mNewsIds.size();
            } else {
                mCurrentPosition %= mNewsIds.size();
            }

            String id = mNewsIds.get(mCurrentPosition);

            NewsItem item = TickingNewsDatabase.getNews(id);
            mOverlayViewHolder.setNewsItem(item);

            long itemShowDuration = getArticleShowDuration();

            // Example: a 10 s duration marks the item read at 7500 ms and shows the next item at
            // 10000 ms.
            mHandler.postDelayed(mUpdateNewsReadRunnable, (long) (itemShowDuration * 0.75));
            mHandler.postDelayed(mShowNextNewsRunnable, itemShowDuration);
        }
    }

    private boolean newsExist() {
        return mNewsIds != null && !mNewsIds.isEmpty();
    }

    private long getArticleShowDuration() {
        return getOverlayItemShowDuration();
    }

    public long getOverlayItemShowDuration() {
        // Converts the stored seconds to milliseconds; for example, 8 becomes 8000.
        return mPreferences.getOverlayShowDurationSeconds() * 1000;
    }

    /**
     * Stores the item id as pending for MainActivity and starts it in a new task with the
     * keyguard-dismiss extra. When the lock screen is secure, a toast asks the user to unlock.
     */
    private void openNews(NewsItem newsItem) {
        mPreferences.setPendingOpenNewsId(newsItem.getId());

        Intent startMain = new Intent(mContext, MainActivity.class);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_LAUNCHER);
        startMain.putExtra(MainActivity.KeyguardDismissHelper.EXTRA_DISMISS_KEYGUARD, true);
        mContext.startActivity(startMain);

        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardSecure()) {
            showToast(R.string.please_unlock);
        }
    }

    /**
     * Placed with the same showOverlay logic as the ticker, so it appears at the ticker's
     * position. It fades in and starts fading out after 2000 ms.
     */
    private void showToast(@StringRes int textResId) {
        int type = mPreferences.getOverlayType();
        mToastOverlay = LayoutInflater.from(mContext).inflate(R.layout.toast, null);
        mToastOverlay.setAlpha(0);
        TextView text = mToastOverlay.findViewById(R.id.text);
        text.setText(textResId);

        int windowManagerOverlayType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        int windowManagerFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        showOverlay(mToastOverlay, type, windowManagerOverlayType, windowManagerFlags);

        mToastOverlay.animate().alpha(1).start();
        mToastOverlay.postDelayed(new Runnable() {

            @Override
            public void run() {
                removeToast();
            }
        }, 2000);
    }

    public void removeToast() {
        if (mToastOverlay != null) {
            // The window is removed only in the end action, after the fade completes.
            mToastOverlay.animate().alpha(0).withEndAction(new Runnable() {

                @Override
                public void run() {
                    getWindowManager().removeView(mToastOverlay);
                    mToastOverlay = null;
                }
            }).start();
        }
    }

    /**
     * Later show and update calls return early. A shown ticker stays on its current item, because
     * the next timer tick stops the callbacks and returns.
     */
    public void clearNewsList() {
        mNewsIds = null;
        mCurrentPosition = 0;
    }

    /**
     * Restarts at the first id; the visible card changes only at the next updateOverlayNews.
     */
    public void loadNewsList() {
        mCurrentPosition = 0;
        mNewsIds = TickingNewsDatabase.getNewsIds();
    }
}
