/*
 * Shows the teacher–apprentice reward dialog for the current user. onCreate binds the views and
 * calls initData, which fetches round info by uid. setData then fills the texts and the last
 * winner and, when end_in is present, starts a countdown in seconds. When the countdown reaches
 * zero, getInviteWinner fetches the result, opens RoomTeacherWinDialog and dismisses this dialog.
 * Clicks open the rule dialog, the ranking screen, the invite screen or the last winner's
 * homepage, or claim that winner's prize. A static flag lets only one instance be shown at a time.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.TeacherBean;
import com.pelvonor.chat.model.TeacherWinBean;
import com.pelvonor.chat.model.TeacherWinSuccessBean;
import com.pelvonor.chat.modules.chatroom.activity.TeacherRewardActivity;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.invite.InviteActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import org.json.JSONObject;

/**
 * 房间 师徒奖励弹窗
 */
public class RoomTeacherRewardDialog extends Dialog implements View.OnClickListener {

    private Chronometer mTime;                  //倒计时
    private TextView mAccordWithReward;          //符合奖励内容
    private TextView mTips;                     //内容详细提示
    private LinearLayout mLastRewardLayout;      //上轮中奖人布局
    private SimpleDraweeView mLastAvatar;        //上中奖人头像
    private TextView mLastName;                  //上轮中奖人昵称
    private TextView mLastMoney;                 //上轮中奖金额

    private Context mContext;
    /**
     * Null until the first response is parsed; setData and the click handlers check it before use.
     */
    private TeacherBean mTeacherBean;
    /**
     * Static, so it is shared by every instance: show is ignored while any instance is showing,
     * and only dismiss clears it.
     */
    private static boolean isShow = false;      // 是否正在显示

    public RoomTeacherRewardDialog(Context context) {
        super(context, R.style.dialog);
        // The content view is set here, so the findViewById calls in onCreate find the inflated
        // views.
        setContentView(getLayoutInflater().inflate(R.layout.dialog_teacher, null));
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTime = findViewById(R.id.dialog_teacher_time);
        mAccordWithReward = findViewById(R.id.dialog_teacher_accord_with_reward);
        mTips = findViewById(R.id.dialog_teacher_tips);
        mLastRewardLayout = findViewById(R.id.dialog_teacher_last_reward_layout);
        mLastAvatar = findViewById(R.id.dialog_teacher_last_reward_avatar);
        mLastName = findViewById(R.id.dialog_teacher_last_reward_name);
        mLastMoney = findViewById(R.id.dialog_teacher_last_reward_money);
        TextView mRewardRule = findViewById(R.id.dialog_teacher_rule);      //奖励规则
        // Underlines the rule label; its click opens RoomTeacherRuleDialog with the intro text.
        mRewardRule.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mRewardRule.setOnClickListener(this);
        TextView mRewardList = findViewById(R.id.dialog_teacher_reward_list);    //全部奖励
        mRewardList.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mRewardList.setOnClickListener(this);
        // Tapping the root area or the close button both lead to dismiss in onClick.
        findViewById(R.id.dialog_teacher_root).setOnClickListener(this);
        findViewById(R.id.dialog_teacher_close).setOnClickListener(this);
        findViewById(R.id.teacher_get_apprentice).setOnClickListener(this);
        findViewById(R.id.dialog_teacher_last_reward_btn).setOnClickListener(this);

        // The request is sent from onCreate, after the views it fills are bound.
        initData();
    }

