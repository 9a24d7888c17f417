/*
 * Hosts a GiftPickerView in a full-screen, bottom-anchored dialog and supplies it with a gift
 * target and two gift lists fetched over HTTP. Callers set the presenter, the target (setData,
 * init or show) and the starting tab (showGiftBag) before the dialog is created. About 200 ms
 * after the first display, giftShow registers the view with RoomGiftsManager, starts both fetches
 * and opens the picker on the chosen tab. Later calls to show reuse the hidden dialog, pushing
 * fresh user info and bag data instead of rebuilding it. The back key and hideGiftDialog only hide
 * the window, and onPause dismisses a hidden one.
 */
package com.pelvonor.chat.modules.chatroom.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.modules.chatroom.helper.RoomGiftsManager;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.session.gift.GiftPickerView;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GiftPickerDialogFragment extends DialogFragment {
    private static final String TAG = GiftPickerDialogFragment.class.getSimpleName();

    private long uid;
    private String nick_name;
    private String avator;
    private ARoomPresenter roomPresenter;
    private GiftPickerView giftPickerView;
    /**
     * These values are passed to showGiftBag. giftShow maps LIMO to radio button 2, BAG to 3 and
     * ACTION to 4, and leaves the view's default tab for GIFT.
     */
    public static final int SHOW_Gift_Picker_GIFT = 1;
    public static final int SHOW_Gift_Picker_BAG = 2;
    public static final int SHOW_Gift_Picker_ACTION = 3;
    public static final int SHOW_Gift_Picker_LIMO = 5;
    private int showGift = SHOW_Gift_Picker_GIFT;//判断显示的是礼物 还是背包礼物

    /**
     * Starts as MATCH_PARENT (-1) until onCreateDialog replaces it with the picker's measured
     * height, so getDialogHeight returns -1 if it is called before the dialog exists.
     */
    private int mHeight = FrameLayout.LayoutParams.MATCH_PARENT;
    /**
     * Each list is replaced wholesale by the parsed response and can become null if the response
     * has no gift_list.
     */
    public List<GiftList.GiftItem> giftItemList = new ArrayList<>();
    public List<GiftList.GiftItem> limoGiftItemList = new ArrayList<>();

    // 添加标志来避免重复请求
    private boolean isDataInitialized = false;
    /**
     * Each flag is set only after a response parses, so a request that fails or errors leaves it
     * false and the next show asks again.
     */
    private boolean isLimoDataInitialized = false;


    public void setRoomPresenter(ARoomPresenter roomPresenter) {
        this.roomPresenter = roomPresenter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.room_gift_popwindow);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width=WindowManager.LayoutParams.MATCH_PARENT;
        params.height=WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);//让对话框全屏显示
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setWindowAnimations(R.style.giftDialogAnim);//添加动画
        giftPickerView = dialog.findViewById(R.id.giftPickView);
        giftPickerView.setRoomPresenter(roomPresenter);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the measured height is the view's
        // natural content height.
        giftPickerView.measure(0, 0);
        mHeight = giftPickerView.getMeasuredHeight();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so the dialog is only hidden rather than
                // cancelled, and the fragment and view survive for reuse.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (dialog != null) {
                        hideGiftDialog();
                        return true;
                    }
                }
                return false;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The Handler binds to the looper of the calling thread, here the UI thread, so
                // giftShow runs there about 200 ms after the window appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        giftShow();
                    }
                }, 200);
            }
        });
        OtherUtils.setStatusBarStyle(dialog.getWindow(), true, true);
        return dialog;
    }

    private void giftShow() {
        RoomGiftsManager.getInstance().setGiftPickerView(giftPickerView);
        initData();
        initLimoData();
        if (giftPickerView != null) {
            // A uid of 0 means no target was stored. The room id is then used as the uid together
            // with the owner's nickname and avatar, and the dialog hides itself if there is no
            // room manager or the id converts to 0.
            if (uid == 0) {
                /*直接使用房间所有者的数据*/
                if(RoomController.getInstance().getRoomManager() == null){
                    hideGiftDialog();
                    return;
                }
                uid = Integer.valueOf(RoomController.getInstance().getRoomManager().getRoomId());
                if (uid == 0) {
                    hideGiftDialog();
                    return;
                }
                nick_name = RoomController.getInstance().getRoomManager().getRoomStateInfo().getNickname();
                avator = RoomController.getInstance().getRoomManager().getRoomStateInfo().getAvatar();
            }
            giftPickerView.show(uid, nick_name, avator);
        }
        // LIMO and BAG both call selectBag and differ only in which radio button is checked.
        if (showGift == SHOW_Gift_Picker_LIMO) {
            if (giftPickerView != null) {
                giftPickerView.selectBag();
                giftPickerView.setRadioBtnChecked(2);
            }
        } else if (showGift == SHOW_Gift_Picker_BAG) {
            if (giftPickerView != null) {
                giftPickerView.selectBag();
                giftPickerView.setRadioBtnChecked(3);
            }
        } else if (showGift == SHOW_Gift_Picker_ACTION) {
            if (giftPickerView != null) {
                giftPickerView.selectAction();
                giftPickerView.setRadioBtnChecked(4);
            }
        }
    }

    /**
     * Clearing the target to 0 makes the next display fall back to the room owner, which show(…,
     * 0, …) alone cannot do.
     */
    public void init() {
        setData(0, "", "");
    }

    /**
     * uid 0 keeps the previously stored target. The re-show branch forwards the stored fields,
     * falling back to the room owner when none is stored.
     */
    public void show(FragmentManager fm, String tag, long uid, String nick_name, String avator) {
        if (uid != 0) {
            this.uid = uid;
            this.nick_name = nick_name;
            this.avator = avator;
        }
        // A fragment that is not added (first use, or after onPause dismissed it) goes through
        // onCreateDialog and the delayed giftShow. Otherwise the existing window is shown again
        // and refreshed here.
        if (!isAdded()) {
            show(fm, tag);
        } else {
            if (getDialog() != null) {
                getDialog().show();
                if (giftPickerView != null) {
                    // These calls return at once when their flag is already set, so they only
                    // refetch lists whose earlier request did not parse.
                    initData();
                    initLimoData();
                    RoomManager roomManager = RoomController.getInstance().getRoomManager();
                    // When no room manager exists, the target stays 0 and is forwarded to the view
                    // as is.
                    if (this.uid == 0 && roomManager != null) {
                        this.uid = Integer.valueOf(roomManager.getRoomId());
                        this.nick_name = roomManager.getRoomStateInfo().getNickname();
                        this.avator = roomManager.getRoomStateInfo().getAvatar();
                    }
                    giftPickerView.updateUserInfo(this.uid, this.nick_name, this.avator);
                    giftPickerView.hideSendUserPopwin();
                    giftPickerView.hideSendAllMic();
                    giftPickerView.refreshBagGiftData();
                }
            }
        }
    }

    /**
     * Unlike show, this overwrites the target even when uid is 0.
     */
    public void setData(long uid, String nick_name, String avator) {
        this.uid = uid;
        this.nick_name = nick_name;
        this.avator = avator;
    }

    public void showGiftBag(int showGift) {
        this.showGift = showGift;
    }

    /**
     * 更新我的金币数量
     */
    public void updateMycoins(long coin_count, long coin_type) {
        // Coin updates arriving before onCreateDialog has found the picker view are dropped.
        if(giftPickerView != null){
            if(giftPickerView.getContext() == null){
                return ;
            }else{
                giftPickerView.updateMycoins(coin_count, coin_type);
            }
        }
    }

    public int getDialogHeight() {
        return mHeight;
    }

    /**
     * Requests the regular gift list for the current room. When there is no room manager,
     * created_in_id is sent empty.
     */
    private void initData() {
        // 如果数据已经初始化，则不再请求
        if (isDataInitialized) {
            return;
        }
        // 使用房间所有者的roomid
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        String roomid = roomManager != null ? roomManager.getRoomId() : "";

        final String url = ApiUtils.getApiUserInfo(GiftList.REQUEST_CODE + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + roomid);
        JsonObjectRequest request = new JsonObjectRequest(url, null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    GiftList giftList = JSON.parseObject(response.toString(), GiftList.class);
                    giftItemList = giftList.getGift_list();

                    // 标记数据已初始化
                    isDataInitialized = true;
                    // 显示礼物
                    if (giftItemList != null && giftItemList.size() > 0) {
                        if (giftPickerView.getGiftView() != null) {
                            giftPickerView.getGiftView().showGiftGridView(giftItemList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


        // Volley adds timeout × multiplier to the timeout on each retry, so the four attempts wait
        // 5, 10, 20 and 40 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));

        // Until a response sets the flag, every call queues another request. Volley delivers the
        // callbacks on the main thread.
        MySingleton.getInstance().getRequestQueue().add(request);

    }

    /**
     * Same flow as initData, but adds type=5 and fills the limo list and limo grid view.
     */
    private void initLimoData() {
        if (isLimoDataInitialized) {
            return;
        }
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        String roomid = roomManager != null ? roomManager.getRoomId() : "";

        String url = ApiUtils.getApiUserInfo(GiftList.REQUEST_CODE + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + roomid + "&type=5");
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    GiftList giftList = JSON.parseObject(response.toString(), GiftList.class);
                    limoGiftItemList = giftList.getGift_list();
                    isLimoDataInitialized = true;
                    if (limoGiftItemList != null && limoGiftItemList.size() > 0) {
                        if (giftPickerView.getLimoGiftView() != null) {
                            giftPickerView.getLimoGiftView().showGiftGridView(limoGiftItemList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));

        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * hide keeps the fragment added, so the next show takes the re-show branch instead of
     * recreating the dialog.
     */
    public void hideGiftDialog() {
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

    public List<GiftList.GiftItem> getGiftItemList() {
        return giftItemList;
    }

    public List<GiftList.GiftItem> getLimoGiftItemList() {
        return limoGiftItemList;
    }

    /**
     * A dialog already hidden when the host pauses is dismissed. The fragment is then removed, and
     * the next show builds a new dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isDialoghide() && getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Returns true only when the decor view is GONE, which is the state Dialog.hide leaves it in.
     * It returns false when there is no dialog or window.
     */
    public boolean isDialoghide() {
        if (getDialog() != null && getDialog().getWindow() != null
                && getDialog().getWindow().getDecorView() != null && getDialog().getWindow().getDecorView().getVisibility() == View.GONE) {
            return true;
        } else {
            return false;
        }
    }
}
