/*
 * Runs a widget for posting to Plurk: the user types in an input field, picks a qualifier from a
 * dialog, and the update button broadcasts an ADD_PLURK intent that carries the content, the
 * qualifier and the language. Login state is read through Utilities on the non-UI handler after
 * each resume message, and when it or the user name changes, a UI message redraws the name row and
 * may clear the input. A text watcher keeps a character counter, caps input at 239 characters,
 * enables the update button and trades the name/qualifier row for an extra input line as the text
 * grows. A registered receiver clears the input when the keyboard reports zero height and flags a
 * refresh on logout. onLayoutInflated must run before the other methods, since it looks up every
 * view and sets up the listeners, handlers and receiver that onLayoutRemoved takes down.
 */
package com.htc.PlurkWidget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.home.AbstractWidgetView;
import com.htc.widget.HtcAlertDialog;

public class PlurkSmallWidgetView extends AbstractWidgetView implements View.OnLongClickListener, TextWatcher, Constants {
    /**
     * Posted to mUiHandler by handleMessage and handled in handleUiMessage; it redraws only while
     * the widget is shown.
     */
    private static final int USER_UPDATE_TEXT = 769;
    /**
     * Posted to mHandler by onWidgetResume. onWidgetResume and onWidgetPause remove any pending
     * copy first, so at most one is queued.
     */
    private static final int MSG_ON_RESUME = 1025;
    /**
     * These two are dispatched only on mSelfHandler, so MSG_SIP_ON sharing the value 2 with the
     * pause case in handleMessage causes no clash.
     */
    private static final int MSG_SIP_ON = 2;
    private static final int MSG_SIP_OFF = 3;

    private ContentResolver mResolver;

    private static final String LOG_TAG = "SocialNetwork-PlurkSmallWidgetView";

    private String mUserName;
    private String mResolution;

    private boolean mIsShown;
    /**
     * Set when the login user changes, on a resume with arg1 30 or 40, on a logout broadcast, or
     * while hidden. The MSG_ON_RESUME handler clears it and posts USER_UPDATE_TEXT.
     */
    private boolean mNeedRefresh;
    private boolean mIsLogin;
    /**
     * True when the name and qualifier row should take the top line of the widget, leaving
     * MAX_LINES - 1 lines for the input. False gives the input all MAX_LINES lines.
     */
    private boolean mShowNameQualifier;
    private String mSelectedQualifier;
    private int mSelectedIndex;
    /**
     * Holds the choice made in the open qualifier dialog. It is copied into mSelectedIndex only
     * when OK is pressed, and reset to it on cancel.
     */
    private int mLastSelectedIndex;
    private boolean mInSelection;
    private String mStatus;
    /**
     * Set by onTextChanged when the text passes 239 characters, and read by afterTextChanged to
     * cut it back.
     */
    private boolean mMaxwords;
    /**
     * Set by getUserName when the login state flips either way, so that updateUI empties the
     * input.
     */
    private boolean mClearText;
    private Handler mSelfHandler;
    /**
     * These statics are shared by every instance and are rewritten from resources on each inflate.
     * onResetPosition rewrites MAX_LINES as well.
     */
    private static int MAX_LINES;

    private int mEnabledColor;
    private int mDisabledColor;

    private static int PADDING_SMALL_LEFT;
    private static int PADDING_SMALL_TOP_LOGIN;
    private static int PADDING_SMALL_TOP;
    private static int PADDING_SMALL_RIGHT;
    private static int PADDING_SMALL_BOTTOM;

    private Context mWidgetContext;

    private PlurkReceiver mReceiver = null;


    private WindowManager mWinManager;
    private View mMainLayout;
    private View mEditLayout;
    private View mUpdLayout;
    private View mNameLayout;
    private TextView mName;
    private TextView mRemainingWords;
    private Button mQualifier;
    private EditText mInputField;
    private ImageButton mOpenPlurk;
    /**
     * The touch delegate set on this view forwards touches inside its rectangle to mOpenPlurk,
     * which enlarges the button's hit area.
     */
    private View mOpenPlurkDelegate;
    private Button mUpdateButton;
    private ImageView mHeader;
    private ImageView mLogo;
    private View mWidgetView;

