/*
 * Provides the chat-room input dialog, where a user types text and emoticons and sends them either
 * as a normal room message through doSend or, when the fly-screen box is checked, as a paid room
 * bullet, global fly screen or horn through sendBullet. updateView moves between TEXT and EMOTICON
 * modes, and the keyboard and emoticon picker are shown through delayed runnables on uiHandler. A
 * TextWatcher keeps sunCount as a weighted length, 1 per character and 2 per emoticon, and trims
 * input past MAX_COUNT. A layout listener reads the keyboard height from the visible window frame,
 * shifts the room message list through liveRoomPresenter, and dismisses when the keyboard closes.
 * Both setLiveRoomPresenter and setContainer must be called before the dialog is shown or touched,
 * since those paths dereference liveRoomPresenter and container.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.common.emoji.EmojiManager;
import com.pelvonor.chat.common.emoji.EmoticonPickerView;
import com.pelvonor.chat.common.emoji.IEmoticonSelectedListener;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.common.util.string.StringUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomBulletEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomHornEntity;
import com.pelvonor.chat.modules.chatroom.module.TContainer;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.Helper.WidgetsHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import org.json.JSONObject;

import java.util.regex.Matcher;

/**
 * 房间输入框弹窗：文字、表情、飘屏与喇叭消息
 */
public class InputTextMsgDialog extends Dialog implements IEmoticonSelectedListener {

    /**
     * Milliseconds uiHandler waits before running showTextRunnable or showEmojiRunnable;
     * hideInputMethod and hideEmojiLayout cancel the pending runnable, so a switch made within
     * this window drops the earlier request.
     */
    private static final int SHOW_LAYOUT_DELAY = 100;
    public static final String TAG = InputTextMsgDialog.class.getSimpleName();
    protected TContainer container;
    private InputMethodManager imm;
    private ImageView button_send;
    private EditText messageEditText;
    /**
     * Keyboard height from the previous layout callback; a drop from a positive value to zero or
     * less is read as the keyboard closing, and dismiss resets it to 0 so the next show does not
     * start from a stale height.
     */
    private int mLastDiff = 0;
    /**
     * Set by the send button when the picker was visible at send time and cleared by an edit-text
     * click or init(String, String, String); the layout listener uses it to choose between the
     * text-mode and emoticon-mode dismissal rules.
     */
    private boolean isShowEmoji = false;
    private EmoticonPickerView emoticonPickerView;
    private Context mContext;
    /**
     * Measured once in init; the layout listener subtracts the visible frame's bottom from this to
     * get the keyboard height.
     */
    private int screen_height = 0;
    /**
     * A computed keyboard height equal to this status bar height is ignored rather than applied as
     * a margin.
     */
    private int status_height = 0;
    private CheckBox input_type;
    private CheckBox fly_screen_check;
    private CheckBox fly_screen_type_check;
    private RadioGroup rg_fly_screen_type;
    private RadioButton rb_room_fly;
    private RadioButton rb_global_fly;
    private RadioButton rb_global_horn;
    /**
     * start and count hold the range inserted by the latest edit, [start, start + count), copied
     * from onTextChanged because afterTextChanged gets no range; the watcher's parameters share
     * these names, hence the InputTextMsgDialog.this prefix there.
     */
    private int start;
    private int count;
    /**
     * Caret positions after the latest edit; the overflow trimming in afterTextChanged deletes
     * backwards from them.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Created in init on the constructing thread's looper; it carries the two delayed show
     * runnables and the delayed dismiss posted by dispatchTouchEvent.
     */
    private Handler uiHandler;


    /**
     * Gives access to the widgets helper that moves the message list and draws the locally echoed
     * bullets and horns.
     */
    private ARoomPresenter liveRoomPresenter;

    /**
     * Price substituted into the horn hint when rb_global_horn is selected.
     */
    private int speaker_price;

    public void setLiveRoomPresenter(ARoomPresenter liveRoomPresenter) {
        this.liveRoomPresenter = liveRoomPresenter;
    }

    /**
     * All views are built in init() here, so RoomController's room type must already be set when
     * the dialog is constructed, because it picks the layout.
     */
    public InputTextMsgDialog(Activity context, int theme) {
        super(context, theme);
        mContext = context;
        init();
    }

