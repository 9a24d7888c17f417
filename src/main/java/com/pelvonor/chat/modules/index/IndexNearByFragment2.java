/*
 * Shows a paged list of other users, either ordered by distance or by another type passed in the
 * fragment arguments, and hides the list behind a login hint for guests. Loading starts lazily,
 * again on a login broadcast, on a tab re-click after scrolling to the top, on pull-to-refresh and
 * on a city change. Broadcasts that arrive while the fragment is paused are only flagged and
 * replayed in onResume. For the distance type, a missing location first triggers a permission
 * request or a location lookup, and both outcomes end in refreshData. Every server call carries a
 * sequence number, so only the latest response is applied to the shared datas list.
 */
package com.pelvonor.chat.modules.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.base.BaseLazyLoadFragment;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.NearByOrLike;
import com.torvalia.qingshu.util.AppBarScrollListener;
import com.torvalia.qingshu.util.GuestChecker;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.selrolix.recyclerview2.LoadStatus;
import com.selrolix.recyclerview2.RecyclerView2;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.thridparty.BaiduLoc.LocHelper;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class IndexNearByFragment2 extends BaseLazyLoadFragment {

    /**
     * Defaults to distance ordering. onLazyLoad may replace it with the "type" argument. It is
     * sent as the "type" request parameter and decides whether a reload goes through distanceType
     * first.
     */
    protected String currentType = "distance";
    /**
     * One-based page number. refreshData resets it to 1, load-more raises it, and a failed
     * load-more lowers it again.
     */
    protected int pageIndex = 1;

    private View contentView;
    private View guestLayout;
    private RecyclerView2 nearListView;
    private NearListAdapter adapter;

    /**
     * Registered in onCreateView and removed in onDestroyView. A guest gets the hint and any
     * pending refresh is dropped. Before the first lazy load it does nothing, because onLazyLoad
     * will load anyway. While paused it only sets userLoginRefresh for onResume to handle.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PreferenceManager.getInstance().isGuest()) {
                userLoginRefresh = false;
                guestLayout.setVisibility(View.VISIBLE);
            } else {
                if (!isLazyLoaded) {
                    return;
                }
                if (!isResume) {
                    userLoginRefresh = true;
                    return;
                }
                if ("distance".equals(currentType)) {
                    // Only a non-empty city is re-read from preferences, so an empty city stays
                    // empty and is sent as an empty search_city.
                    if (!"".equals(city)) {
                        city = PreferenceManager.getInstance().getCity();
                    }
                    distanceType();
                } else {
                    refreshData();
                }
                guestLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Backing list for the adapter and the click listener. It is cleared only when a page-1
     * response succeeds and is appended to on later pages.
     */
    private List<NearByOrLike.NearByOrLikeBean> datas = new ArrayList<>();
    /**
     * Set when a login broadcast arrives while the fragment is paused, and consumed once by
     * onResume.
     */
    private boolean userLoginRefresh = false;
    private boolean isResume = false;
    private boolean isLazyLoaded = false;
    /**
     * Raised by each getDataFromServer call. A response is applied only if its captured value
     * still equals this field.
     */
    private int requestSeq = 0;
    /**
     * Sent as search_city. It is read from preferences when the view is first created and replaced
     * by onCityChanged.
     */
    private String city = "";
    /**
     * Request code for returning from the app settings screen, handled in onActivityResult.
     */
    private static final int LOCATE_TO_PERMISSION_SETTINGS_REQUEST_CODE = 7;
    /**
     * Request code shared by every location permission request here, handled in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATE_DISTANCE = 102;

    @Override
    protected void onLazyLoad() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentType = bundle.getString("type", currentType);
        }

        // If the view does not exist yet, nothing loads. isLazyLoaded still becomes true, so later
        // login broadcasts and onResume will load.
        if (contentView != null) {
            if (PreferenceManager.getInstance().isGuest()) {
                guestLayout.setVisibility(View.VISIBLE);
            } else {
                if ("distance".equals(currentType)) {
                    distanceType();
                } else {
                    refreshData();
                }
                guestLayout.setVisibility(View.GONE);
            }
        }
        isLazyLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept across view recreations. Because of that, city is read and
        // initView runs only the first time.
        if (contentView == null) {
            city = PreferenceManager.getInstance().getCity();
            contentView = inflater.inflate(R.layout.fragment_index_near_by2, container, false);
            initView();
        }
        // Registered on every onCreateView and paired with the unregister in onDestroyView, so a
        // recreated view does not leave two active registrations.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(loginReceiver, new IntentFilter("com.yixin.qingshu.action.userLogin"));
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        if (!isLazyLoaded) {
            return;
        }
        if (userLoginRefresh) {
            userLoginRefresh = false;
            if ("distance".equals(currentType)) {
                if (!"".equals(city)) {
                    city = PreferenceManager.getInstance().getCity();
                }
                distanceType();
            } else {
                refreshData();
            }
            guestLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    public void onTabClickRefreshData() {
        // Only scrolls. The reload happens in the fast-scroll-complete listener that initView
        // sets.
        if (nearListView == null) {
            return;
        }
        nearListView.fastScrollToTop();
    }

    public void onCityChanged(String cityName) {
        city = cityName;
        // Loads only when checkGuest returns false. Whatever else checkGuest does with a guest is
        // left to it.
        if (!GuestChecker.INSTANCE.checkGuest()) {
            distanceType();
        }
    }

    private void initView() {
        guestLayout = contentView.findViewById(R.id.guestHintLayout);
        // The login button in the guest hint reloads once checkGuest returns false. The hint
        // itself is hidden elsewhere, by the login broadcast.
        contentView.findViewById(R.id.login).setOnClickListener(v -> {
            if (!GuestChecker.INSTANCE.checkGuest()) {
                if ("distance".equals(currentType)) {
                    distanceType();
                } else {
                    refreshData();
                }
            }
        });
        nearListView = contentView.findViewById(R.id.recyclerView);
        nearListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        adapter = new NearListAdapter();
        nearListView.setAdapter(adapter);
        nearListView.setFastScrollToTopCompleteListener(() -> {
            if ("distance".equals(currentType)) {
                distanceType();
            } else {
                refreshData();
            }

            return null;
        });
        // Any status other than refreshing is taken as a request for the next page, so pageIndex
        // is raised before the call.
        nearListView.setOnLoadStatusChangedListener(status -> {
            if (status == LoadStatus.STATUS_REFRESHING) {
                if ("distance".equals(currentType)) {
                    distanceType();
                } else {
                    refreshData();
                }
            } else {
                pageIndex++;
                getDataFromServer();
            }

            return null;
        });

        if (getAppBarLayout() != null) {
            nearListView.addOnScrollListener(new AppBarScrollListener(getAppBarLayout(), nearListView));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // If the request was interrupted and permissions is empty, all_granted stays true and the
        // location lookup starts.
        if (requestCode == PERMISSION_REQUEST_CODE_LOCATE_DISTANCE) {
            boolean all_granted = true;
            for (int i = 0; i < permissions.length; i++)
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    all_granted = false;
                    break;
                }

            if (all_granted) {
                MyApplication.locHelper.start(locCallBack);
            } else {
                if (getActivity() != null) {
                    // True means the system will still show the prompt, so the dialog asks again.
                    // False after a denial means it won't, so the dialog sends the user to the app
                    // settings instead.
                    boolean shouldShowRequestPermission = shouldShowRequestPermissionRationale("android.permission.ACCESS_COARSE_LOCATION")
                            || shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION");
                    showPermissionDialog(shouldShowRequestPermission);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOCATE_TO_PERMISSION_SETTINGS_REQUEST_CODE:
                if (getActivity() != null) {
                    // After the user comes back from settings, permission is requested again only
                    // while the fragment is visible. The answer goes through
                    // onRequestPermissionsResult.
                    if (getUserVisibleHint()) {
                        requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, PERMISSION_REQUEST_CODE_LOCATE_DISTANCE);
                    }
                }
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. The positive choice (which == 1)
     * either asks again or opens settings, depending on the flag. Any other choice loads the list
     * without a new location.
     */
    private void showPermissionDialog(Boolean shouldShowRequestPermission) {
        SelectDialog.Builder(getContext())
                .setTitle("权限不足")
                .setMessage("附近的人必须使用您的位置，请开启位置权限！")
                .setPositiveButtonText(shouldShowRequestPermission ? "确定" : "设置")
                .setCancelable(false)
                .setOnSelectedListener(new SelectDialog.OnSelectedListener() {
                    @Override
                    public void onSelected(int which, boolean checked) {
                        if (which == 1) {
                            if (shouldShowRequestPermission) {
                                requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, PERMISSION_REQUEST_CODE_LOCATE_DISTANCE);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivityForResult(intent, LOCATE_TO_PERMISSION_SETTINGS_REQUEST_CODE);
                            }
                        } else {
                            refreshData();
                        }
                    }
                })
                .build().show();
    }

    /**
     * A stored coordinate of "0" counts as no location. If either latitude or longitude is "0", a
     * fix is sought before loading. Below API 23 permissions are granted at install, so the lookup
     * starts directly.
     */
    private void distanceType() {
        String latitude = PreferenceManager.getInstance().getLatitude();
        String longitude = PreferenceManager.getInstance().getLongitude();
        if (!TextUtils.equals("0", latitude) && !TextUtils.equals("0", longitude)) {
            refreshData();
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                if (PermissionChecker.checkSelfPermission(MyApplication.applicationContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(MyApplication.applicationContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    MyApplication.locHelper.start(locCallBack);
                } else {
                    if (getActivity() != null) {
                        requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, PERMISSION_REQUEST_CODE_LOCATE_DISTANCE);
                    }
                }
            } else {
                MyApplication.locHelper.start(locCallBack);
            }
        }
    }

    /**
     * Both outcomes refresh. After a failure the request goes out with whatever coordinates are
     * stored.
     */
    private LocHelper.LocCallBack locCallBack = new LocHelper.LocCallBack() {
        @Override
        public void locComplete() {
            refreshData();
        }

        @Override
        public void locFailed() {
            refreshData();
        }
    };

    private void refreshData() {
        pageIndex = 1;
        // Puts the list into its refreshing state before the page-1 request, so
        // getDataFromServer's final setLoadStatus ends it.
        nearListView.setLoadStatus(LoadStatus.STATUS_REFRESHING);
        getDataFromServer();
    }

    /**
     * Builds a GET request for the "near" endpoint using the current type, city and page. It sends
     * latitude as x and longitude as y. On success the callback gets a de-duplicated list, which
     * may be empty. On any error it gets null.
     */
    protected void getData(GetDataCallback callback) {
        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("near"))
                .addParam("type", currentType)
                .addParam("search_city", city)
                .addParam("page", pageIndex)
                .addParam("x", PreferenceManager.getInstance().getLatitude())
                .addParam("y", PreferenceManager.getInstance().getLongitude())
                .start((result, error) -> {
                    if (error == Request.ErrorCode.NO_ERROR) {
                        NearByOrLike model = JSONUtil.fromJSON(result, NearByOrLike.class);
                        List<NearByOrLike.NearByOrLikeBean> models = new ArrayList<>();
                        if (model.getList() != null) {
                            // Drop duplicates within the page and, when paging, items already listed
                            for (NearByOrLike.NearByOrLikeBean bean : model.getList()) {
                                if (!models.contains(bean)) {
                                    if (pageIndex == 1) {
                                        models.add(bean);
                                    } else {
                                        if (!datas.contains(bean)) {
                                            models.add(bean);
                                        }
                                    }
                                }
                            }
                        }

                        callback.onCallback(error, models);
                    } else {
                        callback.onCallback(error, null);
                    }

                    return null;
                });
    }

    private void getDataFromServer() {
        final int seq = ++requestSeq;
        getData((code, newDatas) -> {
            // A newer request has started since this one; its response replaces this one.
            if (seq != requestSeq) {
                return;
            }
            LoadStatus status = LoadStatus.STATUS_NORMAL;
            if (code == Request.ErrorCode.NO_ERROR) {
                // A successful page 1 replaces the whole list. An empty page marks the end of the
                // data, and on page 1 that leaves the list empty.
                if (pageIndex == 1) {
                    datas.clear();
                }
                if (newDatas == null || newDatas.isEmpty()) {
                    status = LoadStatus.STATUS_NO_MORE_DATA;
                } else {
                    datas.addAll(newDatas);
                }
                adapter.notifyDataSetChanged();
            } else {
                status = LoadStatus.STATUS_LOAD_FAILED;
                // A failed load-more steps the page back so a retry asks for the same page. For
                // example, page 3 fails, pageIndex returns to 2, and the next load-more requests 3
                // again.
                if (pageIndex > 1) {
                    pageIndex--;
                }
            }
            nearListView.setLoadStatus(status);
        });
    }

    /**
     * Reads datas directly, so every change to datas must be followed by a notify call, as
     * getDataFromServer does.
     */
    private class NearListAdapter extends RecyclerView.Adapter<NearListViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public NearListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NearListViewHolder(inflater.inflate(R.layout.index_near_by_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(NearListViewHolder holder, int position) {
            NearByOrLike.NearByOrLikeBean bean = datas.get(position);
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(bean.getAvatar()));
            holder.nicknameView.setText(bean.getNickname());
            holder.genderView.setGenderAngAge(bean.getGender(), bean.getAge());
            showLeftVipIcon(holder,bean.getVipData());

            // Replaces the holder tag set in the constructor with the position, which
            // onClickListener reads as an Integer.
            holder.itemView.setTag(position);
            holder.avatarView.setTag(position);

            // Room text takes priority over the online line, and only one of the two views is
            // visible.
            if (!TextUtils.isEmpty(bean.getInRoomText())) {
                holder.inRoomTextView.setText(bean.getInRoomText());
                holder.inRoomTextView.setVisibility(View.VISIBLE);
                holder.onlineTextView.setVisibility(View.GONE);
            } else {
                // Distance is shown only if its text contains "km". For example, "2.5km" and
                // "Online" become "2.5km • Online".
                if (!TextUtils.isEmpty(bean.getDistanceText()) && bean.getDistanceText().contains("km")) {
                    holder.onlineTextView.setText(String.format("%1$s • %2$s", bean.getDistanceText(), bean.getLastOnlineAtText()));
                } else {
                    holder.onlineTextView.setText(bean.getLastOnlineAtText());
                }
                holder.onlineTextView.setVisibility(View.VISIBLE);
                holder.inRoomTextView.setVisibility(View.GONE);
            }

            // An empty height or the value 秘密 hides the height view. Otherwise "170" is shown as
            // "170cm".
            if (!TextUtils.isEmpty(bean.getHeight()) && !bean.getHeight().equals("秘密")) {
                holder.heightView.setVisibility(View.VISIBLE);
                holder.heightView.setText(String.format("%1$scm", bean.getHeight()));
            } else {
                holder.heightView.setVisibility(View.GONE);
            }

            // Uses the same rule as height: an empty city or 秘密 hides the area view.
            if (!TextUtils.isEmpty(bean.getCity()) && !bean.getCity().equals("秘密")) {
                holder.areaView.setVisibility(View.VISIBLE);
                holder.areaView.setText(bean.getCity());
            } else {
                holder.areaView.setVisibility(View.GONE);
            }

            holder.signView.setText(bean.getSign());

        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        /**
         * The VIP mark is hidden when VIP data is missing or its level is zero or below.
         */
        private void showLeftVipIcon(NearListViewHolder holder, NearByOrLike.NearByOrLikeBean.VipData vipData) {
            if (vipData == null || vipData.getLevel() <= 0) {
                holder.isVip.setVisibility(View.GONE);
            } else {
                holder.isVip.setVisibility(View.VISIBLE);
            }
        }
    }

    private class NearListViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatarView;
        private ImageView isVip;
        private TextView nicknameView,heightView, areaView, occupationView,
                onlineTextView, signView, inRoomTextView;
        private GenderView genderView;

        /**
         * The item view and the avatar share one listener. Both tags start as this holder and are
         * set to the position in onBindViewHolder.
         */
        NearListViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(onClickListener);
            itemView.setTag(this);

            avatarView = itemView.findViewById(R.id.avatar);
            avatarView.setOnClickListener(onClickListener);
            avatarView.setTag(this);
            isVip = itemView.findViewById(R.id.isVip);
            nicknameView = itemView.findViewById(R.id.nickname);
            heightView = itemView.findViewById(R.id.height);
            areaView = itemView.findViewById(R.id.area);
            occupationView = itemView.findViewById(R.id.occupation);
            onlineTextView = itemView.findViewById(R.id.onlineText);
            signView = itemView.findViewById(R.id.sign);
            inRoomTextView = itemView.findViewById(R.id.inRoomText);
            genderView = itemView.findViewById(R.id.gender);
        }
    }

    /**
     * Tapping the avatar always opens the profile with the "uid" extra. Tapping the row enters the
     * user's room only if inRoom is non-empty and not "0", and otherwise also opens the profile.
     */
    private View.OnClickListener onClickListener = v -> {
        NearByOrLike.NearByOrLikeBean bean = datas.get((Integer) v.getTag());
        if (v.getId() == R.id.avatar || TextUtils.isEmpty(bean.getInRoom()) || "0".equals(bean.getInRoom())) {
            startActivity(new Intent(getActivity(), HomepageActivity.class).putExtra("uid", bean.getUid()));
        } else {
            RoomInUtil.INSTANCE.roomIn(getContext(), bean.getInRoom());
        }
    };

    /**
     * data is null on error and possibly empty on success.
     */
    public interface GetDataCallback {
        void onCallback(Request.ErrorCode error, List<NearByOrLike.NearByOrLikeBean> data);
    }

}