    public int getLayoutResource() {
        return R.layout.plurk_small_widget;
    }

    @Override
    public void onLayoutRemoved() {
        // Undoes the registration done in onLayoutInflated. Nulling mReceiver lets the next
        // inflate register a new receiver.
        if (mReceiver != null) {
            mApplication.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mOpenPlurk.setOnLongClickListener(null);
        mLogo.setOnLongClickListener(null);
        mHeader.setOnLongClickListener(null);
        mUpdateButton.setOnClickListener(null);
        mOpenPlurk.setOnClickListener(null);
        // Detaching the watcher and listeners keeps the old views from calling back into this
        // object after removal.
        mInputField.removeTextChangedListener(this);
        mInputField.setOnFocusChangeListener(null);
        mInputField.setOnTouchListener(null);
        mName.setOnTouchListener(null);
        mQualifier.setOnTouchListener(null);

        // ensureResolver fetches the resolver again from the host activity on its next use.
        mResolver = null;
        super.onLayoutRemoved();
    }

    public int getSpanX() {
        return 4;
    }

    public int getSpanY() { 
        return 2;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "requestCode: " + requestCode  + " , res: " + resultCode);
    }

    @Override
    public void onLayoutInflated(View view, int widgetId, Intent backIntent) {
        super.onLayoutInflated(view, widgetId, backIntent);

        // All resources, system services, broadcasts and toasts below go through the inflated
        // view's context.
        mWidgetContext = view.getContext();

        Resources resources = mWidgetContext.getResources();
        mEnabledColor = resources.getColor(R.color.update_button);
        mDisabledColor = resources.getColor(R.color.update_button_disabled);

        mWinManager = (WindowManager) mWidgetContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWinManager.getDefaultDisplay().getMetrics(dm);
        // The WQVGA value from this call is the only one that makes onResetPosition change the
        // layout.
        mResolution = Utilities.getResolution(dm.heightPixels, dm.widthPixels);

        MAX_LINES = resources.getInteger(R.integer.max_lines_small);
        PADDING_SMALL_LEFT = resources.getInteger(R.integer.padding_small_left);
        PADDING_SMALL_TOP_LOGIN = resources.getInteger(R.integer.padding_small_top_login);
        PADDING_SMALL_TOP = resources.getInteger(R.integer.padding_small_top);
        PADDING_SMALL_RIGHT = resources.getInteger(R.integer.padding_small_right);
        PADDING_SMALL_BOTTOM = resources.getInteger(R.integer.padding_small_bottom);

        // Must precede every line below that touches a view field, since getViewId fills those
        // fields from the inflated tree.
        getViewId(view);

        mIsShown = true;
        mShowNameQualifier = true;
        mUserName = "";
        mRemainingWords.setFocusable(false);
        mRemainingWords.setFocusableInTouchMode(false);
        mInputField.setPrivateImeOptions("com.htc.android.htcime:WCLPOSY#25");
        mInputField.addTextChangedListener(this);
        mInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                final InputMethodManager mInputManager = (InputMethodManager) mInputField.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (v.getId() == mInputField.getId() && hasFocus) {
                    // The keyboard is asked for 300 ms after focus arrives rather than at once.
                    // Losing focus, or focus on another view, hides it immediately.
                    mInputField.postDelayed(new Runnable() {
                        public void run() {
                            mInputManager.showSoftInput(mInputField, 0);
                        }

                    }, 300);
                }
                else {
                    mInputManager.hideSoftInputFromWindow(mInputField.getWindowToken(), 0);
                }
            }
        });

        mInputField.setOnTouchListener(new View.OnTouchListener() {
            long downTime = 0;

            // Handles taps itself, because onLongClick on the field is consumed below. A release
            // held longer than the long-press timeout opens the context menu. A shorter tap moves
            // the caret to the tapped character.
            public boolean onTouch(View view, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    mInputField.requestFocusFromTouch();
                    if ((SystemClock.uptimeMillis() - downTime) > ViewConfiguration.getLongPressTimeout()) {
                        Log.d(LOG_TAG, "Long press");
                        mInputField.showContextMenu();
                        return true;
                    }
                    if (view instanceof EditText) {
                        EditText et = (EditText) view;
                        // Before the first layout pass there is no Layout to map the touch to a
                        // character offset, so the event is left to the EditText.
                        if (et.getLayout() == null)
                            return false;
                        int x = (int) me.getX();
                        int y = (int) me.getY();
                        // The touch point is shifted into text coordinates by removing the
                        // padding, so that getLineForVertical and getOffsetForHorizontal find the
                        // character under the finger.
                        x -= et.getTotalPaddingLeft();
                        y -= et.getTotalPaddingTop();
                        Layout layout = et.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);
                        Selection.setSelection(et.getText(), off);
                    }
                }
                else if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = SystemClock.uptimeMillis();
                }
                // Returning false lets the EditText run its own touch handling after the caret is
                // placed.
                return false;
            }
        });

        // Consuming the long click stops the field's default long-press handling. The context menu
        // is shown from the touch listener instead.
        mInputField.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                return true;
            }
        });

        // Guards showQualifierDialog so that repeated taps on the name or qualifier open only one
        // dialog.
        mInSelection = false;
        mName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showQualifierDialog();
            } // onClick
        });

        mQualifier.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showQualifierDialog();
            } // onClick
        });

        // The starting qualifier is the DEFAULT_QUALIFIER_INDEX entry of the localized list. Its
        // index also picks the matching ENGLISH_QUAL entry used for display and sending.
        mSelectedQualifier = mWidgetContext.getResources().getTextArray(R.array.qualifier_list)[DEFAULT_QUALIFIER_INDEX].toString();
        mSelectedIndex = DEFAULT_QUALIFIER_INDEX;
        mLastSelectedIndex = DEFAULT_QUALIFIER_INDEX;

        // Long presses on the header, logo and open button go to onLongClick, which passes them to
        // the host as a long press on the whole widget frame.
        mHeader.setOnLongClickListener(this);
        mHeader.setFocusable(false);

        mLogo.setOnLongClickListener(this);
        mLogo.setFocusable(false);

        mOpenPlurk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchPlurk();
            }
        });
        mOpenPlurk.setOnLongClickListener(this);
        // Touches that land in the 0..100 square of the delegate view, in its own coordinates, are
        // routed to mOpenPlurk.
        mOpenPlurkDelegate.setTouchDelegate(new TouchDelegate(new Rect(0, 0, 100, 100), mOpenPlurk));
        mOpenPlurk.setFocusable(false);

        // The button starts disabled. onTextChanged enables it once there is non-empty text within
        // MAX_WORDS and the user is logged in.
        mUpdateButton.setTextColor(mDisabledColor);
        mUpdateButton.setFocusable(false);
        mUpdateButton.setEnabled(false);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the package is missing, a click does nothing. When the network is off, it
                // only shows a toast.
                if (Utilities.isPackageAvailable(mWidgetContext, "com.htc.socialnetwork.plurk")) {
                    if (Utilities.isNetworkAvailable(mWidgetContext)) {
                        ensureResolver();
                        // isLogin is read from the content provider on each click rather than from
                        // mIsLogin, so a stale flag cannot send while logged out.
                        if (Utilities.isLogin(mResolver) > 0) {
                            Intent i = new Intent("com.htc.socialnetwork.plurk.ADD_PLURK");
                            mStatus = mInputField.getText().toString();
                            // The extra sent is the ENGLISH_QUAL entry at mSelectedIndex, not the
                            // localized label held in mSelectedQualifier.
                            i.putExtra("qualifier", QualifierUtil.ENGLISH_QUAL[mSelectedIndex].mQualifier); 
                            i.putExtra("content", mStatus);
                            i.putExtra("lang", QualifierUtil.extractLang(mWidgetContext));
                            mWidgetContext.sendBroadcast(i);

                            InputMethodManager imm = (InputMethodManager) mWidgetContext
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mInputField.getWindowToken(), 0);
                            // Clearing the field runs onTextChanged with size 0, which disables
                            // the button again and resets the counter.
                            mInputField.setText("");
                            Toast.makeText(mWidgetContext, R.string.sending_plurk, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent();
                            i.setClassName("com.htc.socialnetwork.plurk", "com.htc.socialnetwork.plurk.Plurk_login");
                            // The result of this request only reaches onActivityResult, which logs
                            // it. The name row is refreshed by the next MSG_ON_RESUME cycle.
                            mHostActivity.startActivityForResult(i, 0);
                        }
                    } else
                        Toast.makeText(mWidgetContext, R.string.connection_disabled,
                                        Toast.LENGTH_SHORT).show();
                }

            } // onClick
        }); // mUpdateButton

        // The receiver is registered on any inflate that finds none registered, and is dropped in
        // onLayoutRemoved.
        if (mReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("HTC_IME_CURRENT_STATE");
            filter.addAction("com.htc.socialnetwork.plurk.LOGOUT");
            mReceiver = new PlurkReceiver();
            mApplication.registerReceiver(mReceiver, filter);
            Log.d(LOG_TAG, "register PlurkReceiver in onLayoutInflated");
        }

        mSelfHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SIP_ON:
                        // nothing to do in small widget now
                        break;
                    case MSG_SIP_OFF:
                        // The field is emptied when the keyboard reports a height of zero or less,
                        // that is, when it is dismissed.
                        mInputField.setText("");
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        mMainLayout = view.findViewById(R.id.main_layout); 
        mEditLayout = view.findViewById(R.id.edit_layout);
        mUpdLayout = view.findViewById(R.id.upd_btn_layout);
        mNameLayout = view.findViewById(R.id.name_layout); 

        // Runs last because it needs mMainLayout and the other layouts found just above, and
        // mInputField set by getViewId.
        onResetPosition();
    }


    /*
     *
     * TextWatcher section
     */


    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Counts characters in the whole field, not words, despite the name MAX_WORDS.
        int size = mInputField.getText().toString().length();

        // Above 239 characters the counter and button are left unchanged, because afterTextChanged
        // will cut the text. That cut re-enters this method with exactly 239 characters.
        if (size > 239)
            mMaxwords = true;
        else {
            mMaxwords = false;

            if (size >= MAX_WORDS)
                mRemainingWords.setTextColor(Color.RED);
            else
                mRemainingWords.setTextColor(Color.WHITE);

            // Example: with 10 characters and a logged-in user, the button turns on and the
            // counter shows MAX_WORDS - 10. With 0 characters, or while logged out, it stays off.
            if (size > 0 && size <= MAX_WORDS && mIsLogin) {
                mUpdateButton.setTextColor(mEnabledColor);
                mUpdateButton.setEnabled(true);
            } else {
                mUpdateButton.setTextColor(mDisabledColor);
                mUpdateButton.setEnabled(false);
            }

            mRemainingWords.setText(MAX_WORDS - size + "");
        }

        // Text longer than MAX_LINES - 1 lines hides the name and qualifier to give the input a
        // full MAX_LINES. If MAX_LINES were 4, text wrapping to a 4th line would hide the row, and
        // deleting back to 3 lines would bring it back.
        if ((mInputField.getLineCount() <= MAX_LINES - 1) && mIsLogin) {
            mName.setVisibility(View.VISIBLE);
            mQualifier.setVisibility(View.VISIBLE);
            mInputField.setLines(MAX_LINES - 1);
            mInputField.setPadding(PADDING_SMALL_LEFT, PADDING_SMALL_TOP_LOGIN, PADDING_SMALL_RIGHT, PADDING_SMALL_BOTTOM);
            mShowNameQualifier = true;
        } else {
            mName.setVisibility(View.GONE);
            mQualifier.setVisibility(View.GONE);
            mInputField.setLines(MAX_LINES);
            mInputField.setPadding(PADDING_SMALL_LEFT, PADDING_SMALL_TOP, PADDING_SMALL_RIGHT, PADDING_SMALL_BOTTOM);
            mShowNameQualifier = false;
        }
    }

    public void afterTextChanged(Editable s) {
        StringBuilder text = new StringBuilder(s.toString());

        if (mMaxwords) {
            // Example: pasting to reach 250 characters sets mMaxwords. This deletes indices
            // 239..249, and setText calls onTextChanged again with 239, which clears the flag, so
            // the trim stops after one pass.
            text.delete(239, text.length());
            mInputField.setText(text);
            // setText leaves the caret at the start, so it is moved back to the end of the kept
            // text.
            mInputField.setSelection(text.length());
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }



    /*
     *
     * Called by the click listener of the open button
     */

    private void launchPlurk() {
        // When the package is not installed, the open button does nothing.
        if (Utilities.isPackageAvailable(mWidgetContext, "com.htc.socialnetwork.plurk")) {
            Intent i = new Intent();
            i.setClassName("com.htc.socialnetwork.plurk", "com.htc.socialnetwork.plurk.HtcPlurkMainActivity");
            mHostActivity.startActivity(i);
        }
    }

    public boolean onLongClick(View v) {
        // Forwards mWidgetView, the whole widget frame, rather than the pressed view v, so the
        // host treats it as a long press on the widget.
        if (mHostView != null && mHostActivity != null)
            return mHostActivity.onLongClick(mWidgetView);
        else
            return false;
    }

    public boolean isHandleDirectionalKey() {
        return true;
    }


    /*
     *
     * Message Processing
     */

    private void onWidgetResume(int arg1) {
        mIsShown = true;
        Log.d(LOG_TAG, LOG_TAG + "onWidgetResume");
        // Drops any queued resume message, so repeated resumes do not stack several login lookups.
        mHandler.removeMessages(MSG_ON_RESUME);
        // arg1 30 or 40 forces a UI refresh and checks at once. 10 checks at once and refreshes
        // only if getUserName finds a change. Any other value delays the check by 1800 ms.
        if (arg1 == 30 || arg1 == 40) {
            mNeedRefresh = true;
            sendNonUiMessageDelayed(MSG_ON_RESUME, 0);
        } else if (arg1 == 10)
            sendNonUiMessageDelayed(MSG_ON_RESUME, 0);
        else
            sendNonUiMessageDelayed(MSG_ON_RESUME, 3 * 60 * 10);

    }

    public int getNotifyType() {
        return 20;
    }

    private void onWidgetPause() {
        // While hidden, handleUiMessage defers redraws by setting mNeedRefresh instead of calling
        // updateUI.
        mIsShown = false;
        mHandler.removeMessages(MSG_ON_RESUME);
        Log.d(LOG_TAG, "onWidgetPause");
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Messages 1 and 2 arrive through this handler from the base class. Their arg1 is
            // passed on to onWidgetResume.
            case 1:
                onWidgetResume(msg.arg1);
                break;
            case 2:
                onWidgetPause();
                break;
            case MSG_ON_RESUME:
                // Reads the login user off the UI thread, then hands any view change to the UI
                // handler as USER_UPDATE_TEXT.
                getUserName();
                if (mNeedRefresh) {
                    mNeedRefresh = false;
                    sendUiMessageDelayed(USER_UPDATE_TEXT, 0);
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }


    @Override
    public void handleUiMessage(Message msg) {
        switch (msg.what) {
            case USER_UPDATE_TEXT:
                // When hidden, the flag is kept, so the next resume's MSG_ON_RESUME posts this
                // message again.
                if (mIsShown)
                    updateUI();
                else
                    mNeedRefresh = true;
                break;
        }
    }

    private void getUserName() {
        ensureResolver();
        String currentUser = Utilities.getLoginUser(mResolver);
        mClearText = false;
        // A null user, the literal string "null" and a blank string all count as logged out.
        if (currentUser == null || "null".equals(currentUser) || currentUser.trim().length() == 0) {
            currentUser = "";

            // Flipping from logged in to logged out, or back, sets mClearText. Example: going from
            // logged out to a non-blank user sets mIsLogin, mClearText and mShowNameQualifier, and
            // the name change from "" sets mNeedRefresh.
            if (mIsLogin)
                mClearText = true;
            mIsLogin = false;
        } else {
            if (!mIsLogin) {
                mClearText = true;
                mShowNameQualifier = true;
            }
            mIsLogin = true;
        }
        // Only a change of user name flags a refresh here. mUserName starts as "" in
        // onLayoutInflated, so the first non-blank user always triggers one.
        if (!currentUser.equals(mUserName))
            mNeedRefresh = true;
        mUserName = currentUser;
    }

    private void showHideNameQualifier() {
        // Both flags must hold: a logged-out user never sees the row, and a long text that hid it
        // keeps it hidden until onTextChanged shows it again.
        if (mIsLogin && mShowNameQualifier) {
            mName.setVisibility(View.VISIBLE);
            mQualifier.setVisibility(View.VISIBLE);
            mName.setText(mUserName);
            updateQualifier();
            mName.setText(mUserName);
            mInputField.setPadding(PADDING_SMALL_LEFT, PADDING_SMALL_TOP_LOGIN, PADDING_SMALL_RIGHT, PADDING_SMALL_BOTTOM);
            mInputField.setLines(MAX_LINES - 1);
            mShowNameQualifier = true;
        } else {
            mName.setVisibility(View.GONE);
            mQualifier.setVisibility(View.GONE);
            mInputField.setPadding(PADDING_SMALL_LEFT, PADDING_SMALL_TOP, PADDING_SMALL_RIGHT, PADDING_SMALL_BOTTOM);
            mInputField.setLines(MAX_LINES);
            mShowNameQualifier = false;
        }
    }

    private void updateQualifier() {
        // The ":" entry is shown as an empty label. Every other qualifier is shown as its text.
        mQualifier.setText((mSelectedQualifier.equals(":")) ? "" : mSelectedQualifier);
        // The background comes from the ENGLISH_QUAL entry at mSelectedIndex, so mSelectedIndex
        // must stay within that array's range.
        mQualifier.setBackgroundResource(QualifierUtil.ENGLISH_QUAL[mSelectedIndex].mBackground);
    }

    private void showQualifierDialog() {
        if (!mInSelection) {
            mInSelection = true;
            final CharSequence[] q = mWidgetContext.getResources().getTextArray(R.array.qualifier_list);
            mLastSelectedIndex = mSelectedIndex;
            HtcAlertDialog.Builder builder = mHostActivity.newHtcAlertDialogBuilder();
            builder.setTitle(mWidgetContext.getResources().getString(R.string.select_qualifier));
            // Tapping a row only stages the choice in mLastSelectedIndex. The widget's qualifier
            // changes only in the OK handler.
            builder.setSingleChoiceItems(q, mSelectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mLastSelectedIndex = whichButton;
                }
            }).setPositiveButton(mWidgetContext.getResources().getString(R.string.alert_dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK copies the staged choice, and updates the button only when it
                            // differs from the current one.
                            if (mLastSelectedIndex != mSelectedIndex) {
                                mSelectedQualifier = q[mLastSelectedIndex].toString();
                                mSelectedIndex = mLastSelectedIndex;
                                updateQualifier();
                            }
                            dialog.dismiss();
                            mInSelection = false;
                        }
            }).setNegativeButton(mWidgetContext.getResources().getString(R.string.alert_dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mLastSelectedIndex = mSelectedIndex;
                            dialog.dismiss();
                            mInSelection = false;
                        }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                // A cancel by back key or outside tap resets the staged index and the guard, so
                // the dialog can be opened again.
                public void onCancel(DialogInterface dialog) {
                    mLastSelectedIndex = mSelectedIndex;
                    mInSelection = false;
                }
            });

            Dialog dialog = builder.create();
            dialog.show(); 
        }

    }

    private void getViewId(View view) {
        mWidgetView = view.findViewById(R.id.widget_frame);
        mRemainingWords = (TextView) view.findViewById(R.id.remainingWords);
        mInputField = (EditText) view.findViewById(R.id.input_field);
        mName = (TextView) view.findViewById(R.id.name);
        mQualifier = (Button) view.findViewById(R.id.qualifier);
        mHeader = (ImageView) view.findViewById(R.id.header);
        mLogo = (ImageView) view.findViewById(R.id.logo);
        mOpenPlurk = (ImageButton) view.findViewById(R.id.open_plurk);
        mOpenPlurkDelegate = view.findViewById(R.id.open_plurk_delegate);
        mUpdateButton = (Button) view.findViewById(R.id.update_btn);
    }

    private void updateUI() {

        // A logged-out update disables the button even if text remains. onTextChanged keeps it
        // disabled while logged out.
        if (!mIsLogin)
            mUpdateButton.setEnabled(false); 

        // Runs before showHideNameQualifier. Clearing the field calls onTextChanged, which also
        // sets the row and line count, and the call below then settles them from the login flags.
        if (mClearText)
            mInputField.setText("");

        showHideNameQualifier();
    }

    private void ensureResolver() {
        // Created lazily because onLayoutRemoved nulls the resolver. Callers on the click and
        // message paths call this before each use.
        if (mResolver == null)
            mResolver = mHostActivity.getApplicationContext().getContentResolver();
    }

    private void sendNonUiMessageDelayed(int what, long delayMillis) {
        if (mHandler != null) {
            // A zero or negative delay sends the message at once. Both helpers do nothing while
            // the base-class handler is null.
            if (delayMillis > 0)
                mHandler.sendEmptyMessageDelayed(what, delayMillis);
            else
                mHandler.sendEmptyMessage(what);
        }
    }

    private void sendUiMessageDelayed(int what, long delayMillis) {
        if (mUiHandler != null) {
            if (delayMillis > 0)
                mUiHandler.sendEmptyMessageDelayed(what, delayMillis);
            else
                mUiHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Both orientation changes rerun the WQVGA layout adjustment.
     */
    protected void onLandscape() {
        onResetPosition();
    }

    protected void onPortrait() {
        onResetPosition();
    }

    /**
     * One LayoutParams object is reused and refilled on every call to onResetPosition.
     */
    private final FrameLayout.LayoutParams LParams = new FrameLayout.LayoutParams (
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private void onResetPosition() {
        // Only the WQVGA resolution gets these resource-driven sizes and margins. Any other
        // resolution keeps the inflated layout.
        if (mMainLayout != null && "WQVGA".equals(mResolution)) {
            Resources resources = mWidgetContext.getResources();
            LParams.width = resources.getInteger(R.integer.widget_small_width);
            LParams.height = resources.getInteger(R.integer.widget_small_height);
            // Re-read here so that MAX_LINES matches the reset layout. The input is then sized for
            // the logged-in state of MAX_LINES - 1 lines.
            MAX_LINES = resources.getInteger(R.integer.max_lines_small);
            mInputField.setLines(MAX_LINES - 1);

            // One Rect is reused as scratch space for each group of resource values, so each field
            // is reassigned before it is read.
            Rect rect = new Rect(0, 0, 0, 0);

            rect.top = resources.getInteger(R.integer.small_marginTop);
            rect.left = resources.getInteger(R.integer.small_marginLeft);
            rect.right = resources.getInteger(R.integer.small_marginRight);
            LParams.gravity = Gravity.LEFT | Gravity.TOP;
            LParams.setMargins(rect.left, rect.top, rect.right, 0);
            mMainLayout.setLayoutParams(LParams);

            rect.bottom = resources.getInteger(R.integer.small_upd_btn_bottom);
            mUpdLayout.setPadding(0, 0, 0, rect.bottom);

            // Casts to RelativeLayout params, so the edit layout's parent must be a RelativeLayout
            // in this layout resource.
            RelativeLayout.LayoutParams editLayoutParams = (RelativeLayout.LayoutParams) mEditLayout.getLayoutParams();
            rect.left = resources.getInteger(R.integer.small_edit_left);
            rect.right = resources.getInteger(R.integer.small_edit_right);
            rect.top = resources.getInteger(R.integer.small_edit_top);
            editLayoutParams.setMargins(rect.left, rect.top, rect.right, 0);
            mEditLayout.setLayoutParams(editLayoutParams);

            rect.top = resources.getInteger(R.integer.small_name_top);
            mNameLayout.setPadding(0, rect.top, 0, 0);
        }
    }

    final class PlurkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The keyboard state message is passed to mSelfHandler instead of being handled
            // inline, so view changes happen on that handler's thread.
            if ("HTC_IME_CURRENT_STATE".equals(intent.getAction())) {
                int sipHeight = intent.getIntExtra("SIP_HEIGHT", 0);
                if (sipHeight > 0) {
                    mSelfHandler.sendEmptyMessage(MSG_SIP_ON);
                } else {
                    mSelfHandler.sendEmptyMessage(MSG_SIP_OFF);
                }
            } else if ("com.htc.socialnetwork.plurk.LOGOUT".equals(intent.getAction())) {
                // Only flags the refresh. Nothing is redrawn until the next MSG_ON_RESUME runs
                // getUserName and posts USER_UPDATE_TEXT.
                mNeedRefresh = true;
            }
        }
    }
}
