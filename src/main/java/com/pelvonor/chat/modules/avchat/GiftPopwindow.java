package com.pelvonor.chat.modules.avchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.OnekeyRechargeView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.avchat.activity.AVChatActivity;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.session.gift.AvchatGiftAdapter;
import com.pelvonor.chat.modules.session.gift.AvchatGiftNumberAdapter;
import com.pelvonor.chat.modules.session.gift.GiftSelectedListener;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gift panel of the call screen and the one-to-one chat: the gifts in pages of eight, the number to send, the coin
 * balance, a recharge link and the send button. A sent gift goes to the other party of the call (or chat) and
 * is confirmed with a small popup that closes by itself after three seconds.
 */
public class GiftPopwindow implements GiftSelectedListener {

    private static final int GIFT_PER_PAGE = 8;
    private static final int GIFT_COLUMNS = 4;
    private static final long LOCAL_MSG_DURATION_MS = 3000;
    /**
     * Numbers offered when a gift names none of its own.
     */
    private static final List<Integer> DEFAULT_SEND_NUMBERS = Arrays.asList(1, 10, 66, 99, 188, 520, 1314);

    private final Activity activity;
    private final View parent;
    private long hasCoins;

    private final PopupWindow popupWindow;
    private final ViewPager viewPager;
    private final LinearLayout pageNumberLayout;
    private final TextView introView;
    private final TextView coinsView;
    private final AvchatGiftNumberAdapter numberAdapter;
    private final List<Integer> numberList = new ArrayList<>();
    private final List<GiftList.GiftItem> giftItemList = new ArrayList<>();
    private final List<AvchatGiftAdapter> pageAdapters = new ArrayList<>();
    private final GiftPagerAdapter pagerAdapter = new GiftPagerAdapter();

    private User user;
    private boolean loading;
    private boolean sending;
    private PopupWindow msgPop;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissMsgRun = this::dismissLocalMsg;

