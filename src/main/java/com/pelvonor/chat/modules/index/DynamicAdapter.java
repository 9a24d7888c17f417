/*
 * Feeds a RecyclerView with a list of Dynamic posts, optionally preceded by one header row that
 * holds a horizontal strip of topics. Every mutator, the item count and the item lookup go through
 * hasTopic(), which shifts each post's adapter position by one whenever topicList is non-empty. As
 * a result, mDatas indexes and adapter positions differ by that offset. onBindViewHolder fills a
 * post row and wires its taps to other activities, to Volley requests for like and delete, and to
 * local broadcasts that report those outcomes. The expand/collapse state of each post's text is
 * kept per post id in mTextStateList, so it outlives the recycling of individual rows.
 */
package com.pelvonor.chat.modules.index;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.model.DynamicTopic;
import com.torvalia.qingshu.util.GuestChecker;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.customview.PopReportView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Dynamic;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.modules.dynamic.DynamicDetailActivity;
import com.pelvonor.chat.modules.dynamic.DynamicTopicActivity;
import com.pelvonor.chat.modules.dynamic.adapter.DynamicListPhotoAdapter;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class DynamicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Backing list of posts; index 0 is adapter position 0 without a header, or adapter position 1
     * with one.
     */
    private List<Dynamic> mDatas = new ArrayList<>();

    /**
     * Topics shown in the header row; a null or empty list removes the header and the one-row
     * offset.
     */
    private List<DynamicTopic.Topic> topicList = new ArrayList<>();
    /**
     * Collapsed text shows at most this many lines; only text that lays out longer gets the
     * toggle.
     */
    private final int MAX_LINE_COUNT = 3;// 最大显示行数
    private final int STATE_UNKNOW = -1;// 未知状态
    private final int STATE_NOT_OVERFLOW = 1;// 文本行数无溢出
    private final int STATE_COLLAPSED = 2;// 文本行数有溢出, 处于折叠状态
    private final int STATE_EXPANDED = 3;// 文本行数有溢出, 处于展开状态
    /**
     * Maps post id to one of the STATE_ values; an absent id reads as STATE_UNKNOW and causes a
     * fresh line count on its next bind. clear() does not empty this map, so states persist for
     * ids that come back after a reload.
     */
    private SparseArray<Integer> mTextStateList;
    public DynamicAdapter(Context context) {
        this.context=context;
        mTextStateList = new SparseArray<>();
    }

    /**
     * Single adapter for the header's topic strip, created lazily either by setTopicList or by the
     * first TopicViewHolder, and shared by every header holder so one notify reaches the strip.
     */
    TopicAdapter topicAdapter;

    /**
     * Replacing the list can add or remove the header row, which shifts every post position, so
     * this adapter gets a full refresh along with the strip's own refresh.
     */
    public void setTopicList(List<DynamicTopic.Topic> topicList) {
        this.topicList = topicList;
        if (topicAdapter == null) {
            topicAdapter = new TopicAdapter();
        }
        topicAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    public List<Dynamic> getmDatas() {
        return mDatas;
    }

    /**
     * Appends only posts that contains() does not already find (so equality follows Dynamic's
     * equals), then reports the inserted range, or nothing if all were duplicates. Example: with a
     * header and 10 posts, adding 5 new and 2 duplicate posts leaves 15 posts and notifies 5 rows
     * inserted starting at adapter position 11.
     */
    public void addAll(List<Dynamic> list) {
        int size = mDatas.size();
        for (Dynamic messages : list) {
            if (!mDatas.contains(messages))
                mDatas.add(messages);
        }
        if (size != mDatas.size()) {
            if (hasTopic()){
                notifyItemRangeInserted(size + 1, Math.abs(mDatas.size() - size));
            }else{
                notifyItemRangeInserted(size, Math.abs(mDatas.size() - size));
            }
        }
    }

    /**
     * position is an mDatas index, not an adapter position; the list is replaced only when the
     * index is in range, and the changed row is notified at position+1 when the header is present.
     */
    public void updataDynamic(int position,Dynamic mDynamic) {
        if (mDatas!=null&&mDatas.size()>position) {
            mDatas.set(position, mDynamic);
        }
        if (hasTopic()){
            notifyItemChanged(position+1);
        }else{
            notifyItemChanged(position);
        }
    }

    /**
     * Empties the posts but keeps topicList, so the header row remains if topics were set.
     */
    public void clear() {
        if (mDatas!=null)
            mDatas.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes by mDatas index and notifies one removed row, shifted by one when the header is
     * shown.
     */
    public void removeData(int position) {
        if (mDatas!=null&&mDatas.size()>position)
            mDatas.remove(position);
        if (hasTopic()){
            notifyItemRangeRemoved(position + 1, 1);
        }else{
            notifyItemRangeRemoved(position, 1);
        }
    }

    /**
     * Single source of the header rule used by counting, view types, item lookup and each notify
     * call.
     */
    private boolean hasTopic() {
        return topicList != null && topicList.size() > 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is the topic header and any other value is a post row, matching
        // getItemViewType.
        if (viewType == 0) {
            return new TopicViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_topic_list, parent, false));
        }
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_dynamic,parent,false));
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while topics exist.
        if (hasTopic() && position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            final Dynamic dynamic = getItem(position);
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.setTag(dynamic);
            final User created_by_user = dynamic.getCreated_by_user();
            viewHolder.avatar.setImageURI(OtherUtils.getFileUrl(created_by_user.getAvatar()));
            // The VIP badge is shown only when vip data and a level exist and the level is not
            // "0"; every other case hides it, which matters because a recycled row may still carry
            // a previous post's badge.
            if (created_by_user.getVip_data() != null && created_by_user.getVip_data().getLevel() != null) {
                if (!"0".equalsIgnoreCase(created_by_user.getVip_data().getLevel())) {
                    viewHolder.vipImg.setImageResource(ImageRes.getVipLevel(created_by_user.getVip_data().getLevel()));
                    viewHolder.vipImg.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.vipImg.setVisibility(View.GONE);
                }
            } else {
                viewHolder.vipImg.setVisibility(View.GONE);
            }
            viewHolder.nickName.setText(created_by_user.getNickname());
            // Avatar and nickname share one listener that opens the author's homepage with the
            // post's uid.
            View.OnClickListener click = v->{
                Intent intent = new Intent(context, HomepageActivity.class);
                intent.putExtra("uid", dynamic.getUid());
                context.startActivity(intent);
            };
            viewHolder.avatar.setOnClickListener(click);
            viewHolder.nickName.setOnClickListener(click);
            viewHolder.gender.setGenderAngAge(created_by_user.getGender(), created_by_user.getAge());
            // A non-empty in-room text replaces the online dot: the hint is shown and the dot
            // hidden; otherwise the dot is shown only when is_online equals 1.
            if (!TextUtils.isEmpty(created_by_user.getIn_room_text())) {
                viewHolder.blindDateHint.setVisibility(View.VISIBLE);
                viewHolder.blindDateHint.setText(created_by_user.getIn_room_text());
                viewHolder.onlineFlag.setVisibility(View.GONE);
            } else {
                viewHolder.blindDateHint.setVisibility(View.GONE);
                if (created_by_user.getIs_online() == 1) {
                    viewHolder.onlineFlag.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.onlineFlag.setVisibility(View.GONE);
                }
            }

            // roomIn gets the author's in_room value; the listener is attached even while the hint
            // is hidden.
            viewHolder.blindDateHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RoomInUtil.INSTANCE.roomIn(context,created_by_user.getIn_room());
                }
            });
            viewHolder.time.setText(dynamic.getCreated_at_text());
            // Reads the saved state for this post id, defaulting to STATE_UNKNOW for posts never
            // measured.
            int textState = mTextStateList.get(dynamic.getId(), STATE_UNKNOW);
            // 对于已经判定为无溢出状态的文本, 不需要重新计算, 直接隐藏'展开/收起'按钮
            if (textState == STATE_UNKNOW) {
                // Empty content hides both views and is recorded as not overflowing, so later
                // binds skip measuring it.
                if(dynamic.getContent().isEmpty()){
                    viewHolder.content.setVisibility(View.GONE);
                    viewHolder.contentStatus.setVisibility(View.GONE);
                    mTextStateList.put(dynamic.getId(), STATE_NOT_OVERFLOW);
                }else{
                    viewHolder.content.setVisibility(View.VISIBLE);
                    // Lifting the line limit first lets the later line count reflect the full text
                    // rather than a limit left over from a recycled row.
                    viewHolder.content.setMaxLines(Integer.MAX_VALUE);
                    viewHolder.content.setText(dynamic.getContent());
                    // The line count is only valid after the TextView has laid out, so the check
                    // is deferred with post(). Example: text that wraps to 5 lines exceeds 3, so
                    // it is clipped to 3 lines, the toggle reads 全文 (full text) and the id is
                    // stored as STATE_COLLAPSED.
                    viewHolder.content.post(new Runnable() {
                        @Override
                        public void run() {
                            // 如果内容显示的行数超过了最大显示行数, 则把超过部分隐藏掉, 并显示'展开/收起'按钮
                            if (viewHolder.content.getLineCount() > MAX_LINE_COUNT) {
                                viewHolder.content.setMaxLines(MAX_LINE_COUNT);
                                viewHolder.contentStatus.setVisibility(View.VISIBLE);
                                viewHolder.contentStatus.setText("全文");
                                mTextStateList.put(dynamic.getId(), STATE_COLLAPSED);
                            } else {
                                viewHolder.contentStatus.setVisibility(View.GONE);
                                mTextStateList.put(dynamic.getId(), STATE_NOT_OVERFLOW);
                            }
                        }
                    });
                }
            } else {
                // Known state: no measuring is done; the saved state alone picks the line limit
                // and the toggle label.
                if(dynamic.getContent().isEmpty()){
                    viewHolder.content.setVisibility(View.GONE);
                    viewHolder.contentStatus.setVisibility(View.GONE);
                }else{
                    viewHolder.content.setVisibility(View.VISIBLE);
                    switch (textState) {
                        case STATE_NOT_OVERFLOW:
                            // 文本没有溢出, 隐藏展开/收起按钮
                            viewHolder.contentStatus.setVisibility(View.GONE);
                            break;
                        case STATE_COLLAPSED:
                            // 文本处于折叠状态, 设置显示行数为总设置的显示行数, 并显示展开按钮
                            viewHolder.content.setMaxLines(MAX_LINE_COUNT);
                            viewHolder.contentStatus.setVisibility(View.VISIBLE);
                            viewHolder.contentStatus.setText("全文");
                            break;
                        case STATE_EXPANDED:
                            // 文本处于展开状态, 设置让内容全部显示, 并显示收起按钮
                            viewHolder.content.setMaxLines(Integer.MAX_VALUE);
                            viewHolder.contentStatus.setVisibility(View.VISIBLE);
                            viewHolder.contentStatus.setText("收起");
                            break;
                    }
                    viewHolder.content.setText(dynamic.getContent());
                }
            }
            // The toggle only flips between STATE_COLLAPSED and STATE_EXPANDED; a tap in
            // STATE_NOT_OVERFLOW or STATE_UNKNOW does nothing. It reads the state at tap time
            // instead of textState from bind time, because earlier taps may have changed it.
            viewHolder.contentStatus.setOnClickListener(v->{
                int state = mTextStateList.get(dynamic.getId(), STATE_UNKNOW);
                if (state == STATE_COLLAPSED) {
                    ((ViewHolder)holder).content.setMaxLines(Integer.MAX_VALUE);
                    ((ViewHolder)holder).contentStatus.setText("收起");
                    mTextStateList.put(dynamic.getId(), STATE_EXPANDED);
                } else if (state == STATE_EXPANDED) {
                    ((ViewHolder)holder).content.setMaxLines(MAX_LINE_COUNT);
                    ((ViewHolder)holder).contentStatus.setText("全文");
                    mTextStateList.put(dynamic.getId(), STATE_COLLAPSED);
                }
            });

            // Opens the post's detail page; "pos" is the adapter position, one more than the
            // mDatas index when the header is shown. The comment button and the whole row send the
            // same extras.
            viewHolder.content.setOnClickListener(view -> {
                Intent intent = new Intent(context, DynamicDetailActivity.class);
                intent.putExtra("id", dynamic.getId());
                intent.putExtra("type", "comment");
                intent.putExtra("pos", position);
                context.startActivity(intent);
            });

            // Long press offers copy and cancel; copy puts the TextView's current text on the
            // clipboard. Returning true consumes the press, so the tap listener above does not
            // also open the detail page.
            viewHolder.content.setOnLongClickListener(v->{
                PopMenuView popMenuView = PopMenuView.getInstance()
                        .setBgColor(R.color.main_bg_color)
                        .setLineColor(R.color.windowBackgroundDark)
                        .setTextColor(R.color.white);
                popMenuView.addMenu(v.getContext().getString(R.string.chat_copy), view1 -> {
                    ClipboardManager cm = (ClipboardManager) view1.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(((TextView)v).getText());
                    ToastUtils.getInstance().showToast(view1.getContext(),view1.getContext().getString(R.string.copy_success));
                }).addMenu(v.getContext().getString(R.string.cancel), view2 -> {
                });
                popMenuView.show(v.getContext());
                return true;
            });

            // Photo and video visibility follow the list sizes; when a video is present the photo
            // grid is hidden again below, so a post with both shows only the video.
            viewHolder.photoList.setVisibility(dynamic.getPhoto_list().size() > 0 ? View.VISIBLE : View.GONE);
            viewHolder.rlVedio.setVisibility(dynamic.getVideo_list().size() > 0 ? View.VISIBLE : View.GONE);

            if (dynamic.getVideo_list().size() > 0) {
                int imgWidth = dynamic.getWidth();
                int imgHeight = dynamic.getHeight();
                // The limits are dp values converted to px, so the box the cover is fitted into
                // scales with screen density; the post's width and height are applied only when
                // both are positive.
                int maxWidth = OtherUtils.dpToPx(188);
                int maxHeight = OtherUtils.dpToPx(140);
                int minWidth = OtherUtils.dpToPx(106);

                if (imgWidth > 0 && imgHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = viewHolder.vedioCover.getLayoutParams();
                    // Small sources keep their size unless narrower than maxHeight. Example at a
                    // density where the limits come to 564, 420 and 318 px: a 300x200 source fits,
                    // but 300 is under 420, so it becomes 420 wide and 420*200/300 = 280 high,
                    // which is raised to 318.
                    if (imgWidth <= maxWidth && imgHeight <= maxWidth) {
                        layoutParams.width = imgWidth;
                        layoutParams.height = imgHeight;

                        if (layoutParams.width < maxHeight) {
                            layoutParams.width = maxHeight;
                            layoutParams.height = (int) (layoutParams.width * ((float) imgHeight / (float) imgWidth));

                            if (layoutParams.height > maxWidth) {
                                layoutParams.height = maxWidth;
                            }

                            if (layoutParams.height < minWidth) {
                                layoutParams.height = minWidth;
                            }

                        }
                    } else {
                        // Larger sources: landscape caps the width at maxWidth and scales the
                        // height by the aspect ratio with minWidth as a floor; portrait or square
                        // caps the height at maxWidth and scales the width with maxHeight as a
                        // floor. With the same limits, 1080x1920 gives height 564 and width 317,
                        // raised to 420; 1920x1080 gives width 564 and height 317, raised to 318.
                        if (imgWidth > imgHeight) {
                            if (imgWidth <= maxWidth) {
                                layoutParams.width = imgWidth;
                            } else {
                                layoutParams.width = maxWidth;
                            }

                            layoutParams.height = (int) (layoutParams.width * ((float) imgHeight / (float) imgWidth));
                            if (layoutParams.height < minWidth) {
                                layoutParams.height = minWidth;
                            }
                        } else {
                            if (imgHeight <= maxWidth) {
                                layoutParams.height = imgHeight;
                            } else {
                                layoutParams.height = maxWidth;
                            }

                            layoutParams.width = (int) (layoutParams.height * ((float) imgWidth / (float) imgHeight));
                            if (layoutParams.width < maxHeight) {
                                layoutParams.width = maxHeight;
                            }
                        }
                    }

                    viewHolder.vedioCover.setLayoutParams(layoutParams);
                }

                // Only the first video in the list is shown.
                Dynamic.Video video = dynamic.getVideo_list().get(0);
                String url = video.getUrl();
                String cover = video.getCover();
                // The length is parsed from a string and divided by 1000 before formatting, so
                // 65000 is passed on as 65; zero or a negative value shows 00:00.
                int length = Integer.valueOf(video.getLength());
                viewHolder.vedioTime.setText(length > 0 ? OtherUtils.getTimeStr2(length / 1000) : "00:00");

                // The cover URL is kept as the view's tag so a rebind with the same cover skips
                // reloading the image.
                if (!cover.equals(viewHolder.vedioCover.getTag())) {
                    viewHolder.vedioCover.setImageURI(OtherUtils.getFileUrl(cover));
                    viewHolder.vedioCover.setTag(cover);
                }

                // Opens the player with a shared-element transition on the cover named "cover";
                // the cast requires context to be an Activity. The player receives a Video built
                // from this cover and URL, with the like layout turned off.
                viewHolder.rlVedio.setOnClickListener(view -> {
                    View shareView = ((ViewHolder) holder).vedioCover;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        shareView.setTransitionName("cover");
                    }

                    Video video1 = new Video();
                    video1.setCover_filename(cover);
                    video1.setFilename(url);
                    Bundle optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            (Activity) context,
                            shareView,
                            "cover").toBundle();

                    context.startActivity(new Intent(context, PrivateVideoPlayerActivity.class)
                            .putExtra("video", video1)
                            .putExtra("showLikeLayout", false), optionsCompat);
                });

                viewHolder.photoList.setVisibility(View.GONE);
            }

            if (dynamic.getPhoto_list().size() > 0) {
                // Four photos get a fixed width of two 98dp cells so they lay out as a 2x2 grid;
                // other counts wrap their content.
                if (dynamic.getPhoto_list().size() == 4) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) (LinearLayout.LayoutParams) viewHolder.photoList.getLayoutParams();
                    layoutParams.width = OtherUtils.dpToPx(98) * 2;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewHolder.photoList.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) (LinearLayout.LayoutParams) viewHolder.photoList.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewHolder.photoList.setLayoutParams(layoutParams);
                }

                // Column count: one photo uses 1 column, four use 2, every other count uses 3.
                if (dynamic.getPhoto_list().size() == 1) { //单张
                    viewHolder.photoList.setLayoutManager(new GridLayoutManager(context, 1));
                } else if (dynamic.getPhoto_list().size() == 4) { //4张
                    viewHolder.photoList.setLayoutManager(new GridLayoutManager(context, 2));
                } else {
                    viewHolder.photoList.setLayoutManager(new GridLayoutManager(context, 3));
                }
                // A new photo adapter is made on each bind; a single photo also receives the
                // post's width and height for sizing.
                DynamicListPhotoAdapter dynamicListPhotoAdapter = new DynamicListPhotoAdapter(context, viewHolder.photoList);
                viewHolder.photoList.setAdapter(dynamicListPhotoAdapter);
                if (dynamic.getPhoto_list().size() == 1) { //单张
                    dynamicListPhotoAdapter.setData(dynamic.getPhoto_list(),dynamic.getWidth(),dynamic.getHeight());
                } else {
                    dynamicListPhotoAdapter.setData(dynamic.getPhoto_list());
                }
            }

            // Only the first topic of the post is displayed; tapping it opens that topic's page
            // unless context is already a DynamicTopicActivity.
            if (dynamic.getTopic_list() != null && !dynamic.getTopic_list().isEmpty()) {
                viewHolder.topic.setVisibility(View.VISIBLE);
                viewHolder.topic.setText(dynamic.getTopic_list().get(0).getTopic_name());
                viewHolder.topic.setOnClickListener(new NoDoubleClickListener(1000) {
                    @Override
                    public void onNoDoubleClick(View view) {
                        if (context instanceof DynamicTopicActivity) return;
                        Intent intent = new Intent(context, DynamicTopicActivity.class);
                        intent.putExtra("topicName", dynamic.getTopic_list().get(0).getTopic_name());
                        intent.putExtra("topicId", dynamic.getTopic_list().get(0).getTopic_id());
                        context.startActivity(intent);
                    }
                });
            } else {
                viewHolder.topic.setVisibility(View.GONE);
            }

            // like_at above zero marks the post as liked, choosing the hover icon and gray_6 text;
            // otherwise the normal icon and gray_9 text.
            Drawable likeDrawable = context.getResources().getDrawable(dynamic.getLike_at() > 0 ? R.drawable.dynamic_fabulous_hover : R.drawable.dynamic_fabulous_normal);
            // setCompoundDrawables uses the drawable's bounds as set, so they are given its
            // intrinsic size first.
            likeDrawable.setBounds(0, 0, likeDrawable.getIntrinsicWidth(), likeDrawable.getIntrinsicHeight());
            viewHolder.like.setCompoundDrawables(likeDrawable, null, null, null);
            viewHolder.like.setTextColor( dynamic.getLike_at() > 0?context.getResources().getColor(R.color.gray_6):context.getResources().getColor(R.color.gray_9) );
            viewHolder.like.setText(String.valueOf(dynamic.getLike_count()));
            viewHolder.comment.setText(String.valueOf(dynamic.getComment_count()));

            // Guests are stopped by checkGuest before any request. The like request shows a
            // loading popup and hides it on either outcome; when showErrorCode does not flag the
            // response, the post id is broadcast instead of the counts being changed here.
            viewHolder.like.setOnClickListener(view -> {
                if (GuestChecker.INSTANCE.checkGuest()) return;
                PopLoading.getInstance().setText("请稍候").show(context);
                String url = ApiUtils.getApiDynamicLike("&id="+dynamic.getId());
                JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
                    try {
                        PopLoading.getInstance().hide(context);
                        if (!MySingleton.showErrorCode(context, response)) {
                            updataMessage(dynamic.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    PopLoading.getInstance().hide(context);
                    MySingleton.showVolleyError(context, error);
                });

                // Volley policy: 5000 ms initial timeout, 3 retries, backoff multiplier 1.0.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                MySingleton.getInstance().getRequestQueue().add(request);
            });

            viewHolder.comment.setOnClickListener(view -> {
                if (GuestChecker.INSTANCE.checkGuest()) return;
                Intent intent = new Intent(context, DynamicDetailActivity.class);
                intent.putExtra("id", dynamic.getId());
                intent.putExtra("type", "comment");
                intent.putExtra("pos", position);
                context.startActivity(intent);
            });

            // The menu depends on ownership: the author gets delete, anyone else gets report;
            // cancel is added in both cases before the menu is shown.
            viewHolder.more.setOnClickListener(view -> {
                if (GuestChecker.INSTANCE.checkGuest()) return;
                PopMenuView popMenuView = PopMenuView.getInstance();
                if (PreferenceManager.getInstance().getUserId() == dynamic.getCreated_by_user().getUid()) {
                    popMenuView.addMenu("删除", view1 -> {
                        PopLoading.getInstance().setText("正在删除").show(context);
                        String url = ApiUtils.getApiDynamicDelete("&id="+dynamic.getId());
                        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
                            try {
                                PopLoading.getInstance().hide(context);
                                // Success requires status "ok"; then a delete broadcast is sent
                                // and a toast shown, but this adapter does not remove the row
                                // itself. Otherwise err_msg, if present, is shown; a network error
                                // only hides the loading popup.
                                if (response.has("status") && response.getString("status").equals("ok")) {
                                    deleteMessage(dynamic.getId());
                                    ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.delete_success));
                                } else if(response.has("err_msg") && response.getString("err_msg") != null){
                                    ToastUtils.getInstance().showToast(context,response.getString("err_msg"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, error -> PopLoading.getInstance().hide(context));

                        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                        MySingleton.getInstance().getRequestQueue().add(request);
                    });
                } else {
                    // The report popup gets type "dynamic", the post id and the author's uid, all
                    // as strings.
                    popMenuView.addMenu("举报", v -> PopReportView.getInstance()
                            .setType("dynamic")
                            .setType_id(String.valueOf(dynamic.getId()))
                            .setTo_uid(String.valueOf(dynamic.getCreated_by_user().getUid())).show(context));
                }
                popMenuView.addMenu("取消", view1 -> popMenuView.close(context));
                popMenuView.show(context);
            });

            // Unlike the comment button, a tap on the row itself needs no guest check.
            viewHolder.itemView.setOnClickListener(view -> {
                Intent intent = new Intent(context, DynamicDetailActivity.class);
                intent.putExtra("id", dynamic.getId());
                intent.putExtra("type", "comment");
                intent.putExtra("pos", position);
                context.startActivity(intent);
            });
        } else if (holder instanceof TopicViewHolder) {
            ((TopicViewHolder) holder).setTag(topicList);
        }
    }

    @Override
    public int getItemCount() {
        // Posts plus one for the header when topics exist; 10 posts and 3 topics give 11 rows.
        int count = mDatas == null ? 0 : mDatas.size();
        if (hasTopic()){
            count += 1;
        }
        return count;
    }

    /**
     * Converts an adapter position to an mDatas index by subtracting the header row; position 1
     * with a header returns mDatas.get(0).
     */
    public Dynamic getItem(int position) {
        if (hasTopic()){
            return mDatas!=null?mDatas.get(position-1):null;
        }
        return mDatas!=null?mDatas.get(position):null;
    }

    /**
     * Holder whose root view is itself the TextView, as the cast requires.
     */
    class TopicItemHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public TopicItemHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }

    /**
     * Inner adapter for the horizontal strip; it reads the outer topicList field directly, so a
     * list swapped in by setTopicList is what it shows after the next notify.
     */
    class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        public TopicAdapter() {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TopicItemHolder(inflater.inflate(R.layout.item_dynamic_topic, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only the first character (end 1) of each topic name is colored #666666.
            SpannableString spanString = new SpannableString(topicList.get(position).getTopicName());
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#666666"));
            int end = 1;
            spanString.setSpan(foregroundColorSpan, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TopicItemHolder itemHolder = (TopicItemHolder) holder;
            itemHolder.textView.setText(spanString);
            itemHolder.textView.setOnClickListener(new NoDoubleClickListener(1000) {
                @Override
                public void onNoDoubleClick(View view) {
                    // Opens the topic page with the name and id of the topic at the bound
                    // position.
                    context.startActivity(new Intent(context, DynamicTopicActivity.class)
                            .putExtra("topicName",topicList.get(position).getTopicName())
                            .putExtra("topicId",topicList.get(position).getTopicId()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return topicList.size();
        }
    }

    /**
     * Header holder: gives the inner RecyclerView a horizontal LinearLayoutManager and the shared
     * topicAdapter, creating that adapter if setTopicList has not yet done so.
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView topicRecyclerView;
        private List<DynamicTopic.Topic> topics;

        public TopicViewHolder(View itemView) {
            super(itemView);
            topicRecyclerView = itemView.findViewById(R.id.topicRecycler);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            topicRecyclerView.setLayoutManager(layoutManager);
            topicRecyclerView.setFocusableInTouchMode(false);
            if (topicAdapter == null) {
                topicAdapter = new TopicAdapter();
            }
            topicRecyclerView.setAdapter(topicAdapter);
        }

        public void setTag(List<DynamicTopic.Topic> topics) {
            this.topics = topics;
        }

        public List<DynamicTopic.Topic> getTag() {
            return topics;
        }
    }

    /**
     * Post row holder: finds every child view once on creation; the dynamic field holds the last
     * post passed to setTag.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private SimpleDraweeView avatar;
        private ImageView vipImg;
        private TextView nickName;
        private GenderView gender;
        private View onlineFlag;
        private TextView blindDateHint;
        private TextView time;
        private TextView content;
        private TextView contentStatus;
        private RecyclerView photoList;
        private TextView topic;
        private ImageView more;
        private TextView comment;
        private TextView like;

        private View rlVedio;
        private SimpleDraweeView vedioCover;
        private TextView vedioTime;
        private Dynamic dynamic;
        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            avatar = itemView.findViewById(R.id.dynamic_avatar);
            vipImg = itemView.findViewById(R.id.dynamic_vip);
            nickName = itemView.findViewById(R.id.dynamic_name);
            gender = itemView.findViewById(R.id.dynamic_gender);
            onlineFlag = itemView.findViewById(R.id.dynamic_onlineFlag);
            blindDateHint = itemView.findViewById(R.id.blindDateHint);
            time = itemView.findViewById(R.id.dynamic_time);
            content = itemView.findViewById(R.id.dynamic_content);
            contentStatus = itemView.findViewById(R.id.dynamic_content_status);
            photoList = itemView.findViewById(R.id.dynamic_photo_list);
            rlVedio = itemView.findViewById(R.id.dynamic_video);
            vedioCover = itemView.findViewById(R.id.dynamic_video_cover);
            vedioTime = itemView.findViewById(R.id.dynamic_video_length);
            topic = itemView.findViewById(R.id.dynamic_topic);
            more = itemView.findViewById(R.id.dynamic_more);
            comment = itemView.findViewById(R.id.dynamic_comment);
            like = itemView.findViewById(R.id.dynamic_like);
            // The divider is made visible in every row.
            itemView.findViewById(R.id.dynamic_line).setVisibility(View.VISIBLE);
        }
        public void setTag(Dynamic dynamic) {
            this.dynamic = dynamic;
        }

        public Dynamic getTag() {
            return dynamic;
        }
    }

    /**
     * Broadcasts the post id locally on the action string that names IndexDynamicChildFragment;
     * sent after a successful like.
     */
    private void updataMessage(int id) {
        Intent intent = new Intent("com.pelvonor.chat.modules.index.IndexDynamicChildFragment");
        intent.putExtra("id", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same action and id as updataMessage, with delete=true added as the only difference; sent
     * after a successful delete.
     */
    private void deleteMessage(int id) {
        Intent intent = new Intent("com.pelvonor.chat.modules.index.IndexDynamicChildFragment");
        intent.putExtra("id", id);
        intent.putExtra("delete", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