    /**
     * 初始化Data
     */
    private void initData() {
        // The query is passed as "&uid=<id>" and ApiUtils builds the full URL from it.
        StringBuffer buffer = new StringBuffer();
        buffer.append("&uid=");
        buffer.append(PreferenceManager.getInstance().getUserId());
        String url = ApiUtils.getApiRankInviteWinner(buffer.toString());
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // When showErrorCode reports an error it returns early; otherwise the whole
                    // response is parsed into TeacherBean. Any exception from parsing or setData
                    // is only printed, which leaves the layout's default texts.
                    if (MySingleton.showErrorCode(mContext, response)) {
                        return;
                    }
                    mTeacherBean = JSON.parseObject(response.toString(), TeacherBean.class);
                    setData();          //设置数据
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged, so the dialog stays open with its default texts
                // and no countdown.
                error.printStackTrace();
            }
        });
        // 5000ms timeout with zero retries, so each request is tried once.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * 设置信息
     */
    private void setData() {
        if (mTeacherBean == null) {
            return;
        }
        mAccordWithReward.setText(mTeacherBean.getJoin_text());
        mTips.setText(mTeacherBean.getTips());
        mTips.setVisibility(TextUtils.isEmpty(mTeacherBean.getTips()) ? View.GONE : View.VISIBLE);
        // 有中奖人
        mLastRewardLayout.setVisibility(mTeacherBean.getLast_winner() == null ? View.GONE : View.VISIBLE);
        if (mTeacherBean.getLast_winner() != null) {
            mLastAvatar.setImageURI(OtherUtils.getFileUrl(mTeacherBean.getLast_winner().getAvatar()));   //中奖人头像
            mLastName.setText(mTeacherBean.getLast_winner().getNickname());                             //中奖人昵称
            mLastMoney.setText(mTeacherBean.getLast_winner().getPrize_text());                          //中奖金额
            // The avatar becomes clickable only when a winner exists.
            mLastAvatar.setOnClickListener(this);
        }
        // end_in is read as seconds; a non-numeric value throws NumberFormatException, which the
        // catch in onResponse prints. For example, "3725" first shows 01:02:05.
        if (mTeacherBean.getEnd_in() != null) {
            long rewardTime = Long.parseLong(mTeacherBean.getEnd_in());
            setTimeStart(rewardTime);
        }
    }

    /**
     * 倒计时开始
     */
    private void setTimeStart(final long rewardTime) {
        mTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Remaining = end_in minus whole seconds since base, floored at 0. Example: 3725
                // with 5 seconds elapsed gives 3720.
                long time = Math.max(0, rewardTime - ((SystemClock.elapsedRealtime() / 1000) - ((chronometer.getBase()) / 1000)));
                // 3720 splits as hours 1, rest 120, minutes 2, seconds 0, which prints as
                // 01:02:00; values of 100 hours or more print with three digits.
                int hours = (int) (time / 3600);
                long rest = time - hours * 3600;
                int minutes = (int) rest / 60;
                int seconds = (int) (rest - minutes * 60);
                // Single digits get a leading zero so each field has at least two characters.
                String hh = hours < 10 ? "0" + hours : hours + "";
                String mm = minutes < 10 ? "0" + minutes : minutes + "";
                String ss = seconds < 10 ? "0" + seconds : "" + seconds;
                String costFormatTime = hh + ":" + mm + ":" + ss;
                mTime.setText(costFormatTime);
                // Because of the floor at 0, an end_in of 0 or less reaches this on the first
                // tick. Stopping first keeps later ticks from sending the winner query again.
                if (hours == 0 && minutes == 0 && seconds == 0) {
                    mTime.stop();
                    getInviteWinner();
                }
            }
        });
        // The base is set to now, so the elapsed time in the tick listener counts from this start.
        mTime.setBase(SystemClock.elapsedRealtime());
        mTime.start();
    }

    /**
     * 查看是否中奖
     */
    private void getInviteWinner() {
        // The loading indicator is hidden in both the success and error callbacks.
        PopLoading.getInstance().show(mContext);
        StringBuffer buffer = new StringBuffer();
        buffer.append("&uid=");
        buffer.append(PreferenceManager.getInstance().getUserId());
        String url = ApiUtils.getApiRankGetInviteWinner(buffer.toString());
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(mContext);
                    if (MySingleton.showErrorCode(mContext, response)) {
                        return;
                    }
                    // 中奖人
                    TeacherWinBean data = JSON.parseObject(response.toString(), TeacherWinBean.class);
                    // The win dialog opens only when parsing gives data, but this dialog is
                    // dismissed whenever the response has no error code.
                    if (data != null) {
                        RoomTeacherWinDialog dialog = new RoomTeacherWinDialog(mContext, data);
                        dialog.show();
                    }
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(mContext);
                // On failure the dialog stays open with the timer stopped at 00:00:00.
                MySingleton.showVolleyError(mContext, error);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_teacher_rule:      //规则详情
                // The rule dialog needs the intro from the loaded data; before the response
                // arrives, the tap does nothing.
                if (mTeacherBean != null && mTeacherBean.getIntro() != null) {
                    RoomTeacherRuleDialog dialog = new RoomTeacherRuleDialog(mContext, mTeacherBean.getIntro());
                    dialog.show();
                }
                break;
            case R.id.dialog_teacher_reward_list:       //全部排行
                Intent intent = new Intent(mContext, TeacherRewardActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.dialog_teacher_close:
            case R.id.dialog_teacher_root:
                dismiss();
                break;
            case R.id.teacher_get_apprentice:       //  戳我拿小徒弟
                if (mContext != null) {
                    // This dialog is dismissed before the invite screen starts.
                    dismiss();
                    mContext.startActivity(new Intent(mContext, InviteActivity.class));
                }
                break;
            case R.id.dialog_teacher_last_reward_avatar:   //中奖人
                if (mTeacherBean != null && mTeacherBean.getLast_winner() != null && !TextUtils.isEmpty(mTeacherBean.getLast_winner().getUid())) {
                    Intent homepageIntent = new Intent(mContext, HomepageActivity.class);
                    // The uid is sent as an int; a non-numeric uid throws NumberFormatException
                    // here, which nothing in onClick catches.
                    homepageIntent.putExtra("uid", Integer.parseInt(mTeacherBean.getLast_winner().getUid()));
                    mContext.startActivity(homepageIntent);
                }
                break;
            case R.id.dialog_teacher_last_reward_btn:   //领取奖励
                // Claiming needs the winner_id from the last round's data.
                if (mTeacherBean != null && mTeacherBean.getLast_winner() != null && !TextUtils.isEmpty(mTeacherBean.getLast_winner().getWinner_id())) {
                    getInviteWinnerPrize(mTeacherBean.getLast_winner().getWinner_id());
                }
                break;
        }
    }

    /**
     * 领取奖励
     */
    private void getInviteWinnerPrize(String winner_id) {
        PopLoading.getInstance().show(mContext);
        // The query carries both the user and the winner record, as "&uid=<id>&winner_id=<id>".
        StringBuffer buffer = new StringBuffer();
        buffer.append("&uid=");
        buffer.append(PreferenceManager.getInstance().getUserId());
        buffer.append("&winner_id=");
        buffer.append(winner_id);
        String url = ApiUtils.getApiRankGetInviteWinnerPrize(buffer.toString());
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(mContext);
                    if (MySingleton.showErrorCode(getContext(), response)) {
                        return;
                    }
                    // 领取奖励
                    TeacherWinSuccessBean data = JSON.parseObject(response.toString(), TeacherWinSuccessBean.class);
                    // The parsed data is passed on as is, and this dialog is dismissed once the
                    // success dialog is shown.
                    RoomTeacherWinSuccessDialog dialog = new RoomTeacherWinSuccessDialog(mContext, data);
                    dialog.show();
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(mContext);
                // Unlike getInviteWinner, a failure here is only logged and nothing is shown to
                // the user.
                error.printStackTrace();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void show() {
        // Shows the dialog only if no instance has set the static flag; otherwise the call does
        // nothing.
        if (!isShow) {
            isShow = true;
            super.show();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stopping the chronometer keeps ticks, and so the winner query, from firing after
        // dismissal; clearing the flag lets another instance show.
        mTime.stop();
        isShow = false;
    }

}
