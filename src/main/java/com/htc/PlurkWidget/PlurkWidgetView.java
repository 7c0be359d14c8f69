/*
 * Runs a home-screen widget that lists posts read from a content provider and lets a logged-in
 * user type and send a new post with a chosen qualifier. onLayoutInflated wires the views and
 * listeners, registers a broadcast receiver and queues QUERY_SYNC_TIME on the non-UI handler. That
 * message reads stored sync settings in refreshSyncTime and, when needed, renewCursor starts an
 * async query; QueryHandler converts the cursor on a worker thread and posts the list to the UI
 * handler. Broadcasts about sync finish, post finish, logout and input-method state reach
 * handleIntents, which queues QueryHandler messages that lead back to QUERY_SYNC_TIME. The flags
 * mIsShown, mNeedRefresh, mExpanded and mIsLogin tie these paths together: results that arrive
 * while the widget is hidden set mNeedRefresh so a later refresh re-runs the query.
 */
package com.htc.PlurkWidget;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.home.AbstractWidgetView;
import com.htc.home.HostActivity;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Watches its own input field as a TextWatcher to enforce the length limit and to show or hide the
 * name and qualifier row. PLURK_CONTENT_URI, PLURK_PREF_URI, MAX_WORDS and DEFAULT_QUALIFIER_INDEX
 * are used here without being declared in this class.
 */
public class PlurkWidgetView extends AbstractWidgetView implements TextWatcher, Constants {

    private static final String LOG_TAG = "PlurkWidgetView";
    // framework string resource
    private static final String UPDATE_MSG = Resources.getSystem().getString(34078884) + ".";

    /**
     * MSG_SYNC_FINISH and MSG_PLURK_FINISH go only to QueryHandler, so MSG_SYNC_FINISH can share
     * the value 2 with MSG_ON_PAUSE, which is handled in handleMessage.
     */
    private static final int MSG_SYNC_FINISH = 2;
    private static final int MSG_PLURK_FINISH = 3;
    /**
     * MSG_UPDATE_TEXT and USER_UPDATE_TEXT travel on mUiHandler and are dispatched in
     * handleUiMessage.
     */
    private static final int MSG_UPDATE_TEXT = 769;
    private static final int USER_UPDATE_TEXT = 770;
    /**
     * Sent on mHandler through sendNonUiMessageDelayed; each arrival may re-run the list query.
     */
    private static final int QUERY_SYNC_TIME = 1025;
    /**
     * Arrives at handleMessage, with arg1 carrying the resume reason that onWidgetResume branches
     * on.
     */
    private static final int MSG_ON_RESUME = 1;
    private static final int MSG_ON_PAUSE = 2;

    /**
     * These static values are loaded from resources in onLayoutInflated, so every instance uses
     * the values of the instance inflated last. onResetPosition reloads the two line counts on
     * WQVGA.
     */
    private static int MAX_LINES_EXPAND;
    private static int MAX_LINES_SHRINK;
    private static int PADDING_LARGE_LEFT;
    private static int PADDING_LARGE_TOP_LOGIN;
    private static int PADDING_LARGE_TOP;
    private static int PADDING_LARGE_RIGHT;
    private static int PADDING_LARGE_BOTTOM;
    /**
     * Static, so it is shared by every instance. getUserName sets it from the login state and a
     * LOGOUT broadcast clears it; MyListView opens a detail screen on item click only while it is
     * true.
     */
    private static boolean mGoToDetail = false;
    private PlurkReceiver mReceiver = null;
    private QueryHandler mQueryHandler;
    private TextView mRefreshTime;
    private View mRefreshTimeDelegate;
    private String mUserName, mResolution;
    private MyListView mListView;
    private Button mQualifier;
    private Button mUpdateButton;
    private ImageButton mOpenPlurk;
    private TextView mName;
    private EditText mInputField;
    private ViewGroup panel;
    private ContentResolver mResolver;
    private Bitmap mCachedBitmap;
    private MyDateTime mMyDateTime;
    /**
     * mSelectedIndex is the committed qualifier used by sendPlurk and updateQualifier.
     * mLastSelectedIndex holds the choice still pending while the qualifier dialog is open.
     */
    private int mSelectedIndex, mLastSelectedIndex;
    private WindowManager mWinManager;
    
    private Context mWidgetContext;
    /**
     * Starts at -1 so the first stored sync time counts as newer; the automatic refresh in
     * refreshSyncTime also requires a value above 0.
     */
    private long mLastSyncTime = -1L;
    /**
     * True while the input field shows its expanded line count, the update button and the
     * remaining-words counter.
     */
    private boolean mExpanded;
    /**
     * Blocks a second qualifier dialog until the current one closes through OK, Cancel or back.
     */
    private boolean mInSelection;
    private TextView mRemainingWords;
    /**
     * mMaxwords is set by onTextChanged once the text passes 239 characters, and afterTextChanged
     * then trims the text. mClearText is set by getUserName when the login state flips, and
     * updateUI then empties the input.
     */
    private boolean mMaxwords, mClearText;
    private boolean mIsLogin;
    private ImageView mUpperDivider, mLowerDivider, mHeader, mLogo;