    /**
     * @param activity the call screen
     * @param parent   the view the panel is shown over (the window's decor view)
     * @param hasCoins the user's coin balance
     */
    public GiftPopwindow(Activity activity, View parent, long hasCoins) {
        this.activity = activity;
        this.parent = parent;
        this.hasCoins = hasCoins;

        View contentView = LayoutInflater.from(activity).inflate(R.layout.avchat_gift_popwindow, null);
        viewPager = contentView.findViewById(R.id.avchat_gift_viewpager);
        pageNumberLayout = contentView.findViewById(R.id.avchat_gift_page_number);
        introView = contentView.findViewById(R.id.avchat_gift_intro);
        coinsView = contentView.findViewById(R.id.avchat_gift_coins);
        RecyclerView numberListView = contentView.findViewById(R.id.avchat_gift_number_list);
        numberListView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        numberList.addAll(DEFAULT_SEND_NUMBERS);
        numberAdapter = new AvchatGiftNumberAdapter(activity, numberList);
        numberListView.setAdapter(numberAdapter);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePageNumber(position);
            }
        });
        contentView.findViewById(R.id.avchat_gift_recharge).setOnClickListener(v -> {
            dismiss();
            activity.startActivity(new Intent(activity, RechargeActivity.class));
        });
        contentView.findViewById(R.id.avchat_gift_send).setOnClickListener(v -> sendGift());

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        AvchatGiftAdapter.setSelected(-1);
        AvchatGiftAdapter.setPre_selected(-1);
        updateCoins();
    }

    /**
     * The current coin balance.
     */
    public void setData(long hasCoins) {
        this.hasCoins = hasCoins;
        updateCoins();
    }

    /**
     * Opens the panel for sending gifts to the given user; the gift list is loaded the first time.
     */
    public void show(User user) {
        this.user = user;
        if (activity.isFinishing()) {
            return;
        }
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        if (giftItemList.isEmpty()) {
            loadGifts();
        }
    }

    public void dismiss() {
        if (popupWindow.isShowing() && !activity.isFinishing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Closes the "gift sent" popup if it shows.
     */
    public void dismissLocalMsg() {
        handler.removeCallbacks(dismissMsgRun);
        if (msgPop != null && msgPop.isShowing() && !activity.isFinishing()) {
            msgPop.dismiss();
        }
    }

    @Override
    public void onGiftSelected(int selected, String intro) {
        introView.setText(intro);
        introView.setVisibility(TextUtils.isEmpty(intro) ? View.GONE : View.VISIBLE);
    }

    private void loadGifts() {
        if (loading) {
            return;
        }
        loading = true;
        String url = ApiUtils.getApiUserInfo(GiftList.REQUEST_CODE + "|coins");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            loading = false;
            try {
                if (MySingleton.showErrorCode(activity, response)) {
                    return;
                }
                GiftList giftList = JSON.parseObject(response.toString(), GiftList.class);
                if (response.has("coins")) {
                    setData(response.optLong("coins", hasCoins));
                }
                giftItemList.clear();
                if (giftList != null && giftList.getGift_list() != null) {
                    giftItemList.addAll(giftList.getGift_list());
                }
                buildPages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            loading = false;
            MySingleton.showVolleyError(activity, error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void buildPages() {
        pageAdapters.clear();
        for (int start = 0; start < giftItemList.size(); start += GIFT_PER_PAGE) {
            AvchatGiftAdapter adapter = new AvchatGiftAdapter(activity, giftItemList, start);
            adapter.setGiftSelectedListener(this);
            pageAdapters.add(adapter);
        }
        if (AvchatGiftAdapter.getSelected() < 0 && !giftItemList.isEmpty()) {
            selectGift(0);
        }
        pagerAdapter.notifyDataSetChanged();
        updatePageNumber(viewPager.getCurrentItem());
    }

    private void selectGift(int index) {
        AvchatGiftAdapter.setPre_selected(AvchatGiftAdapter.getSelected());
        AvchatGiftAdapter.setSelected(index);
        for (AvchatGiftAdapter adapter : pageAdapters) {
            adapter.notifyDataSetChanged();
        }
        // The numbers offered are those of the chosen gift; the first is preselected.
        GiftList.GiftItem item = giftItemList.get(index);
        List<Integer> numbers = item.getSend_number() == null || item.getSend_number().isEmpty()
                ? DEFAULT_SEND_NUMBERS : item.getSend_number();
        numberAdapter.setData(numbers);
        if (activity instanceof AVChatActivity) {
            ((AVChatActivity) activity).setmGitNumber(0);
        }
        if (activity instanceof ChatActivity) {
            ((ChatActivity) activity).setmGitNumber(0);
        }
        numberAdapter.notifyDataSetChanged();
    }

    private void updatePageNumber(int current) {
        pageNumberLayout.removeAllViews();
        int count = pageAdapters.size();
        if (count <= 1) {
            return;
        }
        int size = OtherUtils.dpToPx(6);
        for (int i = 0; i < count; i++) {
            View dot = new View(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            dot.setBackgroundColor(i == current ? Color.WHITE : 0x66FFFFFF);
            pageNumberLayout.addView(dot, params);
        }
    }

    private void updateCoins() {
        coinsView.setText("余额：" + OtherUtils.format3Num(hasCoins) + activity.getString(R.string.text_coin));
    }

    private void sendGift() {
        if (sending || user == null || user.getUid() == 0) {
            return;
        }
        int selected = AvchatGiftAdapter.getSelected();
        if (selected < 0 || selected >= giftItemList.size()) {
            ToastUtils.getInstance().showToast(activity, "请选择礼物");
            return;
        }
        final GiftList.GiftItem gift = giftItemList.get(selected);
        final int number = Math.max(1, numberAdapter.getGiftNumber());
        if ((long) gift.getPrice() * number > hasCoins) {
            dismiss();
            OnekeyRechargeView.getInstance().setTitle("余额不足，请充值").show(activity, CreateInType.AVCHAT.getValue());
            return;
        }
        sending = true;
        String url = ApiUtils.getApiGiftLogCreate("&gift_id=" + gift.getId()
                + "&to_uid=" + user.getUid()
                + "&number=" + number
                + "&created_in=" + (activity instanceof ChatActivity ? CreateInType.CHAT_ACTIVITY : CreateInType.AVCHAT).getValue()
                + "&created_in_id=" + user.getUid());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            sending = false;
            try {
                if (MySingleton.showErrorCode(activity, response)) {
                    return;
                }
                JSONObject coinLogObject = response.optJSONObject("coin_log");
                if (coinLogObject != null) {
                    Coin_log coinLog = JSON.parseObject(coinLogObject.toString(), Coin_log.class);
                    setData(coinLog.getHas_coins());
                    if (activity instanceof AVChatActivity) {
                        ((AVChatActivity) activity).setCoin(coinLog.getHas_coins());
                    }
                }
                dismiss();
                showLocalMsg(gift, number);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            sending = false;
            MySingleton.showVolleyError(activity, error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * The "gift sent" popup in the middle of the screen.
     */
    private void showLocalMsg(GiftList.GiftItem gift, int number) {
        if (activity.isFinishing()) {
            return;
        }
        if (msgPop == null) {
            View menuView = LayoutInflater.from(activity).inflate(R.layout.avchat_gift_present_success_pop, null);
            menuView.findViewById(R.id.avchat_present_success_root).setOnClickListener(v -> dismissLocalMsg());
            msgPop = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            msgPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            msgPop.setOutsideTouchable(true);
        }
        View content = msgPop.getContentView();
        ((TextView) content.findViewById(R.id.tv_title)).setText("赠送成功");
        ((TextView) content.findViewById(R.id.gift_info_name)).setText(gift.getName() + " x" + number);
        ((TextView) content.findViewById(R.id.gift_info_coins)).setText("-" + OtherUtils.format3Num((long) gift.getPrice() * number) + activity.getString(R.string.text_coin));
        OtherUtils.displayImage(activity, gift.getFilename(), (ImageView) content.findViewById(R.id.gift_info_image));
        msgPop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        handler.removeCallbacks(dismissMsgRun);
        handler.postDelayed(dismissMsgRun, LOCAL_MSG_DURATION_MS);
    }

    private class GiftPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageAdapters.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridView gridView = new GridView(activity);
            gridView.setNumColumns(GIFT_COLUMNS);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            final AvchatGiftAdapter adapter = pageAdapters.get(position);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener((parentView, view, pos, id) -> selectGift((int) adapter.getItemId(pos)));
            container.addView(gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