    /**
     * Makes the picker visible and raises the message list by 202 dp converted to pixels; posted
     * by showEmojiLayout and cancelled by hideEmojiLayout.
     */
    private Runnable showEmojiRunnable = new Runnable() {
        public void run() {
            emoticonPickerView.setVisibility(View.VISIBLE);
            setMessageListBottomMargin(OtherUtils.dpToPx(202));
        }
    };

    /**
     * Posted by switchToTextLayout(true) and cancelled by hideInputMethod, so hiding the keyboard
     * within the delay stops it from reappearing.
     */
    private Runnable showTextRunnable = new Runnable() {
        public void run() {
            showInputMethod(messageEditText);
        }
    };

    /**
     * 底部互斥显示状态
     */
    private InputMode inputMode = InputMode.NONE;

    /**
     * Does nothing when the mode is unchanged; otherwise it leaves the current mode and then
     * enters the new one. For example, going from TEXT to EMOTICON first hides the keyboard
     * through switchToTextLayout(false), then toggleEmojiLayout finds the picker GONE and shows
     * it. Values without a case only record the mode.
     */
    private void updateView(InputMode mode) {
        if (mode == inputMode) {
            return;
        }

        // Must run before inputMode is reassigned, because leavingCurrentState switches on the old
        // mode.
        leavingCurrentState();

        inputMode = mode;
        switch (inputMode) {
            case TEXT:
                switchToTextLayout(true);
                break;
            case EMOTICON:
                toggleEmojiLayout();
                break;
            case NONE:
                break;
        }
    }

    /**
     * 当前状态下的退出处理
     */
    private void leavingCurrentState() {
        switch (inputMode) {
            case TEXT:
                switchToTextLayout(false);
                break;
            case EMOTICON:
                hideEmojiLayout();
                break;
            case NONE:
                break;
        }
    }

    /**
     * The picker is hidden first so it and the keyboard never share the bottom area; focus is
     * requested before showSoftInput because the input method attaches to the focused editor.
     */
    private void showInputMethod(EditText editText) {
        hideEmojiLayout();
        editText.requestLayout();
        editText.requestFocus();
        imm.showSoftInput(editText, 0);
    }


    private void hideInputMethod() {
        uiHandler.removeCallbacks(showTextRunnable);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }


    /**
     * Both branches hide the picker; true shows the keyboard after SHOW_LAYOUT_DELAY, while false
     * hides it at once and cancels any pending show.
     */
    private void switchToTextLayout(boolean needShowInputMethod) {
        hideEmojiLayout();
        if (needShowInputMethod) {
            uiHandler.postDelayed(showTextRunnable, SHOW_LAYOUT_DELAY);
        } else {
            hideInputMethod();
        }
    }

    /**
     * Shows the picker when it is GONE and hides it otherwise, so the same click both opens and
     * closes it.
     */
    private void toggleEmojiLayout() {
        if (emoticonPickerView == null || emoticonPickerView.getVisibility() == View.GONE) {
            showEmojiLayout();
        } else {
            hideEmojiLayout();
        }
    }

    /**
     * The keyboard is hidden immediately, while the picker only appears after the delay through
     * showEmojiRunnable; show(this) passes this dialog, which implements
     * IEmoticonSelectedListener, to the picker.
     */
    private void showEmojiLayout() {
        //显示表情
        hideInputMethod();
        uiHandler.postDelayed(showEmojiRunnable, SHOW_LAYOUT_DELAY);
        emoticonPickerView.show(this);
    }

    /**
     * The pending show is cancelled before hiding, otherwise a queued showEmojiRunnable could make
     * the picker visible again right after this call.
     */
    protected void hideEmojiLayout() {
        uiHandler.removeCallbacks(showEmojiRunnable);
        if (emoticonPickerView != null) {
            emoticonPickerView.setVisibility(View.GONE);
        }
    }