    /**
     * Makes the next QUERY_SYNC_TIME re-run the query even when the stored sync time has not
     * moved. It is set whenever new data or a UI update arrives while the widget is hidden, and
     * renewCursor clears it.
     */
    private boolean mNeedRefresh;
    /**
     * Cleared by onTextChanged once the text needs more than MAX_LINES_EXPAND - 1 lines, which
     * hides the name and qualifier row and gives its line back to the text.
     */
    private boolean mShowNameQualifier;
    /**
     * Set just before the qualifier dialog opens so that the focus loss it causes does not
     * collapse the input field. The dialog's buttons and the delayed task in onWidgetResume clear
     * it.
     */
    private boolean mLaunchQualifierSelection;
    private int mEnabledColor, mDisabledColor;
    private String mSelectedQualifier;
    private View mWidgetView;
    /**
     * A single params object is reused for the list in initList, expandInputField and
     * shrinkInputUnChecked, and each of them sets its height to MATCH_PARENT before applying it.
     */
    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Reused by onResetPosition when it sizes the main layout on WQVGA.
     */
    private final FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private View mOpenPlurkDelegate;
    private ImageSpan mRefreshIcon = null;
    private ImageCache mImgCache = null;
    /**
     * Set first in onLayoutRemoved; handleIntents and the QUERY_SYNC_TIME case check it so that
     * late broadcasts and queued messages do nothing.
     */
    boolean removed = false;
    /**
     * True from inflation or resume until pause. List updates, the dots animation and UI updates
     * run only while it is true; otherwise they set mNeedRefresh.
     */
    boolean mIsShown;
    /**
     * Tracks the input-method state from HTC_IME_CURRENT_STATE broadcasts. The focus handler skips
     * showSoftInput while it is true, and a change from visible to hidden collapses a blank field.
     */
    boolean mIsSipVisible = false;
    private View mLogoLayout, mMainLayout, mEditLayout, mBackground;
    /**
     * Milliseconds, converted from the "update_interval" preference given in minutes; -1 turns the
     * automatic refresh in refreshSyncTime off.
     */
    long mUpdateInterval = -1L;
    private View.OnLongClickListener mLongClickListener = null;
    /**
     * Shared by the name and qualifier views. It sets the flag before opening the dialog because
     * the dialog takes focus, and the focus handler would otherwise shrink the field.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mLaunchQualifierSelection = true;
            showQualifierDialog();
        }

    };

    @Override
    public int getLayoutResource() {
        return R.layout.plurk_widget;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login screen is started with startActivityForResult; its result is only logged, and
        // the login state is picked up again by the next getUserName call.
        Log.d(LOG_TAG, "get result from " + requestCode + " , result: " + resultCode);
    }

    @Override
    public void onLayoutInflated(View view, int layout, Intent backIntent) {
        super.onLayoutInflated(view, layout, backIntent);

        // Must run first, because every listener set up below dereferences the view fields it
        // fills.
        getViewId(view);

        mIsShown = true;
        // Stores the time format and the default zone's raw offset in static fields of Plurk;
        // onWidgetResume stores them again so changed settings apply on return.
        Plurk.mTimeFormat = DateFormat.getTimeFormat(mHostActivity);
        Plurk.offset = TimeZone.getDefault().getRawOffset();
        mShowNameQualifier = true;

        // The back intent's extras are only logged; login state comes from the provider through
        // getUserName.
        if (backIntent != null) {
            String userName = backIntent.getStringExtra("userName");
            boolean isLogin = backIntent.getBooleanExtra("isLogin", false);
            Log.d(LOG_TAG, "userName: " + userName + " , isLogin: " + isLogin);
        }

        mImgCache = new ImageCache(mHostActivity.getContentResolver(), this);
        mWidgetView = view.findViewById(R.id.widget_frame);
        // One listener serves the header, logo, refresh time, open button, panel, list and frame,
        // and it forwards every long press as a long press on the whole widget frame.
        mLongClickListener = new LongClickListener(mHostView, mHostActivity, mWidgetView);

        mWidgetContext = view.getContext();
        mWinManager = (WindowManager) mWidgetContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWinManager.getDefaultDisplay().getMetrics(metrics);
        // The result is compared with "QVGA" and "WQVGA" in setRefreshTimeText and
        // onResetPosition.
        mResolution = Utilities.getResolution(metrics.heightPixels, metrics.widthPixels);
        Resources res = mWidgetContext.getResources();
        MAX_LINES_EXPAND = res.getInteger(R.integer.max_lines_expand);
        MAX_LINES_SHRINK = res.getInteger(R.integer.max_lines_shrink);
        PADDING_LARGE_LEFT = res.getInteger(R.integer.padding_large_left);
        PADDING_LARGE_TOP_LOGIN = res.getInteger(R.integer.padding_large_top_login);
        PADDING_LARGE_TOP = res.getInteger(R.integer.padding_large_top);
        PADDING_LARGE_RIGHT = res.getInteger(R.integer.padding_large_right);
        PADDING_LARGE_BOTTOM = res.getInteger(R.integer.padding_large_bottom);
        // framework drawable for the refresh icon
        mRefreshIcon = new ImageSpan(mWidgetContext, 33686453);
        // A tap starts a sync when logged in, or opens the login screen otherwise (see
        // refreshPlurks).
        mRefreshTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPlurks();
            }
        });
        mRefreshTime.setOnLongClickListener(mLongClickListener);
        // Even empty text gets the refresh icon span on larger resolutions, so the icon is visible
        // before the first sync time is known.
        setRefreshTimeText("");
        // The delegate passes touches inside its own rectangle, from 0,0 to its layout width and
        // height, to mRefreshTime, which makes the tap area larger than the text.
        android.view.ViewGroup.LayoutParams lp = mRefreshTimeDelegate.getLayoutParams();
        mRefreshTimeDelegate.setTouchDelegate(new TouchDelegate(new Rect(0, 0, lp.width, lp.height),
                mRefreshTime));
        mEnabledColor = mWidgetContext.getResources().getColor(R.color.update_button);
        mDisabledColor = mWidgetContext.getResources().getColor(R.color.update_button_disabled);

        mHeader.setOnLongClickListener(mLongClickListener);
        mLogo.setOnLongClickListener(mLongClickListener);

        mOpenPlurk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchPlurk();
            }
        });
        // Kept out of focus traversal so that taps and key moves do not pull focus away from the
        // input field.
        mOpenPlurk.setFocusable(false);
        mOpenPlurk.setOnLongClickListener(mLongClickListener);
        // A fixed 100 by 100 pixel area at the delegate's origin is passed on to the open button.
        mOpenPlurkDelegate.setTouchDelegate(new TouchDelegate(new Rect(0, 0, 100, 100), mOpenPlurk));

        mInputField.setPrivateImeOptions("com.htc.android.htcime:WCLPOSY#25");
        mInputField.addTextChangedListener(this);
        // On gaining focus, waits 300 ms, then expands the field and shows the soft input unless
        // the input method already reported itself visible. On losing focus, waits 150 ms and
        // checks focus again, so a brief focus bounce does not hide the input method or collapse
        // the field.
        mInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final InputMethodManager mInputManager = (InputMethodManager) mInputField
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (v.getId() == mInputField.getId() && hasFocus) {
                    Log.d("JLNDBG", "focus");
                    mInputField.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("JLNDBG", "Show sip");
                            expandInputField();
                            if (!mIsSipVisible)
                                mInputManager.showSoftInput(mInputField, 0);
                        }

                    }, 300);
                } else {
                    Log.d("JLNDBG", "unfocus");
                    mUiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Focus may have come back during the 150 ms wait; in that case the
                            // field stays open.
                            if (!mInputField.isFocused()) {
                                if (mInputManager.isActive(mInputField)) {
                                    mInputManager.hideSoftInputFromWindow(
                                            mInputField.getWindowToken(), 0);
                                }
                                shrinkInputField();
                            }
                        }
                    } , 150);
                }
            }
        });
        // Times each press. A release after the long-press timeout opens the context menu and
        // consumes the event. A shorter release moves the cursor to the touched character and
        // returns false, so the EditText still handles the touch.
        mInputField.setOnTouchListener(new View.OnTouchListener() {
            // Kept per listener and starts at 0; a release that arrives without a recorded press
            // therefore counts as a long press.
            long downTime = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mInputField.requestFocusFromTouch();
                    long curTime = SystemClock.uptimeMillis();
                    if (curTime - downTime > ViewConfiguration.getLongPressTimeout()) {
                        Log.d(LOG_TAG, "Long press");
                        mInputField.showContextMenu();
                        return true;
                    } else if (view instanceof EditText) {
                        EditText et = (EditText)view;
                        if (et.getLayout() != null) {
                            int x = (int)event.getX();
                            int y = (int)event.getY();
                            // Converts the touch from view coordinates to layout coordinates.
                            // Example: a touch at x = 50 with a total left padding of 12 gives x =
                            // 38, which getOffsetForHorizontal maps to a character on the line
                            // found for y.
                            x -= et.getTotalPaddingLeft();
                            y -= et.getTotalPaddingTop();
                            Layout layout = et.getLayout();
                            int line = layout.getLineForVertical(y);
                            int off = layout.getOffsetForHorizontal(line, x);
                            Selection.setSelection(et.getText(), off);
                        }
                        return false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = SystemClock.uptimeMillis();
                }
                return false;
            }
        });
        // Returning true stops the default long-press handling; the context menu is opened from
        // the touch listener instead.
        mInputField.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        mInSelection = false;
        mName.setOnClickListener(mListener);
        mQualifier.setOnClickListener(mListener);
        // mExpanded is false on a fresh instance, so name and qualifier stay unclickable until
        // expandInputField runs.
        if (mExpanded) {
            mName.setClickable(true);
            mQualifier.setClickable(true);
        } else {
            mName.setClickable(false);
            mQualifier.setClickable(false);
        }
        // The display array and QualifierUtil.ENGLISH_QUAL are read with the same index, so both
        // must list qualifiers in the same order; both indices start at the default so the dialog
        // preselects it.
        mSelectedQualifier = mWidgetContext.getResources().getTextArray(R.array.qualifier_list)[DEFAULT_QUALIFIER_INDEX]
                .toString();
        mSelectedIndex = DEFAULT_QUALIFIER_INDEX;
        mLastSelectedIndex = DEFAULT_QUALIFIER_INDEX;
        // Stays disabled until onTextChanged sees between 1 and MAX_WORDS characters while logged
        // in.
        mUpdateButton.setEnabled(false);
        mUpdateButton.setTextColor(mDisabledColor);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendPlurk();
            }
        });
        mUpdateButton.setFocusable(false);
        initList(view);

        // add wigetView for interactive with user
        mWidgetView.setOnLongClickListener(mLongClickListener);
        // Registered only on the first inflation so that re-inflation does not register the
        // receiver twice; onLayoutRemoved unregisters it.
        if (isFirstInflated()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("HTC_IME_CURRENT_STATE");
            filter.addAction("com.htc.socialnetwork.plurk.SYNC_FINISH");
            filter.addAction("com.htc.socialnetwork.plurk.PLURK_FINISH");
            filter.addAction("com.htc.socialnetwork.plurk.LOGOUT");
            mReceiver = new PlurkReceiver();
            mApplication.registerReceiver(mReceiver, filter);
            Log.d(LOG_TAG, "register PlurkReceiver in onLayoutInflated");

        }
        // onResetPosition needs these four layouts, so they must be found before the call below.
        mLogoLayout = view.findViewById(R.id.logo_layout);
        mMainLayout = view.findViewById(R.id.main_layout);
        mEditLayout = view.findViewById(R.id.edit_layout);
        mBackground = view.findViewById(R.id.bg_view);
        onResetPosition();
    }

    /**
     * Builds the list view, adds it to the panel, creates QueryHandler over the content resolver,
     * and queues QUERY_SYNC_TIME at once so that the first sync-time read and query start. Needs
     * mImgCache and mLongClickListener, which onLayoutInflated creates first.
     */
    private void initList(View view) {
        mListView = new MyListView(mWidgetContext, this.mHostActivity, this.mHostView, this.mImgCache);
        mListView.setSelector(mResContext.getResources().getDrawable(
                R.drawable.list_selector_background));
        mListView.setCacheColorHint(0);
        mListView.setPadding(0, 0, 0, 0);

        // not use scroll bar
        mListView.setVerticalScrollBarEnabled(false);
        // ListView does not handle focus
        mListView.setFocusable(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mListView.setLayoutParams(params);

        mListView.setVerticalFadingEdgeEnabled(false);
        mListView.setTopRound(null);
        mListView.setTopBorderHeight(0);
        mListView.setBackgroundDrawable(null);
        mListView.setOnLongClickListener(mLongClickListener);

        panel.addView(mListView);
        panel.setClickable(true);
        panel.setLongClickable(true);
        panel.setOnLongClickListener(mLongClickListener);

        this.ensureResolver();
        mQueryHandler = new QueryHandler(mResolver);
        // A zero delay takes the immediate sendEmptyMessage path in sendNonUiMessageDelayed.
        this.sendNonUiMessageDelayed(QUERY_SYNC_TIME, 0);
    }

    /**
     * Removes any queued plain refresh so that only one is pending. Reason 30 or 40 forces an
     * immediate query with mNeedRefresh set, reason 10 starts a full sync, and any other reason
     * refreshes after 1800 ms. Also tells the companion app to cancel its notification.
     */
    private void onWidgetResume(int reason) {
        mIsShown = true;
        Log.d(LOG_TAG, "onWidgetResume");
        // dismiss notification
        Intent intent = new Intent("com.htc.socialnetwork.plurk.CANCELNOTIFY");
        mWidgetContext.sendBroadcast(intent);
        Log.d(LOG_TAG, "CANCEL intent sent");

        Plurk.mTimeFormat = DateFormat.getTimeFormat(mHostActivity);
        Plurk.offset = TimeZone.getDefault().getRawOffset();

        // shrinkInputField runs before the flag is cleared, so a field kept open for a qualifier
        // dialog does not collapse here; the flag is reset afterwards for later focus changes.
        mUiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                shrinkInputField();
                mLaunchQualifierSelection = false;
            }
        }, 400);

        // Message 1 on QueryHandler ends in refreshData, which queues QUERY_SYNC_TIME.
        mQueryHandler.removeMessages(1);
        if (reason == 30 || reason == 40) {
            mNeedRefresh = true;
            mQueryHandler.sendEmptyMessage(1);
        } else if (reason == 10) {
            refreshPlurks();
        } else {
            mQueryHandler.sendEmptyMessageDelayed(1, 1800);
        }

    }

    /**
     * Cancels queued refreshes on both handlers. Query results still in flight then see mIsShown
     * false and set mNeedRefresh instead of touching the list.
     */
    private void onWidgetPause() {
        mIsShown = false;
        mQueryHandler.removeMessages(1);
        this.mHandler.removeMessages(QUERY_SYNC_TIME);
        Log.d(LOG_TAG, "onWidgetPause");
    }

    /**
     * Collapses only when expanded and unfocused; the blank-text check happens in
     * shrinkInputUnChecked.
     */
    private void shrinkInputField() {
        if (mExpanded && !mInputField.isFocused()) {
            shrinkInputUnChecked();
        }
    }

    /**
     * Collapses only when the text is empty or whitespace and no qualifier dialog is being opened,
     * so typed text is never dropped. It does not check mExpanded, which lets handleIntents call
     * it directly when the input method hides.
     */
    private void shrinkInputUnChecked() {
        if ((mInputField.getText() == null || mInputField.getText().toString().trim().equals(""))
                && !mLaunchQualifierSelection) {
            mExpanded = false;
            mUpperDivider.setVisibility(View.VISIBLE);
            mLowerDivider.setVisibility(View.INVISIBLE);
            mUpdateButton.setVisibility(View.GONE);
            mUpdateButton.setEnabled(false);
            mRemainingWords.setVisibility(View.GONE);
            // setText("") below fires onTextChanged with mExpanded already false, which sets the
            // shrunk line count and padding again and disables the update button.
            mInputField.setLines(MAX_LINES_SHRINK);
            mInputField.setText("");
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mListView.setLayoutParams(params);
            mListView.setPadding(0, 0, 0, 0);
            mName.setClickable(false);
            mQualifier.setClickable(false);
            mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
        }
    }

    /**
     * Guarded by mExpanded, so repeated calls from focus changes and onResetPosition do nothing
     * once expanded. When the name and qualifier row is shown, the field gives up one line and
     * uses the login top padding to make room, for example 4 lines instead of 5 if
     * MAX_LINES_EXPAND is 5.
     */
    private void expandInputField() {
        if (!mExpanded) {
            mExpanded = true;
            mUpperDivider.setVisibility(View.GONE);
            mLowerDivider.setVisibility(View.VISIBLE);
            mUpdateButton.setVisibility(View.VISIBLE);
            mRemainingWords.setVisibility(View.VISIBLE);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mListView.setLayoutParams(params);
            mName.setClickable(true);
            mQualifier.setClickable(true);
            if (mIsLogin && mShowNameQualifier) {
                mInputField.setLines(MAX_LINES_EXPAND - 1);
                mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP_LOGIN, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
            } else {
                mInputField.setLines(MAX_LINES_EXPAND);
                mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
            }
        }
    }

    /**
     * Sets removed first so that broadcasts and queued QUERY_SYNC_TIME messages stop. It then
     * unregisters the receiver, detaches listeners, clears the list and image cache, and drops the
     * handler and resolver. Nulling mQueryHandler also makes handleIntents return early. The
     * Throwable catch makes sure super.onLayoutRemoved runs even if a step fails.
     */
    public void onLayoutRemoved() {
        removed = true;
        try {
            if (mReceiver != null) {
                mApplication.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            mLongClickListener = null;
            // The list is removed from the panel before its references are dropped.
            panel.removeAllViews();
            panel.setOnLongClickListener(null);
            panel = null;
            mListView.setOnLongClickListener(null);
            mListView.setOnItemClickListener(null);
            mListView.setOnItemLongClickListener(null);
            mListView.clear();
            mListView = null;
            mOpenPlurk.setOnLongClickListener(null);
            mOpenPlurk.setOnClickListener(null);
            mOpenPlurk.setTouchDelegate(null);
            mOpenPlurkDelegate.setOnClickListener(null);
            mLogo.setOnLongClickListener(null);
            mHeader.setOnLongClickListener(null);
            mUpdateButton.setOnLongClickListener(null);
            mUpdateButton.setOnClickListener(null);
            mRefreshTime.setOnClickListener(null);
            mRefreshTimeDelegate.setOnClickListener(null);
            mUpperDivider.setOnLongClickListener(null);
            mLowerDivider.setOnLongClickListener(null);
            mInputField.removeTextChangedListener(this);
            mInputField.setOnFocusChangeListener(null);
            mInputField.setOnTouchListener(null);
            mName.setOnClickListener(null);
            mQualifier.setOnClickListener(null);
            mRefreshIcon = null;
            if (mImgCache != null) {
                mImgCache.clearCache();
                mImgCache = null;
            }
            mQueryHandler = null;
            mResolver = null;
            ((ViewGroup) mHostView).requestChildFocus(mHostView, null);
            if (mCachedBitmap != null) {
                mCachedBitmap = null;
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error in unregister widget", e);
        }
        Log.d(LOG_TAG, "onLayoutRemoved");
        super.onLayoutRemoved();
    }

    /**
     * Starts an async query with token 0 and rows sorted by "posted desc" so that the newest come
     * first; the rows arrive in QueryHandler.onQueryComplete. It then clears mNeedRefresh, reloads
     * the login state and posts USER_UPDATE_TEXT so that the view changes run on the UI handler.
     */
    private void renewCursor() {
        mQueryHandler.startQuery(0, null, PLURK_CONTENT_URI, null, null, null,
                "posted desc");
        mNeedRefresh = false;
        getUserName();
        this.sendUiMessageDelayed(USER_UPDATE_TEXT, 0);
    }

    // return true if lastSyncTime from CP is later than global one
    private boolean refreshSyncTime() {
        // Reads every preference row as a key in column 0 and a value in column 1. "sync_all_time"
        // decides the return value and moves mLastSyncTime forward only, and "update_interval"
        // sets mUpdateInterval. Example: an interval of "15" gives 900000 ms; with the last sync
        // at 10:00 and the time now 10:20, refreshPlurks starts a new sync. The label is always
        // updated through setSyncTime.
        boolean ret = false;
        Date date = null;
        this.ensureResolver();
        Cursor c = mResolver.query(PLURK_PREF_URI, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (c.getString(0).equals("sync_all_time")) {
                        // A value that does not parse throws NumberFormatException, which is a
                        // subclass of IllegalArgumentException, so the outer catch ends the scan
                        // and the cursor is still closed.
                        long lastSyncTime = Long.parseLong(c.getString(1));
                        date = new Date(lastSyncTime);
                        Log.d(LOG_TAG, "lastSyncTime from DB: " + lastSyncTime);
                        // An equal time counts as not newer, so the query is repeated only for a
                        // strictly later sync unless mNeedRefresh is set.
                        if (lastSyncTime > mLastSyncTime) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                        if (ret) {
                            mLastSyncTime = lastSyncTime;
                        }
                    } else if (c.getString(0).equals("update_interval")) {
                        try {
                            long updateInterval = Long.parseLong(c.getString(1));
                            // Zero or negative intervals keep the previous value, and a bad number
                            // is ignored.
                            if (updateInterval > 0)
                                mUpdateInterval = updateInterval * 60 * 1000;
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "IllegalArgumentException at refreshSyncTime");
            } finally {
                c.close();
                // Without a "sync_all_time" row the label shows the current time.
                if (date == null) {
                    date = new Date();
                }
            }

        } else {
            date = new Date();
        }
        // Requires a real past sync, an interval, a network connection and the interval to have
        // passed since the last sync.
        if (mLastSyncTime > 0 && mUpdateInterval > 0 && Utilities.isNetworkAvailable(mWidgetContext)
                && System.currentTimeMillis() > mLastSyncTime + mUpdateInterval) {
            refreshPlurks();
        }
        setSyncTime(date);
        return ret;
    }

    /**
     * Reuses one MyDateTime, formats the text here and posts the label change to the UI handler.
     * An epoch-zero date shows an empty label; otherwise the queued MSG_UPDATE_TEXT is removed so
     * that the dots animation stops once a time is shown.
     */
    private void setSyncTime(final Date date) {

        if (mMyDateTime == null)
            mMyDateTime = new MyDateTime(this.mHostActivity, date);
        else
            mMyDateTime.updateDate(date);
        final CharSequence datetimesum = mMyDateTime.getTimeDate();

        if (date == null || date.getTime() == 0) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setRefreshTimeText("");

                }
            });
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUiHandler.removeMessages(MSG_UPDATE_TEXT);
                    setRefreshTimeText(datetimesum);
                }
            });
        }

    }

    /**
     * Resolved lazily from the application context; onLayoutRemoved sets it back to null.
     */
    private void ensureResolver() {
        if (mResolver == null) {
            mResolver = mHostActivity.getApplicationContext().getContentResolver();
        }
    }

    /**
     * Only queues QUERY_SYNC_TIME; the query re-runs if the stored sync time moved forward or
     * mNeedRefresh is set.
     */
    private void refreshData() {
        this.sendNonUiMessageDelayed(QUERY_SYNC_TIME, 0);

    }

    /**
     * Counts the string length. Above 239 it only sets mMaxwords, and afterTextChanged trims the
     * text. Otherwise the counter shows MAX_WORDS minus size, in red from the limit upward, and
     * the update button is enabled for 1 to MAX_WORDS characters while logged in. Example: at
     * exactly MAX_WORDS the counter shows 0 in red and sending is still allowed; one character
     * more shows -1 and disables it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int size = mInputField.getText().toString().length();
        if (size > 239) {
            mMaxwords = true;
        } else {
            mMaxwords = false;
            if (size >= MAX_WORDS) {
                mRemainingWords.setTextColor(Color.RED);
            } else {
                mRemainingWords.setTextColor(Color.WHITE);
            }
            if (size > 0 && size <= MAX_WORDS && mIsLogin) {
                mUpdateButton.setEnabled(true);
                mUpdateButton.setTextColor(mEnabledColor);
            } else {
                mUpdateButton.setEnabled(false);
                mUpdateButton.setTextColor(mDisabledColor);
            }
            mRemainingWords.setText("" + (MAX_WORDS - size));
        }
        // The name and qualifier row fits only while the text needs at most MAX_LINES_EXPAND - 1
        // lines and the user is logged in; otherwise the row is hidden and its line goes to the
        // text.
        if (mInputField.getLineCount() <= MAX_LINES_EXPAND - 1 && mIsLogin) {
            mName.setVisibility(View.VISIBLE);
            mQualifier.setVisibility(View.VISIBLE);
            if(mExpanded) {
                mInputField.setLines(MAX_LINES_EXPAND - 1);
                mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP_LOGIN, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
            } else {
                mInputField.setLines(MAX_LINES_SHRINK);
                mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
            }
            mShowNameQualifier = true;

        } else {
            mName.setVisibility(View.GONE);
            mQualifier.setVisibility(View.GONE);
            if (mExpanded) {
                mInputField.setLines(MAX_LINES_EXPAND);
            } else {
                mInputField.setLines(MAX_LINES_SHRINK);
            }
            mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
            mShowNameQualifier = false;
        }
    }

    /**
     * Keeps the first 239 characters and puts the cursor at the end. The setText call fires
     * onTextChanged again with 239 characters, which resets mMaxwords to false and ends the cycle.
     */
    @Override
    public void afterTextChanged(Editable s) {
        StringBuilder text = new StringBuilder(s.toString());
        if (mMaxwords) {
            text.delete(239, text.length());
            mInputField.setText(text);
            mInputField.setSelection(text.length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public int getSpanX() {
        // The host reads this as the widget's width in cells.
        return 4;
    }

    @Override
    public int getSpanY() {
        // The host reads this as the widget's height in cells.
        return 4;
    }

    @Override
    public int getNotifyType() {
        return 20;
    }

    /**
     * Dispatches messages from the non-UI handler: resume and pause requests, and the sync-time
     * check that may re-run the query. Anything else goes to the superclass.
     */
    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case MSG_ON_RESUME:
                this.onWidgetResume(msg.arg1);
                break;

            case MSG_ON_PAUSE:
                this.onWidgetPause();
                break;
            case QUERY_SYNC_TIME:
                // Query again when the stored sync time moved forward, or when a refresh was
                // deferred while hidden. Nothing is checked or queried after onLayoutRemoved.
                if (!removed && (this.refreshSyncTime() || mNeedRefresh))
                    this.renewCursor();
                break;

            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Does nothing when the companion package is not installed.
     */
    private void launchPlurk() {
        if (Utilities.isPackageAvailable(mWidgetContext, "com.htc.socialnetwork.plurk")) {
            Intent i = new Intent();
            i.setClassName("com.htc.socialnetwork.plurk", "com.htc.socialnetwork.plurk.HtcPlurkMainActivity");
            mHostActivity.startActivity(i);
        }
    }

    @Override
    public boolean isHandleDirectionalKey() {
        return true;
    }

    /**
     * Checks in order that the companion package is installed, that a network is available, and
     * that a user is logged in; without a login it opens the login screen. When logged in it
     * broadcasts an ADD_PLURK request with the qualifier, text and language, then clears the
     * field, hides the input method and tries to collapse. The outcome returns later as a
     * PLURK_FINISH broadcast.
     */
    private void sendPlurk() {
        if (Utilities.isPackageAvailable(mWidgetContext, "com.htc.socialnetwork.plurk")) {
            if (Utilities.isNetworkAvailable(mWidgetContext)) {
                this.ensureResolver();
                if (Utilities.isLogin(mResolver) <= 0) {
                    Intent i = new Intent();
                    i.setClassName("com.htc.socialnetwork.plurk", "com.htc.socialnetwork.plurk.Plurk_login");
                    mHostActivity.startActivityForResult(i, 0);
                } else {
                    Intent i = new Intent("com.htc.socialnetwork.plurk.ADD_PLURK");
                    String status = mInputField.getText().toString();
                    // Uses the same index as the display array, so the qualifier that is sent
                    // matches the label the user picked.
                    i.putExtra("qualifier", QualifierUtil.ENGLISH_QUAL[mSelectedIndex].mQualifier);
                    i.putExtra("content", status);
                    i.putExtra("lang", QualifierUtil.extractLang(mWidgetContext));
                    mWidgetContext.sendBroadcast(i);
                    // Cleared before shrinkInputField because shrinkInputUnChecked collapses only
                    // a blank field; the collapse still needs the field to be unfocused.
                    mInputField.setText("");
                    InputMethodManager imm = (InputMethodManager) mWidgetContext.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputField.getWindowToken(), 0);
                    this.shrinkInputField();
                    Toast.makeText(mWidgetContext, R.string.sending_plurk, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mWidgetContext, R.string.connection_disabled, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Shows UPDATE_MSG followed by "progress" extra dots and reschedules itself every 1500 ms with
     * progress cycling 0, 1, 2, 0. Example: progress 2 adds two dots, and the next arg1 is (2 + 1)
     * % 3 = 0. The cycle stops when the widget is hidden or when setSyncTime removes the queued
     * message.
     */
    private void beginUpdateAnimation(int progress) {
        if (mIsShown) {
            StringBuilder builder = new StringBuilder(UPDATE_MSG);
            for (int i = 0; i < progress; i++)
                builder.append(".");
            setRefreshTimeText(builder.toString());
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE_TEXT;
            msg.arg1 = (progress + 1) % 3;
            mUiHandler.sendMessageDelayed(msg, 1500);
        }
    }

    /**
     * USER_UPDATE_TEXT applies the login state to the views only while shown, and otherwise leaves
     * a refresh for later. Every message, handled or not, is also passed to the superclass.
     */
    @Override
    public void handleUiMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_TEXT:
                beginUpdateAnimation(msg.arg1);
                break;
            case USER_UPDATE_TEXT:
                if (mIsShown) {
                    updateUI();
                } else {
                    mNeedRefresh = true;
                }
                break;
        }
        super.handleUiMessage(msg);
    }

    /**
     * When logged in, starts the companion background sync service and begins the dots animation
     * at zero dots; the SYNC_FINISH broadcast later leads to a new sync time, and setSyncTime
     * stops the dots. Without a login it opens the login screen instead.
     */
    private void refreshPlurks() {
        if (Utilities.isLogin(mResolver) > 0) {
            Intent i = new Intent();
            i.setAction("android.intent.action.SYNC_PLURK");
            i.setClassName("com.htc.socialnetwork.plurk", "com.htc.socialnetwork.plurk.remote.PlurkBackgroundService");
            mWidgetContext.startService(i);
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE_TEXT;
            msg.arg1 = 0;
            mUiHandler.sendMessage(msg);
        } else {
            Intent i = new Intent();
            i.setClassName("com.htc.socialnetwork.plurk", "com.htc.socialnetwork.plurk.Plurk_login");
            mHostActivity.startActivityForResult(i, 0);
        }
    }

    /**
     * Receives query results and the refresh messages queued by handleIntents and onWidgetResume.
     * MSG_PLURK_FINISH, MSG_SYNC_FINISH and message 1 all end in refreshData.
     */
    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, final Cursor cursor) {
            if (cursor != null) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            final ArrayList<Plurk> mPlurkList = Utilities.cursorToPlurkList(cursor);
                            mUiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (mIsShown) {
                                        mListView.setPlurkList(mPlurkList);
                                    } else {
                                        mNeedRefresh = true;
                                    }
                                }
                            });
                        } finally {
                            cursor.close();
                        }
                    }

                }).start();
            } else {
                mListView.setPlurkList(null);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLURK_FINISH:
                    // A post that went through may not change the stored sync time, so
                    // mNeedRefresh forces the query; the success flag in msg.obj is not read here.
                    mNeedRefresh = true;
                    refreshData();
                    break;
                case MSG_SYNC_FINISH:
                    // While hidden, the flag stays set so that the next QUERY_SYNC_TIME after
                    // resume re-runs the query.
                    mNeedRefresh = true;
                    if (mIsShown) {
                        Log.d(LOG_TAG, "MSG_UPDATE_FINISH. widget is Shown now. refreshData");
                        Intent intent = new Intent("com.htc.socialnetwork.plurk.CANCELNOTIFY");
                        mWidgetContext.sendBroadcast(intent);
                        Log.d(LOG_TAG, "CANCEL intent sent");
                        refreshData();
                    } else {
                        Log.d(LOG_TAG, "MSG_UPDATE_FINISH. widget not on screen now.");
                    }
                    break;
                case 1:
                    refreshData();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    /**
     * Static nested class that gets its context, host and cache passed in explicitly; clear()
     * drops them when the widget is removed.
     */
    private static class MyListView extends HtcListView {
        /**
         * mOldShowScrollbar remembers the last value applied so that the scroll bar setter runs
         * only when scrolling starts or stops.
         */
        private boolean mNewShowScrollbar = false;
        private boolean mOldShowScrollbar = false;
        PlurkAdapter mAdapter;
        Context mWidgetContext;
        HostActivity mHostActivity;
        View mHostView;
        ImageCache mCache;

        public MyListView(Context context, HostActivity hostActivity, View hostView, ImageCache cache) {
            super(context, null);

            mWidgetContext = context;
            mHostActivity = hostActivity;
            mHostView = hostView;
            mCache = cache;

            // framework divider drawable
            this.setDivider(mWidgetContext.getResources().getDrawable(33686943));
            this.setSelector(android.R.color.transparent);
            this.setOnItemClickListener(mOnItemClickListener);
            this.setOnItemLongClickListener(mOnItemLongClickListener);
            this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            this.setLongClickable(true);
            this.setFillEmpty(true);
            TextView empty = new TextView(mWidgetContext);
            empty.setText("");
            setEmptyView(empty);
        }

        /**
         * Passes the long press to the host with mHostView, whereas LongClickListener passes the
         * widget frame.
         */
        public boolean handleItemLongClick() {
            boolean handled = false;
            if (mHostView != null && mHostActivity != null) {
                mHostActivity.onLongClick(mHostView);
                handled = true;
            }
            return handled;
        }

        /**
         * The first non-null list creates the adapter and attaches it; later lists go to the same
         * adapter. A null list detaches and drops the adapter, so the next list builds a new one.
         */
        public void setPlurkList(ArrayList<Plurk> mList) {
            if (mList != null) {
                if (mAdapter == null) {
                    mAdapter = new PlurkAdapter(mHostActivity, mWidgetContext, mCache);
                    mAdapter.setPlurkList(mList);
                    Log.d(LOG_TAG, "setAdapter");
                    this.setAdapter(mAdapter);
                } else {
                    Log.d(LOG_TAG, "notifyPlurkList");
                    mAdapter.setPlurkList(mList);
                }
            } else {
                mAdapter = null;
                Log.d(LOG_TAG, "setAdapter");
                this.setAdapter(mAdapter);
            }
        }

        public boolean onLongClick(View v) {
            boolean handled = false;
            if (mHostView != null && mHostActivity != null) {
                mHostActivity.onLongClick(mHostView);
                handled = true;
            }
            return handled;
        }

        private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
                handleItemClick(position);
            }
        };

        private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position,
                    long id) {
                return handleItemLongClick();
            }
        };

        /**
         * Opens the reply screen only when a user is logged in (mGoToDetail), the companion
         * package is installed and the post id is positive. The extra keys, including
         * "is_unreaded" and "avastar", are spelled as the receiving activity reads them.
         */
        private void handleItemClick(int position) {
            Plurk plurk = mAdapter.getItem(position);
            if (mGoToDetail && Utilities.isPackageAvailable(mWidgetContext, "com.htc.socialnetwork.plurk")
                    && plurk.id > 0) {
                Intent i = new Intent();
                i.setClassName("com.htc.socialnetwork.plurk", "com.htc.socialnetwork.plurk.PlurkReplyActivity");
                i.putExtra("_id", plurk.id);
                i.putExtra("pid", plurk.pid);
                i.putExtra("content", plurk.content);
                i.putExtra("content_raw", plurk.content_raw);
                i.putExtra("is_unreaded", plurk.is_unread);
                i.putExtra("lang", plurk.lang);
                i.putExtra("limited_to", plurk.limited_to);
                i.putExtra("nick_name", plurk.nick_name);
                i.putExtra("owner_id", plurk.owner_id);
                i.putExtra("avastar", plurk.avatar);
                i.putExtra("plurk_type", plurk.plurk_type);
                i.putExtra("posted", plurk.posted);
                i.putExtra("qualifier", plurk.qualifier);
                i.putExtra("qualifier_translated", plurk.qualifier_translated);
                i.putExtra("user_name", plurk.user_name);
                i.putExtra("response_count", plurk.response_count);
                mHostActivity.startActivity(i);
            }
        }

        /**
         * Drops the adapter's list and icon along with the stored references. The listener fields
         * are nulled here, and onLayoutRemoved separately detaches the listeners registered on the
         * view.
         */
        void clear() {
            mOnItemClickListener = null;
            mOnItemLongClickListener = null;
            if (mAdapter != null) {
                mAdapter.mIcon = null;
                if (mAdapter.mPlurkList != null) {
                    mAdapter.mPlurkList.clear();
                }
                mAdapter.mPlurkList = null;
                mAdapter = null;
            }

            mWidgetContext = null;
            mHostActivity = null;
            mHostView = null;
            mCache = null;
        }

        @Override
        public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            // show the scroll bar only while scrolling
            if (scrollState == 0) {
                mNewShowScrollbar = false;
            } else {
                mNewShowScrollbar = true;
            }
            if (mNewShowScrollbar != mOldShowScrollbar) {
                mOldShowScrollbar = mNewShowScrollbar;
                setVerticalScrollBarEnabled(mNewShowScrollbar);
            }
        }

    }

    /**
     * Builds the refresh label from the sync time relative to local midnight: time only for today,
     * the localized "yesterday" plus time for the previous day, weekday plus time for up to seven
     * days back, and the full date plus time for anything else, future days included.
     */
    private class MyDateTime {
        /**
         * 86,400,000 ms; every range check below measures whole days as this fixed length from
         * today's midnight.
         */
        static final long aDay = 24 * 60 * 60 * 1000;
        Calendar syncDate, currDate;
        HostActivity mHostActivity;
        String mDateFormat;
        java.text.DateFormat mTimeFormat;

        public MyDateTime(HostActivity hostActivity, Date date) {

            syncDate = null;
            currDate = null;
            mDateFormat = null;
            mTimeFormat = null;
            mHostActivity = hostActivity;
            syncDate = Calendar.getInstance();
            syncDate.setTime(date);
        }

        /**
         * Reads the system date format and, if it is empty, writes "EE, MMM dd, yyyy" back to
         * system settings. Midnight is found by subtracting the time of day from now. Example: at
         * 15:30:20.500, relativeTime = 54,000,000 + 1,800,000 + 20,000 + 500 = 55,820,500 ms; a
         * sync at 23:00 the day before falls in [todayMin - aDay, todayMin), so the label reads
         * "yesterday" plus the time.
         */
        public CharSequence getTimeDate() {
            mDateFormat = Settings.System.getString(mHostActivity.getContentResolver(),
                    Settings.System.DATE_FORMAT);
            if (TextUtils.isEmpty(mDateFormat)) {
                Log.d(LOG_TAG, "MyDateTime format empty");
                mDateFormat = "EE, MMM dd, yyyy";
                Settings.System.putString(mHostActivity.getContentResolver(),
                                          Settings.System.DATE_FORMAT, mDateFormat);
            }
            currDate = Calendar.getInstance();
            CharSequence weekday = DateFormat.format("EE", syncDate);
            Log.d(LOG_TAG, "getTimeDate lastdate weekday:" + weekday);

            mTimeFormat = DateFormat.getTimeFormat(mHostActivity);
            CharSequence formattedTime = mTimeFormat.format(syncDate.getTime());
            CharSequence formattedDate = DateFormat.format(mDateFormat, syncDate);
            Log.d(LOG_TAG, "getTimeDate formattedTime:" + formattedTime);
            Log.d(LOG_TAG, "getTimeDate formattedDate:" + formattedDate);
            CharSequence datetimesum;
            // Each product fits in an int, since 23 * 3,600,000 = 82,800,000, and the sum is
            // widened to long on assignment.
            long relativeTime = currDate.get(java.util.Calendar.HOUR_OF_DAY) * 3600000
                    + currDate.get(java.util.Calendar.MINUTE) * 60000
                    + currDate.get(java.util.Calendar.SECOND) * 1000
                    + currDate.get(java.util.Calendar.MILLISECOND);

            long todayMin = currDate.getTimeInMillis() - relativeTime;
            long syncTime = syncDate.getTimeInMillis();

            // Checked in this order because the past-week range also covers yesterday; the weekday
            // branch therefore only sees two to seven days back.
            if (isToday(todayMin, syncTime))
            {
                datetimesum = formattedTime;
            }
            else if (isYesterday(todayMin, syncTime))
            {
                String prefix;
                prefix = mResContext.getResources().getString(R.string.yesterday);
                datetimesum = prefix + ", " + formattedTime.toString();
            }
            else if (isWithinPastWeek(todayMin, syncTime))
            {
                datetimesum = weekday.toString() + ", " + formattedTime.toString();
            }
            else
            {
                datetimesum = formattedDate.toString() + " " + formattedTime.toString();
            }

            Log.d(LOG_TAG, "getTimeDate datetimesum:" + datetimesum.toString());
            return datetimesum;
        }

        private boolean isToday(long todayMin, long syncTime)
        {
            // Half-open range, so exactly midnight tonight counts as tomorrow and falls through to
            // the full date.
            return syncTime >= todayMin && syncTime < todayMin + aDay;
        }


        private boolean isYesterday(long todayMin, long syncTime)
        {
            return syncTime < todayMin && syncTime >= todayMin - aDay;
        }


        private boolean isWithinPastWeek(long todayMin, long syncTime)
        {
            return syncTime < todayMin && syncTime >= todayMin - (aDay * 7);
        }

        /**
         * Lets setSyncTime reuse the Calendar instead of building a new MyDateTime on each
         * refresh.
         */
        public void updateDate(Date date) {
            syncDate.setTime(date);
        }
    }

    /**
     * Does nothing after removal. Input-method state records visibility and collapses a blank
     * field when the input method goes from visible to hidden. SYNC_FINISH cancels any plain
     * refresh and queues MSG_SYNC_FINISH after 1500 ms, PLURK_FINISH passes its result in msg.obj,
     * and LOGOUT forces a refresh and turns off detail screens.
     */
    private void handleIntents(Intent intent) {
        if (removed || mQueryHandler == null) {
            return;
        }
        if ("HTC_IME_CURRENT_STATE".equals(intent.getAction())) {
            boolean sipVisible = intent.getBooleanExtra("SIP_VISIBLE", false);
            if (!sipVisible) {
                if (mIsSipVisible) shrinkInputUnChecked();
                mIsSipVisible = false;
            } else {
                mIsSipVisible = true;
            }
        } else if ("com.htc.socialnetwork.plurk.SYNC_FINISH".equals(intent.getAction())) {
            // The pending message 1 is removed because MSG_SYNC_FINISH already leads to
            // refreshData, which avoids two back-to-back queries.
            mQueryHandler.removeMessages(1);
            mQueryHandler.sendEmptyMessageDelayed(MSG_SYNC_FINISH, 1500);
        } else if ("com.htc.socialnetwork.plurk.PLURK_FINISH".equals(intent.getAction())) {
            boolean res = intent.getBooleanExtra("PLURK_RESULT", false);
            Message msg = new Message();
            msg.what = MSG_PLURK_FINISH;
            msg.obj = res;
            mQueryHandler.sendMessage(msg);
        } else if ("com.htc.socialnetwork.plurk.LOGOUT".equals(intent.getAction())) {
            mNeedRefresh = true;
            mGoToDetail = false;
        }
    }

    /**
     * Prefixes two spaces and, on resolutions other than QVGA and WQVGA, covers the first one with
     * the refresh icon; the second space keeps the text clear of the icon.
     */
    private void setRefreshTimeText(CharSequence text) {
        if (mRefreshTime == null)
            mRefreshTime = (TextView) mHostView.findViewById(R.id.refreshTime);

        SpannableStringBuilder builder = new SpannableStringBuilder("  ");

        if (!("QVGA".equals(mResolution) || "WQVGA".equals(mResolution)))
            builder.setSpan(mRefreshIcon, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(text);
        mRefreshTime.setText(builder.subSequence(0, builder.length()));
    }

    /**
     * Treats null, the literal string "null" and blank names as logged out. mClearText is set only
     * when the login state flips in either direction, so the next updateUI empties the input. A
     * fresh login also sets mShowNameQualifier so that the name row comes back.
     */
    private void getUserName() {
        this.ensureResolver();
        mUserName = Utilities.getLoginUser(mResolver);
        mClearText = false;
        if (mUserName == null || "null".equals(mUserName) || mUserName.trim().length() == 0) {
            mUserName = "";
            if (mIsLogin) {
                mClearText = true;
            }
            mIsLogin = false;
            mGoToDetail = false;
        } else {
            if (!mIsLogin) {
                mClearText = true;
                mShowNameQualifier = true;
            }
            mIsLogin = true;
            mGoToDetail = true;
        }
    }

    /**
     * Applies the same line and padding rules as onTextChanged, and also fills in the user name
     * and the current qualifier when the row is shown.
     */
    private void showHideNameQualifier()
    {
        if (mIsLogin && mShowNameQualifier) {
            mName.setVisibility(View.VISIBLE);
            mQualifier.setVisibility(View.VISIBLE);
            mName.setText(mUserName);
            updateQualifier();
            if(mExpanded) {
                mInputField.setLines(MAX_LINES_EXPAND - 1);
                mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP_LOGIN, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
            } else {
                mInputField.setLines(MAX_LINES_SHRINK);
                mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
            }
            mShowNameQualifier = true;
        } else {
            mName.setVisibility(View.GONE);
            mQualifier.setVisibility(View.GONE);
            if(mExpanded)
                mInputField.setLines(MAX_LINES_EXPAND);
            else
                mInputField.setLines(MAX_LINES_SHRINK);
            mInputField.setPadding(PADDING_LARGE_LEFT, PADDING_LARGE_TOP, PADDING_LARGE_RIGHT, PADDING_LARGE_BOTTOM);
            mShowNameQualifier = false;
        }
    }

    private void updateQualifier() {
        // The ":" entry is shown as an empty label, and the background comes from ENGLISH_QUAL at
        // the committed index.
        mQualifier.setText(mSelectedQualifier.equals(":") ? "" : mSelectedQualifier);
        mQualifier.setBackgroundResource(QualifierUtil.ENGLISH_QUAL[mSelectedIndex].mBackground);
    }

    /**
     * Runs on the UI handler after renewCursor reloads the login state. mClearText empties the
     * field and lets it collapse before the name row is laid out again.
     */
    private void updateUI() {
        if (!mIsLogin) {
            mUpdateButton.setEnabled(false);
        }
        if (mClearText) {
            mInputField.setText("");
            shrinkInputField();
        }
        showHideNameQualifier();
    }

    /**
     * The single-choice list stores the tap as pending in mLastSelectedIndex. OK commits it only
     * if it differs, while Cancel and back restore it. All three paths clear mInSelection and
     * mLaunchQualifierSelection so that the input can collapse and the dialog can open again.
     */
    private void showQualifierDialog() {
        if (!mInSelection) {
            mInSelection = true;
            final CharSequence[] q = mWidgetContext.getResources().getTextArray(
                    R.array.qualifier_list);
            mLastSelectedIndex = mSelectedIndex;
            HtcAlertDialog.Builder builder = mHostActivity.newHtcAlertDialogBuilder();
            builder.setTitle(mWidgetContext.getResources().getString(R.string.select_qualifier));
            builder.setSingleChoiceItems(q, mSelectedIndex, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    mLastSelectedIndex = whichButton;
                }
            }).setPositiveButton(mWidgetContext.getResources().getString(R.string.alert_dialog_ok),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mLastSelectedIndex != mSelectedIndex) {
                                mSelectedQualifier = q[mLastSelectedIndex].toString();
                                mSelectedIndex = mLastSelectedIndex;
                                updateQualifier();
                            }
                            dialog.dismiss();
                            mInSelection = false;
                            mLaunchQualifierSelection = false;
                        }
                    }).setNegativeButton(
                    mWidgetContext.getResources().getString(R.string.alert_dialog_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mLastSelectedIndex = mSelectedIndex;
                            dialog.dismiss();
                            mInSelection = false;
                            mLaunchQualifierSelection = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mLastSelectedIndex = mSelectedIndex;
                    mInSelection = false;
                    mLaunchQualifierSelection = false;
                }
            });
            final Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The refresh time and its delegate come from mHostView, and that later lookup decides the
     * final mRefreshTime.
     */
    private void getViewId(View view)
    {
        mRefreshTime = (TextView) view.findViewById(R.id.refreshTime);
        mUpperDivider = (ImageView) view.findViewById(R.id.divider_upper);
        mLowerDivider = (ImageView) view.findViewById(R.id.divider_lower);
        mRemainingWords = (TextView) view.findViewById(R.id.remainingWords);
        mUpdateButton = (Button) view.findViewById(R.id.update_btn);
        mHeader = (ImageView) view.findViewById(R.id.header);
        mLogo = (ImageView) view.findViewById(R.id.logo);
        mOpenPlurk = (ImageButton) view.findViewById(R.id.open_plurk);
        mOpenPlurkDelegate = view.findViewById(R.id.open_plurk_delegate);
        mInputField = (EditText) view.findViewById(R.id.input_field);
        mName = (TextView) view.findViewById(R.id.name);
        mQualifier = (Button) view.findViewById(R.id.qualifier);
        panel = (ViewGroup) view.findViewById(R.id.list_panel);
        mRefreshTime = (TextView) mHostView.findViewById(R.id.refreshTime);
        mRefreshTimeDelegate = mHostView.findViewById(R.id.refresh_time_delegate);
    }

    /**
     * A null handler drops the message silently, and a delay of 0 or less sends it at once.
     */
    private void sendNonUiMessageDelayed(int what, long delayMillis) {
        if (this.mHandler == null) return;
        if(delayMillis > 0) {
            this.mHandler.sendEmptyMessageDelayed(what, delayMillis);
        } else {
            this.mHandler.sendEmptyMessage(what);
        }
    }

    private void sendUiMessageDelayed(int what, long delayMillis) {
        if (this.mUiHandler == null) return;
        if(delayMillis > 0) {
            this.mUiHandler.sendEmptyMessageDelayed(what, delayMillis);
        } else {
            this.mUiHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Static and holds its own references, so the same instance can be shared by many views. It
     * reports a long press on the widget frame and returns false when the host references are
     * missing.
     */
    static class LongClickListener implements View.OnLongClickListener {
        View mHostView;
        HostActivity mHostActivity;
        View mWidgetView;

        LongClickListener(View hostView, HostActivity hostAct, View widgetView) {
            mHostView = hostView;
            mHostActivity = hostAct;
            mWidgetView = widgetView;
        }

        @Override
        public boolean onLongClick(View v) {
            return (mHostView != null && mHostActivity != null) ? mHostActivity
                    .onLongClick(mWidgetView) : false;
        }
    }

    /**
     * Registered on mApplication in onLayoutInflated for four actions; each one is handled in
     * handleIntents.
     */
    class PlurkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntents(intent);
        }

    }

    @Override
    protected void onLandscape() {
        // A rotation re-applies the size-specific layout and re-opens a focused input.
        onResetPosition();
    }

    @Override
    protected void onPortrait() {
        onResetPosition();
    }

    /**
     * If a logged-in user has the input focused, it expands again after 300 ms so that the layout
     * pass for the new size does not leave it shrunk. On WQVGA it sets margins and sizes from
     * integer resources and re-reads the line counts for the current configuration. It then picks
     * one background when the height is at least the width and the other when it is smaller.
     */
    private void onResetPosition() {
        if(mMainLayout != null) {
            if(mIsLogin && mInputField != null && mInputField.isFocused()) {
                mInputField.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        expandInputField();
                    }
                }, 300);
            }
            if("WQVGA".equals(mResolution)) {
                Resources res = mWidgetContext.getResources();
                Rect rect = new Rect(0, 0, 0, 0);

                rect.top = res.getInteger(R.integer.normal_marginTop);
                rect.left = res.getInteger(R.integer.normal_marginLeft);
                rect.right = res.getInteger(R.integer.normal_marginRight);
                mainLayoutParams.width = res.getInteger(R.integer.widget_normal_width);
                mainLayoutParams.height = res.getInteger(R.integer.widget_normal_height);
                mainLayoutParams.gravity = 0;
                mainLayoutParams.setMargins(rect.left, rect.top, rect.right, 0);
                mMainLayout.setLayoutParams(mainLayoutParams);

                // The cast assumes the edit layout sits inside a RelativeLayout; the logo layout
                // below is cast the same way.
                RelativeLayout.LayoutParams LParams = (RelativeLayout.LayoutParams)mEditLayout.getLayoutParams();
                rect.left = res.getInteger(R.integer.normal_edit_left);
                rect.right = res.getInteger(R.integer.normal_edit_right);
                rect.top = res.getInteger(R.integer.normal_edit_top);
                rect.bottom = res.getInteger(R.integer.normal_edit_bottom);
                LParams.setMargins(rect.left, rect.top, rect.right, rect.bottom);
                mEditLayout.setLayoutParams(LParams);

                LParams = (RelativeLayout.LayoutParams)mLogoLayout.getLayoutParams();
                rect.left = res.getInteger(R.integer.normal_logo_left);
                rect.top = res.getInteger(R.integer.normal_logo_top);
                LParams.setMargins(rect.left, rect.top, 0, 0);
                mLogoLayout.setLayoutParams(LParams);
                MAX_LINES_EXPAND = res.getInteger(R.integer.max_lines_expand);
                MAX_LINES_SHRINK = res.getInteger(R.integer.max_lines_shrink);

                DisplayMetrics metrics = new DisplayMetrics();
                mWinManager.getDefaultDisplay().getMetrics(metrics);
                // framework backgrounds for portrait and landscape
                if (metrics.heightPixels >= metrics.widthPixels)
                    mBackground.setBackgroundDrawable(res.getDrawable(33686339));
                else
                    mBackground.setBackgroundDrawable(res.getDrawable(33686338));
            }
        }
    }
}
