/*
 * Shows a three-column grid of a user's videos and handles tapping, deleting, uploading and paid
 * unlocking of them. Each load goes through initData, which asks the user-info API for gender,
 * coins and one page of video_list, then stores the parsed User and either replaces or appends the
 * adapter's data. The uid from the launching intent decides whether the list belongs to the viewer
 * or to someone else, which changes the empty page, the long-press menu and the unlock check. The
 * page counter and the pull-up flag are shared by the refresh, load-more and response paths, so a
 * failed or empty load-more steps the page back. When a type has been set, tapping returns the
 * chosen video id to the calling activity instead of playing it.
 */
package com.pelvonor.chat.modules.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.github.jdsjlzx.interfaces.OnItemClickListener;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.pizidea.imagepicker.ui.activity.ImagesGridActivity;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.customview.OnekeyRechargeView;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.customview.PromptPayView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.modules.me.adapter.VideoListAdapter;
import com.pelvonor.chat.modules.video.VideoPlayer;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment extends BaseLazyFragment implements OnRefreshListener, OnLoadMoreListener {
    /**
     * Set only by onLoadMore and cleared after each response, so the success path can tell an
     * appended page from a full reload.
     */
    private boolean isPullUpRefresh;
    private LRecyclerViewAdapter mLRecyclerViewAdapter;
    private LinearLayout mLl_recyclerview_anim;
    private View mInflate;
    /**
     * Null means normal browsing. Any non-null value switches item taps into picking mode, where
     * the tapped id is returned to the caller.
     */
    private String type;
    private  boolean isFirstLoad = true;
    /**
     * Starts true and nothing here sets it true again, so only the first onResume triggers a
     * reload.
     */
    private boolean needRefresh = true;
    /**
     * The page is one-based. Refresh, retry and delete reset it to 1, load-more increments it, and
     * failed or empty appends decrement it again.
     */
    private int page = 1;
    private int uid;
    /**
     * Starts as an empty User so that the coin and gender reads have an object before the first
     * response arrives. Each successful load replaces it with the parsed response.
     */
    private User user = new User();
    private VideoListAdapter adapter;

    /**
     * Returns this so the call can be chained right after construction.
     */
    public VideoListFragment setType(String type){
        this.type = type;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.createView(R.layout.homepage_photo_fragment,inflater,container, savedInstanceState);
        FragmentActivity activity = getActivity();
        if(activity!=null) {
            // uid stays 0 when the intent has no "uid" extra, which every check here but the
            // playback price check treats as the current user.
            uid = activity.getIntent().getIntExtra("uid", 0);
        }
        // initAdapter uses mLRecyclerView and mInflate, which initView assigns, so those views
        // must exist before this call.
        initAdapter();
        lazyLoad();
        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();
        mRl_loading = (RelativeLayout) rootView.findViewById(R.id.vs_one_to_one_loading);
        mLRecyclerView = rootView.findViewById(R.id.photo_list);
        mLRecyclerView.setCanScroll(true);
        // Three columns. The item decoration below and the footer position arithmetic in initData
        // both assume this count.
        mLRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),3){
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        mLRecyclerView.setLScrollListener(new LRecyclerView.LScrollListener() {
            @Override
            public void onScrolled(int distanceX, int distanceY) {
            }

            @Override
            public void onScrollUp() {

            }

            @Override
            public void onScrollDown() {

            }

            @Override
            public void onScrollStateChanged(int state) {
                // Fresco image loading is paused while the list is dragged or flinging and resumed
                // once it is idle, so decoding does not compete with scrolling.
                switch (state) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Fresco.getImagePipeline().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Fresco.getImagePipeline().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Fresco.getImagePipeline().pause();
                        break;
                }
            }
        });
        mLRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            int padding = OtherUtils.dpToPx(1);
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(padding, padding, padding, padding);
                // Subtracts one so that the first video maps to 0. For example, adapter position 4
                // gives 3, which keeps its top gap but loses its left one because 3 % 3 == 0.
                // Adapter position 1 gives 0 and loses both its top and left gaps.
                int position = parent.getChildAdapterPosition(view) - 1;
                if (position <= 2) {//第一排
                    outRect.top = 0;
                }
                if (position % 3 == 0) {//第一列
                    outRect.left = 0;
                }
                if (position % 3 == 2) {//最后一列
                    outRect.right = 0;
                }
            }
        });
        // Turning off change animations keeps notifyItemChanged, used after a purchase, from
        // cross-fading the cell.
        mItemAnimator = (SimpleItemAnimator) mLRecyclerView.getItemAnimator();
        if (mItemAnimator != null) {
            mItemAnimator.setSupportsChangeAnimations(false);
        }
        // Footer spinner, made visible by initData only for pages after the first and hidden again
        // when the response or error arrives.
        mInflate = View.inflate(getActivity(), R.layout.layout_recyclerview_footer_loading, null);
        mLl_recyclerview_anim = mInflate.findViewById(R.id.ll_loading_view);
        mLRecyclerView.setOnRefreshListener(this);
        mLRecyclerView.setOnLoadMoreListener(this);
        setEmptyPage();
    }

    private void initAdapter(){
        adapter = new VideoListAdapter(getContext());
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(adapter);
        mLRecyclerViewAdapter.addFooterView(mInflate);
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mLRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(type==null) {
                    videoView(view,position);
                }else {
                    // Only videos with a positive public_at can be picked. The id goes back in a
                    // one-element int array under "ids" with RESULT_OK, and the host activity is
                    // finished.
                    if(adapter.getItem(position).getPublic_at()>0) {
                        int[] ints = new int[1];
                        ints[0] = adapter.getItem(position).getId();
                        Intent intent = new Intent(getActivity(), ImagesGridActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putIntArray("ids", ints);
                        intent.putExtras(bundle);
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.setResult(FragmentActivity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    }else{
                        ToastUtils.getInstance().showToast(getActivity(), "请选择已审核通过的视频");
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // The delete menu appears only for the viewer's own list, which includes uid 0.
                // Deletion still requires a second confirmation.
                if (uid == PreferenceManager.getInstance().getUserId() || uid ==0) {
                    PopMenuView.getInstance().addMenu("删除", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopConfirmView.getInstance().setText("确定删除吗？").setYesClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    deleteVideo(adapter.getItem(position).getId());
                                }
                            }).show(getContext());
                        }
                    }).show(getContext());
                }
            }
        });
    }

    private void videoView(View view,int position){
        // Own videos play at once. Every other case, including uid 0, first asks the server
        // whether the video is already paid for.
        if (uid == PreferenceManager.getInstance().getUserId()){
            // 自己的视频
            startVideoPlayerActivity(view,position);
        }else {
            String ApiUrl = ApiUtils.getApiVideoView("&expand=price&id="+adapter.getItem(position).getId());
            JsonObjectRequest request = new JsonObjectRequest(ApiUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        if (MySingleton.showErrorCode(getContext(), jsonObject))
                            return;
                        // A coin_log in the response means the video is already unlocked, so it
                        // plays straight away. A missing coin_log means it must be bought first.
                        Coin_log coin_log = JSON.parseObject(jsonObject.getString("coin_log"), Coin_log.class);
                        if (coin_log == null) {
                            Video video = JSON.parseObject(jsonObject.getString("video"), Video.class);
                            // Compares against the coins from the last initData response, or from
                            // consume's has_coins update. A balance below the price opens the
                            // recharge view instead of paying.
                            if (user.getCoins()<video.getPrice()) {
                                OnekeyRechargeView.getInstance().setTitle("查看视频需要" + video.getPrice() + "金币").show(getContext(), CreateInType.HOME_PAGE.getValue());
                            }else if(!PreferenceManager.getInstance().getVideoPromptPay()){
                                PromptPayView promptPayView = new PromptPayView(getContext());
                                promptPayView.setText("解锁视频需要" + video.getPrice() +"金币");
                                promptPayView.setYesClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog's checkbox state is saved, so once it is set
                                        // later purchases skip the confirmation and go straight to
                                        // consume.
                                        PreferenceManager.getInstance().setVideoPromptPay(promptPayView.getSelect());
                                        consume(view,position, adapter.getItem(position));
                                    }
                                });
                                promptPayView.show();
                                promptPayView.showDialog();
                            } else {
                                consume(view,position, adapter.getItem(position));
                            }
                        } else {
                            startVideoPlayerActivity(view,position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
            // Volley retry policy: a 5 second timeout, up to 3 retries, and a backoff multiplier
            // of 1.0, so the timeout does not grow between attempts. The other requests here use
            // the same policy.
            request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
            MySingleton.getInstance().getRequestQueue().add(request);
        }
    }

    private void setEmptyPage(){
        // Runs again after every load, because the pronoun for another user's page depends on the
        // gender in the latest response. The upload button only starts an upload while
        // MyApplication.SpeedDatingState is 0.
        if (uid == PreferenceManager.getInstance().getUserId() || uid ==0 ) {
            setEmpty("没有视频", "去上传一些视频让更多人关注你吧", "去上传", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MyApplication.SpeedDatingState == 0)
                        uploadVideo();
                }
            });
        }else {
            // Gender 2 selects the second pronoun. Any other value, including the default of an
            // empty User, selects the first.
            String ta = user.getGender() !=2 ? "他" : "她";
            setEmpty("没有视频",ta+"还没有上传过视频，你来邀请"+ta+"上传吧",
                    "邀请上传", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invit();
                }
            });
        }
    }

    private void playVideo(Context context, ImageView imageView, String cover, String url) {
        VideoPlayer.playVideo(context, imageView, cover, url);
    }

    public void uploadVideo(){
        try {
            // Creates an empty .mp4 file in the video cache directory and passes its path to the
            // capture screen. If creating it fails, the exception is printed and no capture
            // starts.
            File temp = File.createTempFile("recording", ".mp4", new File(AppHelper.getLBVideoCachePathDir()));
            CaptureVideoActivity.start(getActivity(),temp.getAbsolutePath(),110,"",false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void invit(){
        PopLoading.getInstance().setText("正在发送邀请").show(getContext());
        // Sends an invite_create_video message to the uid being viewed. A "msg" in the reply is
        // shown as a toast only when showErrorCode reports no error.
        String ApiUrl = ApiUtils.getApiUserSendMsg("&type=invite_create_video&to_uid=" + uid);
        JsonObjectRequest request = new JsonObjectRequest(ApiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    PopLoading.getInstance().hide(getContext());
                    if (!MySingleton.showErrorCode(getContext(), jsonObject))
                        if(jsonObject.has("msg"))
                        ToastUtils.getInstance().showToast(getContext(), jsonObject.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PopLoading.getInstance().hide(getContext());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void deleteVideo(long id){
        PopLoading.getInstance().setText("正在删除").show(getContext());
        String Api = ApiUtils.getApiVideoDelete("&id=" + id);
        JsonObjectRequest request = new JsonObjectRequest(Api, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(getContext());
                    // Any response, without checking its content, reloads from page 1 so that the
                    // grid reflects the server's list.
                    page = 1;
                    initData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PopLoading.getInstance().hide(getContext());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0F));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void consume(View itemView,final int position, Video video){
        PopLoading.getInstance().setText("加载中").show(getContext());
        String Api = ApiUtils.getApiVideoPay("&id=" + video.getId());
        JsonObjectRequest request = new JsonObjectRequest(Api, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(getContext());
                    if (MySingleton.showErrorCode(getContext(), response))
                        return;
                    // Only "ok" with a non-null coin_log counts as a successful purchase. Any
                    // other reply with an err_msg shows that message, and otherwise nothing
                    // happens beyond hiding the loader.
                    if(response.has("status")&&response.getString("status").equals("ok")){
                        Coin_log coin_log = JSON.parseObject(response.get("coin_log").toString(), Coin_log.class);
                        if(coin_log == null){
                            return;
                        }
                        // Keeps the local balance in step with the server, so the next price check
                        // in videoView uses has_coins without waiting for a reload.
                        user.setCoins(coin_log.getHas_coins());
                        adapter.getItem(position).setPay(1);
                        // Notified on the inner adapter with the inner position, then playback
                        // starts from the same cell's view.
                        adapter.notifyItemChanged(position);
                        startVideoPlayerActivity(itemView,position);
                    }else if(response.has("err_msg")&&response.getString("err_msg")!=null){
                        ToastUtils.getInstance().showToast(getContext(), response.getString("err_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PopLoading.getInstance().hide(getContext());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0F));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void startVideoPlayerActivity(View view,int position){
            String filename = adapter.getItem(position).getFilename();
            String cover = adapter.getItem(position).getCover_filename();
            // A non-empty cover takes priority. Otherwise cover_filename is used as the poster
            // image.
            if (adapter.getItem(position).getCover() != null && !adapter.getItem(position).getCover().isEmpty()) {
                cover = adapter.getItem(position).getCover();
            }
            // The player is given the cell's own ImageView so that playVideo can start from that
            // image.
            ImageView img = view.findViewById(R.id.img);
            playVideo(getActivity(), img, cover, filename);
    }

    public void initData() {
        if(getActivity()==null)return;
        // The full loading view is shown only while the list is empty. Later pages use the footer
        // spinner instead.
        if (adapter.getItemCount() == 0) {
            showLoadingView();
        }
        if (page != 1) {
            mLl_recyclerview_anim.setVisibility(View.VISIBLE);
        }
        // The field list and page number are joined into one query string. The uid is added only
        // when positive, so uid 0 asks for the current user's own list.
        String API = "gender|coins|video_list&page=" + page;
        if (uid > 0) {
                    API += "&uid=" + uid;
        }
                API = ApiUtils.getApiUserInfo(API);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(API, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The whole response is parsed as a User, replacing the previous object and
                    // with it the coins used by the price checks.
                    user = JSON.parseObject(response.toString(), User.class);
                    setEmptyPage();
                    // Page 1 clears the adapter so that refresh, retry and delete replace the list
                    // instead of appending to it.
                    if (page == 1) {
                        adapter.clear();
                    }
                    if (user != null && user.getVideo_list() != null) {
                        adapter.data.addAll(user.getVideo_list());
                        if (isFirstLoad){
                            isFirstLoad = false;
                        }
                    }
                    showHasNetWorkView(adapter.getItemCount() > 0);
                    //notifyItemChange
                    if (isPullUpRefresh) {
                        if (user != null && user.getVideo_list() != null)
                            mLRecyclerViewAdapter.notifyItemRangeChanged(adapter.getItemCount() - user.getVideo_list().size() + 1, user.getVideo_list().size());
                        if (user == null || user.getVideo_list() == null || user.getVideo_list().size() == 0) {
                            // An empty page steps the counter back, so the next load-more asks for
                            // the same page again instead of skipping past it.
                            page--;
                        }
                    } else {
                        mLRecyclerViewAdapter.notifyDataSetChanged();
                    }
                    mLRecyclerView.refreshComplete();
                    mLl_recyclerview_anim.setVisibility(View.GONE);
                    isPullUpRefresh = false;
                    // The item layer is enabled only for another user's list, meaning a positive
                    // uid that differs from the logged-in user.
                    adapter.showLayer(uid != 0 && uid != PreferenceManager.getInstance().getUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (isFirstLoad){
                    isFirstLoad = false;
                }
                isPullUpRefresh = false;
                mLRecyclerView.refreshComplete();
                mLl_recyclerview_anim.setVisibility(View.GONE);
                // Undoes the increment from onLoadMore, so a failed page is requested again on the
                // next attempt.
                if (page != 1) {
                    page--;
                }
                // The retry handler reloads from page 1 whatever page failed.
                showNoNetWorkView(adapter.getItemCount() > 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        page = 1;
                        initData();
                    }
                });
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    protected void lazyLoad() {
        page = 1;
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from page 1 on the first resume only. onCreateView's lazyLoad has also already
        // sent a first-page request by then.
        if (needRefresh) {
            page = 1;
            initData();
            needRefresh = false;
        }
    }

    @Override
    public void onLoadMore() {
        // The flag must be set before initData, because the success path reads it to choose a
        // range notification and possibly roll the page back.
        isPullUpRefresh = true;
        page++;
        initData();
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh always starts over from page 1. The isPullUpRefresh flag is left as it
        // is, so the response is treated as a full reload.
        page = 1;
        initData();
    }

}