    /**
     * setContentView has to come first, since every findViewById below looks up ids in the layout
     * chosen by room type.
     */
    private void init() {
        if ("voice".equals(RoomController.getInstance().getRoomManager().getRoomType())) {
            setContentView(R.layout.dialog_input_panel_voice);
        } else {
            setContentView(R.layout.dialog_input_panel);
        }
        uiHandler = new Handler();
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        screen_height = OtherUtils.getScreenHeight(mContext);
        status_height = ScreenUtil.getStatusBarHeight(mContext);
        input_type = findViewById(R.id.input_type_button);//表情符
        button_send = findViewById(R.id.buttonSendMessage);//发送按钮
        // The button starts disabled; checkSendButtonEnable re-evaluates it after every text
        // change.
        button_send.setEnabled(false);
        messageEditText = findViewById(R.id.editTextMessage);//输入
        fly_screen_check = findViewById(R.id.checkbox_fly_screen);//飞屏check框
        fly_screen_type_check = findViewById(R.id.fly_screen_type);//判断飞屏内容类型
        rg_fly_screen_type = findViewById(R.id.rg_fly_screen_type);//飞屏类型单选组
        rb_room_fly = findViewById(R.id.rb_room_fly);
        rb_global_fly = findViewById(R.id.rb_global_fly);
        rb_global_horn = findViewById(R.id.rb_global_horn);
        // When room fly is selected, the hint is formatted with bullet_price, with characters 0 to
        // 5 drawn grey and the rest pink, so the split point depends on the wording of
        // room_input_fly_hint. Text whose weighted length exceeds MAX_COUNT_FLY is cleared.
        rb_room_fly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String str = String.format(mContext.getResources().getString(R.string.room_input_fly_hint), bullet_price);
                    SpannableString ss = new SpannableString(str);
                    ss.setSpan(new ForegroundColorSpan(0xFF333333), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(0xFFFF4D81), 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageEditText.setHint(ss);
                    if (sunCount > MAX_COUNT_FLY) {
                        messageEditText.setText("");
                    }
                }
            }
        });
        // Same as the room-fly handler but with broadcast_bullet_price and a grey span of 7
        // characters.
        rb_global_fly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String str = String.format(mContext.getResources().getString(R.string.room_input_global_fly_hint), broadcast_bullet_price);
                    SpannableString ss = new SpannableString(str);
                    ss.setSpan(new ForegroundColorSpan(0xFF333333), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(0xFFFF4D81), 7, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageEditText.setHint(ss);
                    if (sunCount > MAX_COUNT_FLY) {
                        messageEditText.setText("");
                    }
                }
            }
        });
        // Horn hint uses speaker_price with a 7-character grey span; unlike the fly handlers it
        // leaves the typed text alone and leaves the length check to onSendListener.
        rb_global_horn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String str = String.format(mContext.getResources().getString(R.string.room_input_global_horn_hint), speaker_price);
                    SpannableString ss = new SpannableString(str);
                    ss.setSpan(new ForegroundColorSpan(0xFF333333), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(0xFFFF4D81), 7, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageEditText.setHint(ss);
                }
            }
        });
        // By the time this runs the click has already toggled the box and fired its checked-change
        // listener. A fresh check is undone at once and only restored if the server reports is_vip
        // as 1; otherwise a dialog offers the recharge page. Unchecking passes through untouched,
        // and a request error or unparsable response leaves the box unchecked.
        fly_screen_check.setOnClickListener(v -> {//拦截
            if (fly_screen_check.isChecked()) {
                fly_screen_check.setChecked(false);
                RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("is_vip")).start((response, error) -> {
                    if (error == Request.ErrorCode.NO_ERROR) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if(json.optInt("is_vip",0)==1){
                                fly_screen_check.setChecked(true);
                            } else {
                                fly_screen_check.setChecked(false);
                                // Only a which value of 1 opens RechargeActivity, with
                                // pagerPosition 1.
                                SelectDialog.Builder(mContext).setTitle("提示").setMessage("房间飘屏开通VIP后可用").setPositiveButtonText("开通VIP").
                                        setOnSelectedListener((which, cancel) -> {
                                            if (which == 1) {
                                                mContext.startActivity(new Intent(mContext, RechargeActivity.class).putExtra("pagerPosition", 1));
                                            }
                                        }).build().show();
                            }
                        } catch (Exception ex) { }
                    }
                    // The callback returns null on every path, whether or not the request
                    // succeeded.
                    return null;
                });
            }
        });
        // Checking selects rb_room_fly, whose own listener sets the priced hint; the next line
        // then overwrites it with the plain fly-screen hint. Unchecking hides the type group and
        // restores the default liao_ta hint.
        fly_screen_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rb_room_fly.setChecked(true);
                    messageEditText.setHint("开启房间飘屏");
                    if (sunCount > MAX_COUNT_FLY) {
                        messageEditText.setText("");
                    }
                } else {
                    rg_fly_screen_type.setVisibility(View.GONE);
                    messageEditText.setHint(mContext.getResources().getString(R.string.liao_ta));
                }

            }
        });
        // Switches the hint between the global fly price (7-character grey span) and the room fly
        // price (5-character grey span).
        fly_screen_type_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String str = String.format(mContext.getResources().getString(R.string.room_input_global_fly_hint), broadcast_bullet_price);
                    SpannableString ss = new SpannableString(str);
                    ss.setSpan(new ForegroundColorSpan(0xFF333333), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(0xFFFF4D81), 7, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageEditText.setHint(ss);
                } else {
                    String str = String.format(mContext.getResources().getString(R.string.room_input_fly_hint), bullet_price);
                    SpannableString ss = new SpannableString(str);
                    ss.setSpan(new ForegroundColorSpan(0xFF333333), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(0xFFFF4D81), 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageEditText.setHint(ss);
                }
            }
        });
        emoticonPickerView = findViewById(R.id.emoticon_picker_view);
        // Each click flips between EMOTICON and TEXT; from any other mode it goes to EMOTICON.
        input_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //表情与键盘的切换
                updateView(inputMode == InputMode.EMOTICON ? InputMode.TEXT : InputMode.EMOTICON);
            }
        });
        // isShowEmoji is recorded before hideEmojiLayout hides the picker, because afterwards the
        // visibility no longer tells which panel was open. Sending does not change inputMode, so
        // the layout listener's matching rule closes the dialog on the next layout pass once the
        // keyboard or panel is gone.
        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                if (emoticonPickerView != null && emoticonPickerView.getVisibility() == View.VISIBLE) {
                    isShowEmoji = true;
                }
                hideEmojiLayout();
                onSendListener(mContext);
            }
        });
        // Tapping the field always returns to text mode, and the picker is hidden directly in case
        // it was shown outside updateView.
        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateView(InputMode.TEXT);
                isShowEmoji = false;
                uiHandler.removeCallbacks(showEmojiRunnable);
                emoticonPickerView.setVisibility(View.GONE);
                input_type.setChecked(false);
            }
        });
        // Any editor action sends, whatever its actionId, and returning true consumes it.
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideInputMethod();
                onSendListener(mContext);
                return true;
            }
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recorded for afterTextChanged, which needs the inserted range and caret to count
                // or trim the new text.
                InputTextMsgDialog.this.start = start;
                InputTextMsgDialog.this.count = count;
                selectionStart = messageEditText.getSelectionStart();
                selectionEnd = messageEditText.getSelectionEnd();
                // Deletions shrink sunCount: one removed character counts as 1, a larger removal
                // counts 2 per emoticon code and 1 per other character. The flag check skips
                // deletions made by the overflow trimming in afterTextChanged.
                if (before != 0) {
                    if(!flag) {
                        if (before == 1) {
                            // Zero is kept as the floor for a single-character delete, and for the
                            // larger removals below.
                            if (sunCount == 0) {
                                sunCount = 0;
                            } else {
                                sunCount--;
                            }
                        } else {
                            // Example: removing 6 characters that include one matched emoticon
                            // code of 4 characters gives weight 6 - (4 - 2) = 4, that is 2 for the
                            // code and 1 for each of the 2 other characters.
                            int weight = before;
                            Matcher deletedMatcher = EmojiManager.getPattern().matcher(deletedText);
                            while (deletedMatcher.find()) {
                                weight -= deletedMatcher.end() - deletedMatcher.start() - 2;
                            }
                            sunCount = Math.max(0, sunCount - weight);
                        }
                    }
                }
                // Cleared after every change, so only the single deletion made by the overflow
                // trim is exempt from decrementing.
                flag = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Keeps the text about to be replaced so onTextChanged can weigh emoticon codes
                // inside a multi-character deletion.
                deletedText = s.subSequence(start, start + count).toString();
                if (messageEditText.getText().toString().equalsIgnoreCase("")) {
                    sunCount = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send button state is refreshed on every change, including the empty case.
                checkSendButtonEnable(messageEditText);
                // An empty field resets the counter and all recorded positions, so the next insert
                // starts from zero.
                if (s.toString().isEmpty()) {
                    sunCount = 0;
                    start = 0;
                    count = 0;
                    selectionStart = 0;
                    selectionEnd = 0;
                } else {
                    if (fly_screen_check.isChecked()) {
                        rb_global_horn.isChecked();
                    }
                    // If any emoticon code appears in the inserted text, the whole insert counts 2
                    // regardless of its length and is replaced by images through MoonUtil.
                    CharSequence title = s.subSequence(start, start + count);
                    boolean MoonBoolean = false;
                    Matcher matcher = EmojiManager.getPattern().matcher(title);
                    if (matcher.find()) {
                        MoonBoolean = true;
                    }
                    if (MoonBoolean) {
                        MoonUtil.replaceEmoticons(mContext, s, start, count);
                        // Example: with sunCount 29 an emoticon would give 31, which is over 30,
                        // so flag is set and the inserted range from selectionStart - count to the
                        // caret is deleted.
                        if(sunCount + 2 <= MAX_COUNT){
                            sunCount += 2;
                        } else {
                            flag = true;
                            messageEditText.setSelection(selectionEnd - count);
                            s.delete(selectionStart - count, selectionEnd);
                        }
                    }else {
                        // Example: with sunCount 28 a 5-character paste gives 33, so the overflow
                        // is 3; the caret moves back 3, the last 3 inserted characters are
                        // deleted, and sunCount is pinned at 30.
                        if (sunCount + count <= MAX_COUNT) {
                            sunCount += count;
                        } else {
                            flag = true;
                            messageEditText.setSelection(selectionEnd - (sunCount + count - MAX_COUNT));
                            s.delete(selectionStart - ((sunCount + count - MAX_COUNT)), selectionEnd);
                            sunCount = MAX_COUNT;
                        }
                    }

                    // A second cap removes characters one at a time before the caret while
                    // StringUtil.counterChars exceeds 5000; the watcher is detached meanwhile so
                    // these deletions neither re-enter it nor change sunCount.
                    int max = messageEditText.getSelectionEnd();
                    messageEditText.removeTextChangedListener(this);
                    while (StringUtil.counterChars(s.toString()) > 5000 && max > 0) {
                        s.delete(max - 1, max);
                        max--;
                    }
                    messageEditText.setSelection(max);
                    messageEditText.addTextChangedListener(this);
                }
            }
        });

        // Derives the keyboard height as screen_height minus the visible frame's bottom. Example:
        // a 2340-pixel screen with the frame ending at 1500 gives 840, which becomes the
        // message-list margin. A height of zero or less dismisses the dialog in text mode when the
        // previous height was positive, or in emoticon mode after a send from the picker.
        LinearLayout rl_div = findViewById(R.id.rl_inputdlg_view);//布局
        rl_div.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int diff = screen_height - r.bottom;
                Log.e("heightDifference", "screen:" + screen_height + " bootom:" + r.bottom + " diff:" + diff);

                if (diff > 0) {
                    if (diff != status_height) {
                        setMessageListBottomMargin(diff);//键盘弹出变化布局
                    }
                } else if (diff <= 0) {
                    if (!isShowEmoji && mLastDiff > 0) {
                        if (inputMode == InputMode.TEXT) {
                            dismiss();
                        }
                    } else if (isShowEmoji && inputMode == InputMode.EMOTICON) {
                        dismiss();
                    }
                }
                // Stored after the checks so the next callback compares against this pass's
                // height.
                mLastDiff = diff;
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal returns the message list to its unshifted position.
                setMessageListBottomMargin(0);
            }
        });

        // 系统自带软键盘
        messageEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false never consumes a key, so the EditText keeps its default
                // handling.
                return false;
            }
        });

        // findViewById returns null when the chosen layout has no iv_text, so the listener is
        // attached only when the view exists.
        View textButton = findViewById(R.id.iv_text);
        if (textButton != null) {
            textButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateView(InputMode.TEXT);
                }
            });
        }

        // In live rooms the fans-group panel is created on the first button click, because a
        // ViewStub can be inflated only once; later clicks toggle the cached instance, which needs
        // container to be set.
        inputTextMsgDialogOfFansGroup = null;
        if ("live".equals(RoomController.getInstance().getRoomManager().getRoomType())) {//直播间
            findViewById(R.id.fansGroupBtn).setOnClickListener(new View.OnClickListener() {//粉丝团面板切换
                @Override
                public void onClick(View v) {
                    if (inputTextMsgDialogOfFansGroup == null) {
                        View view = ((ViewStub) findViewById(R.id.fansGroupViewStub)).inflate();
                        Activity context = container.activity;
                        inputTextMsgDialogOfFansGroup = new InputTextMsgDialogOfFansGroup(view, InputTextMsgDialog.this, context);
                    }
                    if (inputTextMsgDialogOfFansGroup.isShow()) {
                        inputTextMsgDialogOfFansGroup.hide();
                    } else {
                        inputTextMsgDialogOfFansGroup.show();
                    }
                }
            });
            getFansClubGetPick();
        }
    }

    /**
     * 消失
     */
    @Override
    public void dismiss() {
        // Besides closing the window, this hides any open fans-group panel and clears mLastDiff so
        // the first layout pass after the next show is not mistaken for the keyboard closing.
        super.dismiss();
        if (inputTextMsgDialogOfFansGroup != null) {
            if (inputTextMsgDialogOfFansGroup.isShow()) {
                inputTextMsgDialogOfFansGroup.hide();
            }
        }
        mLastDiff = 0;
        // The mode is reset so the next show() opens text mode with the keyboard again.
        inputMode = InputMode.NONE;
    }

    /**
     * 显示
     */
    @Override
    public void show() {
        // Because dismiss leaves inputMode at NONE, updateView(TEXT) always goes ahead here and
        // posts the delayed keyboard show.
        super.show();
        if ("live".equals(RoomController.getInstance().getRoomManager().getRoomType())) {//房间类型
            getFansClubGetPick();
        }
        updateView(InputMode.TEXT);
    }

    /**
     * 发送  at 用户
     */
    private String userId;

    public void init(String userId, String userName, String name) {
        emoticonPickerView.setVisibility(View.GONE);//输入的时候关闭表情
        input_type.setChecked(false);
        isShowEmoji = false;
        this.userId = userId;
        if (!userId.isEmpty() && userName != null) {
            String messageText = "@" + userName + " ";
            messageEditText.setText(messageText);
            messageEditText.setSelection(messageText.length());
        }
    }

    /**
     * 弹幕价格
     */
    private int bullet_price;
    private int broadcast_bullet_price;

    /**
     * Prices are read only when a hint is built, so new prices do not change a hint that is
     * already showing.
     */
    public void setBulletPrice(int bulletPrice, int broadcast_bullet_price, int speaker_price) {
        this.bullet_price = bulletPrice;
        this.broadcast_bullet_price = broadcast_bullet_price;
        this.speaker_price = speaker_price;
    }

    public void setContainer(TContainer tContainer) {
        this.container = tContainer;
    }

    /**
     * 判断发送按钮是否能点击
     *
     * @param editText
     */
    private void checkSendButtonEnable(EditText editText) {
        String searchString = editText.getText().toString();//获取输入框的数据
        if (!TextUtils.isEmpty(StringUtil.removeBlanks(searchString))) {//去空格后数据
            button_send.setEnabled(true);
        } else {
            button_send.setEnabled(false);
        }
    }

    /**
     * "/DEL" is turned into a delete key press so the TextWatcher decrements sunCount as for a
     * typed delete. Any other key replaces the selection with the code text, which
     * afterTextChanged then turns into an image counted as 2.
     */
    @Override
    public void onEmojiSelected(String key) {
        Editable mEditable = messageEditText.getText();
        if (key.equals("/DEL")) {
            messageEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else {
            int start = messageEditText.getSelectionStart();
            int end = messageEditText.getSelectionEnd();
            // getSelectionStart returns -1 when there is no selection, so start is raised to 0
            // before the replace.
            start = (start < 0 ? 0 : start);
            end = (start < 0 ? 0 : end);
            mEditable.replace(start, end, key);
        }

    }

    @Override
    public void onStickerSelected(String categoryName, String stickerName) {

    }

    public void getFansClubGetPick() {

    }

    public void showFlyScreenButton(int visibility) {
    }

    /**
     * Horns go to the speaker API with a roomid parameter; bullets go to the bullet API with id
     * and a type of room or broadcast. On status ok the returned coin balance is stored and the
     * sender's own message is drawn locally from the preference and user data.
     */
    private void sendBullet(int type, String content) {//type 0房间飘屏  1全服飘屏  2喇叭
        String url;
        if (type == 2) {
            //喇叭
            url = ApiUtils.getApiRoomSendSpeaker("&roomid=" + getRoomId() + "&content=" + Uri.encode(content));
        } else {
            url = ApiUtils.getApiRoomSendBullet("&id=" + getRoomId() + "&content=" + Uri.encode(content) + "&type=" + (type == 0 ? "room" : "broadcast"));
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // A response without status makes getString throw; the catch below
                            // prints the trace and no error toast is shown.
                            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                if (jsonObject.has("has_coins")) {
                                    long has_coins = jsonObject.getLong("has_coins");
                                    UserHelper.getInstance().getUser().setCoins(has_coins);
                                }
                                //直播间发送弹幕成功后，本地显示自己的弹幕
                                if (type == 2) {
                                    RoomHornEntity roomHornEntity = new RoomHornEntity();
                                    roomHornEntity.setUid(PreferenceManager.getInstance().getUserId());
                                    roomHornEntity.setSenderName(PreferenceManager.getInstance().getUserNickName());
                                    roomHornEntity.setAvatar(PreferenceManager.getInstance().getUserAvatar());
                                    roomHornEntity.setWealth_level(UserHelper.getInstance().getUser().getWealth_level());
                                    roomHornEntity.setLive_level(UserHelper.getInstance().getUser().getLive_level());
                                    roomHornEntity.setContent(content);
                                    roomHornEntity.setGender(PreferenceManager.getInstance().getUserGender());
                                    roomHornEntity.setVip_data(UserHelper.getInstance().getUser().getVip_data());
                                    roomHornEntity.setIn_room(String.valueOf(getRoomId()));
                                    roomHornEntity.setEnd_in(60);
                                    // Horns are drawn as an overlay only when the helper is a
                                    // WidgetsHelper; the message list echo is independent of that
                                    // check.
                                    if (liveRoomPresenter.getWidgetsHelper() instanceof WidgetsHelper) {
                                        ((WidgetsHelper) liveRoomPresenter.getWidgetsHelper()).showHorn(roomHornEntity);
                                    }
                                    if (liveRoomPresenter.getWidgetsHelper().getRoomMessageList() != null) {
                                        liveRoomPresenter.getWidgetsHelper().getRoomMessageList().showLocalHorn(roomHornEntity);
                                    }
                                } else {
                                    RoomBulletEntity roomBulletEntity = new RoomBulletEntity();
                                    roomBulletEntity.setUid(PreferenceManager.getInstance().getUserId());
                                    roomBulletEntity.setSenderName(PreferenceManager.getInstance().getUserNickName());
                                    roomBulletEntity.setAvatar(PreferenceManager.getInstance().getUserAvatar());
                                    roomBulletEntity.setWealth_level(UserHelper.getInstance().getUser().getWealth_level());
                                    roomBulletEntity.setLive_level(UserHelper.getInstance().getUser().getLive_level());
                                    roomBulletEntity.setContent(content);
                                    roomBulletEntity.setGender(PreferenceManager.getInstance().getUserGender());
                                    roomBulletEntity.setVip_data(UserHelper.getInstance().getUser().getVip_data());
                                    roomBulletEntity.setIn_room(String.valueOf(getRoomId()));
                                    if (liveRoomPresenter.getWidgetsHelper() instanceof WidgetsHelper) {
                                        ((WidgetsHelper) liveRoomPresenter.getWidgetsHelper()).showFlyScrren(roomBulletEntity);
                                    }
                                    if (liveRoomPresenter.getWidgetsHelper().getRoomMessageList() != null) {
                                        liveRoomPresenter.getWidgetsHelper().getRoomMessageList().showLocalBullet(roomBulletEntity);
                                    }
                                }
                            }
                            // Runs for every parsed response, including successful ones.
                            MySingleton.showErrorCode(mContext, jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        MySingleton.showVolleyError(mContext, volleyError);
                    }
                });
        // A 5000 ms timeout with 0 retries means the request is sent once; with a null body this
        // Volley constructor issues a GET.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Blank input is ignored. In fly-screen mode the weighted length is checked against the horn
     * or fly limit, and an over-limit message stays in the field with a toast. Otherwise the text
     * is cleared right after the request is queued, before any response.
     */
    private void onSendListener(Context mContext) {
        String content = messageEditText.getText().toString();
        if (content == null || content.trim().isEmpty()) {
            return;
        }
        if (fly_screen_check.isChecked()) {
            if (rb_global_horn.isChecked()) {
                if (sunCount > MAX_COUNT_HORN) {
                    ToastUtils.getInstance().showToast(mContext, mContext.getString(R.string.room_horn_words_limit));
                    return;
                }
            } else {
                if (sunCount > MAX_COUNT_FLY) {
                    ToastUtils.getInstance().showToast(mContext, mContext.getString(R.string.room_fly_words_limit));
                    return;
                }
            }
            // The chosen radio button gives the type: room bullet, global fly screen or horn.
            sendBullet(rb_global_horn.isChecked() ? 2 : rb_global_fly.isChecked() ? 1 : 0, content);//发送弹幕
        } else {
            doSend(content);
        }
        restoreText(true);
    }

    /**
     * to_uid is added once and userId is then cleared, so only the first message after
     * init(userId, ...) is addressed to that user.
     */
    private void doSend(String content) {
        String params = "&id=" + getRoomId() + "&content=" + Uri.encode(content);
        if (userId != null && !userId.isEmpty()) {
            params += "&to_uid=" + userId;
            userId = "";
        }
        String url = ApiUtils.getApiRoomSend(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // An "err" status puts the content back into the field, which
                            // restoreText has already cleared, and the TextWatcher recounts it.
                            if (jsonObject.optString("status", "").equals("err")) {
                                messageEditText.setText(content);
                                messageEditText.setSelection(content.length());
                            }
                            MySingleton.showErrorCode(mContext, jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        MySingleton.showVolleyError(mContext, volleyError);
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void restoreText(boolean clearEditText) {
        if (clearEditText) {
            messageEditText.setText("");
        }
        //自适应 发送按钮灰色
        checkSendButtonEnable(messageEditText);
    }

    /**
     * 弹窗未处理的触摸事件转交给页面，并延迟关闭弹窗
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This local flag is separate from the field the TextWatcher uses. A touch the dialog does
        // not handle is passed to the container's activity and triggers a dismiss 200 ms later;
        // each unhandled event in a gesture posts its own dismiss.
        boolean flag = super.dispatchTouchEvent(ev);
        if (!flag) {
            container.activity.dispatchTouchEvent(ev);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 200);
        }
        return flag;
    }

    /**
     * Returned boxed; callers concatenate it into request parameters or pass it through
     * String.valueOf.
     */
    private Long getRoomId() {
        return Long.valueOf(RoomController.getInstance().getRoomManager().getRoomId());
    }

    /**
     * Margin is in pixels: the keyboard height from the layout listener, 202 dp while the picker
     * shows, and 0 on dismiss.
     */
    private void setMessageListBottomMargin(int Margin) {
       liveRoomPresenter.getWidgetsHelper().setMessageListBottomMargin(Margin);
    }

    /**
     * updateView and leavingCurrentState act only on TEXT and EMOTICON; NONE means neither the
     * keyboard nor the picker has been requested.
     */
    enum InputMode {
        TEXT, EMOTICON, MORE, VIDEO, NONE
    }

    private InputTextMsgDialogOfFansGroup inputTextMsgDialogOfFansGroup;

    /**
     * Set just before an overflow trim so the resulting onTextChanged does not subtract the
     * trimmed characters a second time.
     */
    private boolean flag = false;
    private String deletedText = "";
    /**
     * Weighted length of the field, 1 per character and 2 per emoticon, held between 0 and
     * MAX_COUNT by the TextWatcher.
     */
    private int sunCount;
    /**
     * MAX_COUNT caps typing in afterTextChanged, while the fly and horn limits are checked again
     * in onSendListener and the radio handlers.
     */
    private final int MAX_COUNT = 30;
    private final int MAX_COUNT_FLY = 30;
    private final int MAX_COUNT_HORN = 30;
}
