/*
 * Shows one post as a single list row: author header, text, photos or video, likes and a nested
 * list of its comments, with actions to like, report, delete, comment and reply. The adapter keeps
 * the post and a list of top-level comments, and after each edit it refills the inner
 * DynamicCommentAdapter from that list. Each server call is a Volley request on a shared queue,
 * and its success callback edits local state, rebinds the row and sends a local broadcast with the
 * post id. setDynamicData must be called before the row can appear, because the item count stays
 * at zero while no post is set.
 */
package com.pelvonor.chat.modules.dynamic.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.util.GuestChecker;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.customview.PopReportView;
import com.pelvonor.chat.customview.dialog.CustomInputTextDialog;
import com.pelvonor.chat.customview.flowlayout.FlowLayout;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Comment;
import com.pelvonor.chat.model.Dynamic;
import com.pelvonor.chat.model.Likes_info;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.modules.dynamic.DynamicDetailActivity;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.DeleteDynamicCommentUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose only row holds the whole post; its comments live in a second RecyclerView inside
 * that row, fed by the adapter field.
 */
public class DynamicListCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Top-level comments, each of which may carry replies in its child list; it is the source the
     * inner adapter is refilled from after every add or delete.
     */
    private ArrayList<Comment> data = new ArrayList<>();
    /**
     * Index into data of the comment a reply is aimed at; -1 means none has been chosen yet, and
     * sendComment adds a reply only when this is above -1.
     */
    private int commentPos = -1;
    /**
     * Inner adapter for the comment list; it is created in the constructor and attached to the
     * row's comment RecyclerView on every bind.
     */
    private DynamicCommentAdapter adapter;
    private Dynamic dynamic;
    /**
     * Width in pixels for the photo area: screen width minus 80dp, worked out once from the
     * application context when the adapter is built.
     */
    private int photoListWidth = OtherUtils.getScreenWidth(MyApplication.applicationContext) - OtherUtils.dpToPx(80);

    public static final int RESULT_CODE_DEL = 2000;

    /**
     * The context is used to inflate views, start activities, show dialogs and broadcast, so it
     * needs to be an Activity for the video click cast to work.
     */
    public DynamicListCommentAdapter(Context context) {
        this.context = context;
        adapter = new DynamicCommentAdapter(context);
    }

    public void setDynamicData(Dynamic dynamic) {
        this.dynamic = dynamic;
    }
    public Dynamic getDynamic(){
        return this.dynamic;
    }

    /**
     * Replaces the comments rather than appending to them: clear() empties both lists, then the
     * new comments are copied into data and passed to the inner adapter.
     */
    public void addAll(List<Comment> list){
        clear();
        data.addAll(list);
        adapter.addAll(data);
    }

    /**
     * Empties the local comment list and the inner adapter together so the two stay in step.
     */
    public void clear(){

        if(data != null){
            this.data.clear();
        }

        if(adapter != null){
            adapter.clear();
        }

    }

    @Override
    public int getItemCount() {
        // The post is the only row, so the count is 1 once a post is set and 0 before that, which
        // also keeps onBindViewHolder from running without a post.
        return dynamic == null ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.dynamic_detail_comment_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // setDynamicView fills the header and media first; the code after it wires the nested
        // comment list for the same holder.
        ViewHolder h = (ViewHolder)holder;
        setDynamicView(h);

        // The section under the post appears when there is at least one comment in the post's own
        // list or at least one like, and it is hidden when both are empty.
        if (!dynamic.getComment_list().isEmpty() || dynamic.getLike_count() > 0){
            h.morecontent.setVisibility(View.VISIBLE);
        }else {
            h.morecontent.setVisibility(View.GONE);
        }

        // A new LinearLayoutManager is set on each bind, and the same inner adapter is attached
        // again, so rebinding does not create a second comment list.
        LinearLayoutManager manager = new LinearLayoutManager(context);
        h.commentRecycler.setLayoutManager(manager);
        if(adapter == null){
            adapter = new DynamicCommentAdapter(context);
        }
        h.commentRecycler.setAdapter(adapter);


        // Tapping a comment by the signed-in user offers to delete it, and tapping anyone else's
        // comment opens a reply aimed at its author; the listener is set again on every bind and
        // reads the current data list.
        adapter.setItemClickListener(new DynamicCommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // The check compares the comment author's uid with the stored user id, so only the
                // user's own comments show the delete sheet here.
                if(data.get(pos).getCreated_by_user().getUid() == PreferenceManager.getInstance().getUserId()){
                    BSheetDialog.Builder(context)
                            .addItem(1, "删除")
                            .setOnItemClickListener((which) -> {
                                if (which == 1) {
                                    //刪除評論
                                    DeleteDynamicCommentUtil.deleteComment(
                                            context,
                                            dynamic.getId(),
                                            data.get(pos).getId(),
                                            () -> {
                                                // A top-level comment is deleted together with its
                                                // replies, so the count drops by 1 plus the reply
                                                // count; for example, a comment with 3 replies
                                                // lowers a count of 10 to 6.
                                                int num = 1;
                                                if (data.get(pos).getChild_list() != null ) {
                                                    num += data.get(pos).getChild_list().size();
                                                }
                                                // The local list is changed only after the server
                                                // confirms the delete, and the inner adapter is then
                                                // cleared and refilled from data so its positions
                                                // match again.
                                                data.remove(data.get(pos));
                                                adapter.clear();
                                                adapter.addAll(data);
                                                dynamic.setComment_count(dynamic.getComment_count() - num);
                                                notifyDataSetChanged();
                                                updataMessage(dynamic.getId());
                                            }
                                    );
                                }
                            })
                            .build()
                            .show();
                }else{
                    // Remembers which top-level comment is being answered so that sendComment can
                    // add the new reply to that comment's child list.
                    commentPos = pos;
                    showInputDialog(String.valueOf(dynamic.getId()), "回复"+data.get(pos).getCreated_by_user().getNickname()+"："
                            ,String.valueOf(data.get(pos).getCreated_by_user().getUid()), String.valueOf(data.get(pos).getId()));
                }


            }
        });

        // A long press lets the owner of the post delete any comment, whoever wrote it; the delete
        // steps match the tap path, including the 1-plus-replies count drop.
        adapter.setLongClickListener(new DynamicCommentAdapter.OnLongClickListener() {
            @Override
            public boolean onLongClick(int pos) {
                // Here the post's author is checked, not the comment's, so a long press on another
                // user's post does nothing beyond consuming the event.
                if(dynamic.getCreated_by_user().getUid() == PreferenceManager.getInstance().getUserId()){
                    BSheetDialog.Builder(context)
                            .addItem(1, "删除")
                            .setOnItemClickListener((which) -> {
                                if (which == 1) {
                                    //刪除評論
                                    DeleteDynamicCommentUtil.deleteComment(
                                            context,
                                            dynamic.getId(),
                                            data.get(pos).getId(),
                                            () -> {
                                                int num = 1;
                                                if (data.get(pos).getChild_list() != null ) {
                                                    num += data.get(pos).getChild_list().size();
                                                }
                                                data.remove(data.get(pos));
                                                adapter.clear();
                                                adapter.addAll(data);
                                                dynamic.setComment_count(dynamic.getComment_count() - num);
                                                notifyDataSetChanged();
                                                updataMessage(dynamic.getId());
                                            }
                                    );
                                }
                            })
                            .build()
                            .show();
                }
                // Returning true consumes the long press whether or not the sheet was shown.
                return true;
            }
        });

        // Callbacks for the replies under a comment: position picks the top-level comment in data
        // and replyPosition picks the reply inside its child list.
        adapter.setReplyCallback(new DynamicCommentAdapter.replyOperation() {
            @Override
            public void delete(int position, int replyPosition) {
                // The delete sheet opens without an ownership check in this callback, so any such
                // check has to happen before the inner adapter calls delete.
                BSheetDialog.Builder(context)
                   .addItem(1, "删除")
                   .setOnItemClickListener((which) -> {
                if (which == 1) {
                    DeleteDynamicCommentUtil.deleteComment(
                            context,
                            dynamic.getId(),
                            data.get(position).getChild_list().get(replyPosition).getId(),
                            () -> {
                                // Deleting a reply removes only that entry, so the comment count
                                // drops by exactly 1, and the parent comment stays in place.
                                data.get(position).getChild_list().remove(data.get(position).getChild_list().get(replyPosition));
                                adapter.clear();
                                adapter.addAll(data);
                                dynamic.setComment_count(dynamic.getComment_count() - 1);
                                notifyDataSetChanged();
                                updataMessage(dynamic.getId());
                            });
                }
            })
            .build()
            .show();
            }

            @Override
            public void reply(int position, int replyPosition) {
                // A reply to a reply is still stored under the top-level comment: parent_id is the
                // top-level comment's id, and only to_uid points to the reply's author.
                commentPos = position;
                showInputDialog(
                        String.valueOf(dynamic.getId()),
                        "回复" + data.get(position).getChild_list().get(replyPosition).getCreated_by_user().getNickname() + "：",
                        String.valueOf(data.get(position).getChild_list().get(replyPosition).getCreated_by_user().getUid()),
                        String.valueOf(data.get(position).getId())
                );

            }
        });

    }

    /**
     * Holds the views of the single post row; the fields are looked up once when the holder is
     * built and reused on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView inroomTtile;
        private ImageView onlineFlag;
        private LinearLayout dynamic_layout;
        private SimpleDraweeView dynamic_avatar;
        private ImageView iv_dynamic_vip_level;
        private TextView dynamic_nickname;
        private TextView iv_fav;
        private TextView iv_msg;
        private GenderView dynamic_gender;
        private TextView dynamic_content;
        private TextView dynamic_time;
        private ImageView iv_more;
        private RecyclerView commentRecycler;
        private LinearLayout morecontent;
        private TextView fav_text;
        private LinearLayout fav_content;
        private TextView comment_text;
        private RecyclerView photo_list;
        private FlowLayout fav_list;
        private RelativeLayout rl_video;
        private SimpleDraweeView iv_video_cover;
        private TextView tv_video_length;
        private TextView topic;

        public ViewHolder(View view) {
            super(view);
            inroomTtile = view.findViewById(R.id.blindDateHint);
            onlineFlag = view.findViewById(R.id.dynamic_onlineFlag);
            dynamic_layout = view.findViewById(R.id.dynamic_layout);
            dynamic_avatar = view.findViewById(R.id.dynamic_avatar);
            iv_dynamic_vip_level = view.findViewById(R.id.dynamic_vip);
            dynamic_nickname = view.findViewById(R.id.dynamic_name);
            iv_fav = view.findViewById(R.id.dynamic_like);
            iv_msg = view.findViewById(R.id.dynamic_comment);
            dynamic_gender = view.findViewById(R.id.dynamic_gender);
            dynamic_content = view.findViewById(R.id.dynamic_content);
            dynamic_time = view.findViewById(R.id.dynamic_time);
            iv_more = view.findViewById(R.id.dynamic_more);
            commentRecycler = view.findViewById(R.id.comment_recycler);
            morecontent = view.findViewById(R.id.morecontent);
            fav_text = view.findViewById(R.id.fav_text);
            fav_content = view.findViewById(R.id.fav_content);
            comment_text = view.findViewById(R.id.comment_text);
            photo_list = view.findViewById(R.id.dynamic_photo_list);
            fav_list = view.findViewById(R.id.fav_list);
            rl_video = view.findViewById(R.id.dynamic_video);
            iv_video_cover = view.findViewById(R.id.dynamic_video_cover);
            tv_video_length = view.findViewById(R.id.dynamic_video_length);
            // The divider under the post is switched on here once per holder, not on each bind.
            view.findViewById(R.id.dynamic_line).setVisibility(View.VISIBLE);
            topic = view.findViewById(R.id.dynamic_topic);
        }
    }

    /**
     * Fills the post header, text, like and comment counters, media, topic, online state and the
     * list of likers, and sets the click handlers for the avatar, name, like, comment and more
     * buttons.
     */
    private void setDynamicView(ViewHolder holder){
        holder.dynamic_layout.setVisibility(View.VISIBLE);
        holder.dynamic_avatar.setFocusableInTouchMode(true);
        holder.dynamic_avatar.requestFocus();
        holder.dynamic_avatar.setImageURI(OtherUtils.getFileUrl(dynamic.getCreated_by_user().getAvatar()));
        // When vip_data or its level is null, the badge is hidden. Level "0" hides it too.
        if (dynamic.getCreated_by_user().getVip_data() != null && dynamic.getCreated_by_user().getVip_data().getLevel() != null) {
            if (!"0".equalsIgnoreCase(dynamic.getCreated_by_user().getVip_data().getLevel())) {
                holder.iv_dynamic_vip_level.setImageResource(ImageRes.getVipLevel(dynamic.getCreated_by_user().getVip_data().getLevel()));
                holder.iv_dynamic_vip_level.setVisibility(View.VISIBLE);
            } else {
                holder.iv_dynamic_vip_level.setVisibility(View.GONE);
            }
        } else {
            holder.iv_dynamic_vip_level.setVisibility(View.GONE);
        }

        holder.dynamic_nickname.setText(dynamic.getCreated_by_user().getNickname());
        holder.dynamic_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HomepageActivity.class);
                intent.putExtra("uid", dynamic.getUid());
                context.startActivity(intent);
            }
        });

        holder.dynamic_nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HomepageActivity.class);
                intent.putExtra("uid", dynamic.getUid());
                context.startActivity(intent);
            }
        });
        // Gender and age come from the post author, not from the signed-in user.
        holder.dynamic_gender.setGenderAngAge(dynamic.getCreated_by_user().getGender(), dynamic.getCreated_by_user().getAge());

        // Empty text hides the text view, so no blank line is left above the media.
        if (dynamic.getContent().isEmpty()) {
            holder.dynamic_content.setVisibility(View.GONE);
        } else {
            holder.dynamic_content.setVisibility(View.VISIBLE);
            holder.dynamic_content.setText(dynamic.getContent());
        }
        // A long press on the text opens a menu whose copy item puts the visible text on the
        // clipboard and shows a toast; the cancel item only closes the menu.
        holder.dynamic_content.setOnLongClickListener(v -> {
            PopMenuView menuView = PopMenuView.getInstance();
            menuView.addMenu(v.getContext().getString(R.string.chat_copy), v1 -> {
                        ClipboardManager clipboard = (ClipboardManager) v1.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(((TextView)v).getText());
                        ToastUtils.getInstance().showToast(v1.getContext(), v1.getContext().getString(R.string.copy_success));
                    })
                    .addMenu(v.getContext().getString(R.string.cancel), v1 -> {
                    });
            menuView.show(v.getContext());
            return true;
        });
        // like_at above 0 marks a post the user has liked, which switches both the icon and the
        // text colour; setBounds is needed because setCompoundDrawables draws nothing for a
        // drawable without bounds.
        Drawable like = context.getResources().getDrawable(dynamic.getLike_at() > 0 ? R.drawable.dynamic_fabulous_hover : R.drawable.dynamic_fabulous_normal);
        like.setBounds(0, 0, like.getIntrinsicWidth(), like.getIntrinsicHeight());
        holder.iv_fav.setCompoundDrawables(like, null, null, null);
        holder.iv_fav.setTextColor(context.getResources().getColor(dynamic.getLike_at() > 0 ? R.color.gray_6 : R.color.gray_9));
        // The counts are joined to an empty string so setText gets a String, not an int that would
        // be taken as a resource id.
        holder.iv_fav.setText("" + dynamic.getLike_count());
        holder.iv_msg.setText("" + dynamic.getComment_count());
        holder.dynamic_time.setText(dynamic.getCreated_at_text());
        // Each block shows only when it has content; the video branch below hides the photo list
        // again, so a post with both a video and photos shows only the video.
        holder.fav_content.setVisibility(dynamic.getLike_count() > 0 ? View.VISIBLE : View.GONE);
        holder.photo_list.setVisibility(dynamic.getPhoto_list().size() > 0 ? View.VISIBLE : View.GONE);
        holder.rl_video.setVisibility(dynamic.getVideo_list().size() > 0 ? View.VISIBLE : View.GONE);
        String url = "", cover = "";
        // The cover size keeps the video's aspect ratio within a maxSize box and is pushed up to
        // minWidth or minHeight; with sizes taken as 188, 140 and 106 pixels, a 100x150 video
        // becomes 140 wide and 210 high, then the height is capped to 188.
        if (dynamic.getVideo_list().size() > 0) {
            int width = dynamic.getWidth();
            int height = dynamic.getHeight();
            int maxSize = OtherUtils.dpToPx(188);
            int minWidth = OtherUtils.dpToPx(140);
            int minHeight = OtherUtils.dpToPx(106);
            if (width > 0 && height > 0) {
                ViewGroup.LayoutParams layoutParams = holder.iv_video_cover.getLayoutParams();
                // When both sides already fit, the real size is used, and only a width under
                // minWidth is widened and its height scaled to match.
                if (width <= maxSize && height <= maxSize) {
                    layoutParams.width = width;
                    layoutParams.height = height;
                    if (layoutParams.width < minWidth) {
                        layoutParams.width = minWidth;
                        layoutParams.height = (int) (layoutParams.width * ((float) height / (float) width));
                        if (layoutParams.height > maxSize) {
                            layoutParams.height = maxSize;
                        }
                        if (layoutParams.height < minHeight) {
                            layoutParams.height = minHeight;
                        }
                    }
                } else {
                    // For a wide video, the width is capped at maxSize and the height is scaled;
                    // for example, 400x200 becomes 188x94, and the height is then raised to
                    // minHeight, 106.
                    if (width > height) {
                        if (width <= maxSize) {
                            layoutParams.width = width;
                        } else {
                            layoutParams.width = maxSize;
                        }
                        layoutParams.height = (int) (layoutParams.width * ((float) height / (float) width));
                        if (layoutParams.height < minHeight) {
                            layoutParams.height = minHeight;
                        }
                    } else {
                        // For a tall or square video, the height is capped and the width scaled;
                        // for example, 200x400 becomes 94x188, and the width is then raised to
                        // 140.
                        if (height <= maxSize) {
                            layoutParams.height = height;
                        } else {
                            layoutParams.height = maxSize;
                        }
                        layoutParams.width = (int) (layoutParams.height * ((float) width / (float) height));
                        if (layoutParams.width < minWidth) {
                            layoutParams.width = minWidth;
                        }
                    }
                }
                // A missing or zero width or height skips this step, so the cover keeps its layout
                // size.
                holder.iv_video_cover.setLayoutParams(layoutParams);
            }

            // Only the first video of the post is shown and played.
            Dynamic.Video video = dynamic.getVideo_list().get(0);
            url = video.getUrl();
            cover = video.getCover();
            int length = Integer.valueOf(video.getLength());
            // The length is divided by 1000 before formatting, so it is handled as milliseconds; a
            // length of zero or less shows 00:00.
            holder.tv_video_length.setText(length > 0 ? OtherUtils.getTimeStr2(length / 1000) : "00:00");
            holder.iv_video_cover.setImageURI(OtherUtils.getFileUrl(cover));
            String finalUrl = url;
            String finalCover = cover;
            holder.rl_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast needs the adapter's context to be an Activity, because the player
                    // is opened with a shared-element transition.
                    playVideo((Activity) context, holder.iv_video_cover, finalCover, finalUrl);
                }
            });

            // Hides the photo grid even if the post has photos, so the video takes its place.
            holder.photo_list.setVisibility(View.GONE);

        }
        if (dynamic.getPhoto_list().size() > 0) {
            // Four photos use a 2x2 grid exactly two 98dp cells wide; any other count uses
            // wrap_content.
            if (dynamic.getPhoto_list().size() == 4) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photo_list.getLayoutParams();
                params.width = OtherUtils.dpToPx(98) * 2;
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                holder.photo_list.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photo_list.getLayoutParams();
                params.width = RecyclerView.LayoutParams.WRAP_CONTENT;
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                holder.photo_list.setLayoutParams(params);
            }
            // Column count: one photo gets one column, four photos get two, and every other count
            // gets three; for example, 5 photos fill a row of 3 and then a row of 2.
            if (dynamic.getPhoto_list().size() == 1) {
                holder.photo_list.setLayoutManager(new GridLayoutManager(context, 1));
            } else if (dynamic.getPhoto_list().size() == 4) {
                holder.photo_list.setLayoutManager(new GridLayoutManager(context, 2));
            } else {
                holder.photo_list.setLayoutManager(new GridLayoutManager(context, 3));
            }
            DynamicListPhotoAdapter photoAdapter = new DynamicListPhotoAdapter(context, holder.photo_list);
            holder.photo_list.setAdapter(photoAdapter);
            // A single photo also gets the post's width and height so the photo adapter can size
            // it; larger sets get the list alone.
            if (dynamic.getPhoto_list().size() == 1) {
                photoAdapter.setData(dynamic.getPhoto_list(), dynamic.getWidth(), dynamic.getHeight());
            } else {
                photoAdapter.setData(dynamic.getPhoto_list());
            }
        }
        // Only the first topic's name is shown, and a null or empty topic list hides the label.
        if (dynamic.getTopic_list() != null && !dynamic.getTopic_list().isEmpty()) {
            holder.topic.setVisibility(View.VISIBLE);
            holder.topic.setText(dynamic.getTopic_list().get(0).getTopic_name());
        } else {
            holder.topic.setVisibility(View.GONE);
        }
        // An in-room text takes priority: it shows the room label and hides the online dot;
        // without it, the dot shows only when is_online equals 1.
        if (TextUtils.isEmpty(dynamic.getCreated_by_user().getIn_room_text())) {
            holder.inroomTtile.setVisibility(View.GONE);
            if (dynamic.getCreated_by_user().getIs_online() == 1) {
                holder.onlineFlag.setVisibility(View.VISIBLE);
            }else {
                holder.onlineFlag.setVisibility(View.GONE);
            }
        }else {
            holder.inroomTtile.setVisibility(View.VISIBLE);
            holder.inroomTtile.setText(dynamic.getCreated_by_user().getIn_room_text());
            holder.onlineFlag.setVisibility(View.GONE);
        }
        // Tapping the room label enters the room stored on the post author.
        holder.inroomTtile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomInUtil.INSTANCE.roomIn(context,dynamic.getCreated_by_user().getIn_room());
            }
        });
        // Rebuilds the row of liker avatars; removeAllViews first stops a rebind from adding the
        // same avatars twice.
        if (dynamic.getLikes().size() > 0) {
            holder.fav_text.setText("点赞人数(" + dynamic.getLike_count() + ")");
            holder.fav_list.removeAllViews();
            for (Likes_info fav : dynamic.getLikes()) {
                SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context);
                holder.fav_list.addView(simpleDraweeView);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(OtherUtils.dpToPx(30), OtherUtils.dpToPx(30));
                layoutParams.setMargins(OtherUtils.dpToPx(2), OtherUtils.dpToPx(6), 0, 0);
                simpleDraweeView.setLayoutParams(layoutParams);
                RoundingParams roundingParams = new RoundingParams();
                // Each avatar is 30dp square with a 20dp corner radius and a placeholder colour,
                // and tapping one opens that user's homepage.
                roundingParams.setCornersRadius(OtherUtils.dpToPx(20));
                simpleDraweeView.getHierarchy().setRoundingParams(roundingParams);
                simpleDraweeView.getHierarchy().setPlaceholderImage(R.color.whiteE);
                simpleDraweeView.setImageURI(OtherUtils.getFileUrl(fav.getAvatar()));
                simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, HomepageActivity.class);
                        intent.putExtra("uid", fav.getUid());
                        context.startActivity(intent);
                    }
                });
            }
        }
        // The label shows the post's comment_count, which includes replies, so it can be larger
        // than the number of top-level comments in data.
        if (data.isEmpty()) {
            holder.comment_text.setVisibility(View.GONE);
        } else {
            holder.comment_text.setVisibility(View.VISIBLE);
            holder.comment_text.setText("最新评论(" + dynamic.getComment_count() + ")");
        }


        holder.iv_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });
        holder.iv_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are stopped before the loading popup and the request.
                if (GuestChecker.INSTANCE.checkGuest()) return;
                PopLoading.getInstance().setText("请稍候").show(context);
                // A request built with a null body is sent by Volley as a GET, with the post id in
                // the query string.
                String url = ApiUtils.getApiDynamicLike("&id=" + dynamic.getId());
                JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            PopLoading.getInstance().hide(context);
                            // On success, only the like fields are copied from the parsed reply
                            // into the current post, then the row is rebound and other screens are
                            // told the post changed.
                            if (!MySingleton.showErrorCode(context, response)) {
                                Dynamic dynamicInfo = JSON.parseObject(response.toString(), Dynamic.class);
                                dynamic.setLike_at(dynamicInfo.getLike_at());
                                dynamic.setLikes(dynamicInfo.getLikes());
                                dynamic.setLike_count(dynamicInfo.getLike_count());
                                notifyDataSetChanged();
                                updataMessage(dynamic.getId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PopLoading.getInstance().hide(context);
                        MySingleton.showVolleyError(context, error);
                    }
                });
                // The timeout starts at 5 seconds with up to 3 retries; with a backoff multiplier
                // of 1.0, Volley doubles the timeout on each retry, for example 5, 10, then 20
                // seconds.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                MySingleton.getInstance().getRequestQueue().add(request);
            }
        });
        holder.iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GuestChecker.INSTANCE.checkGuest()) return;
                PopMenuView menuView = PopMenuView.getInstance();
                // The menu offers reporting when the post is someone else's and deleting when it
                // is the user's own, never both.
                if (dynamic.getCreated_by_user().getUid() != PreferenceManager.getInstance().getUserId()) {
                    menuView.addMenu("举报", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopReportView.getInstance().setType("dynamic").setType_id(String.valueOf(dynamic.getId())).setTo_uid(String.valueOf(dynamic.getCreated_by_user().getUid())).show(context);
                        }
                    });
                } else {
                    menuView.addMenu("删除", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopLoading.getInstance().setText("处理中").show(context);
                            String url = ApiUtils.getApiDynamicDelete("&id=" + dynamic.getId());
                            JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        PopLoading.getInstance().hide(context);
                                        // Success here means a status field equal to ok; otherwise
                                        // err_msg is shown if the reply has one, and any other
                                        // reply only closes the loading popup.
                                        if (response.has("status") && response.getString("status").equals("ok")) {
                                            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.delete_success));
                                            deleteMessage(dynamic.getId());
                                            // After a delete, the detail screen closes itself, and
                                            // the homepage reloads its data; other contexts only
                                            // get the toast and the broadcast.
                                            if (context instanceof DynamicDetailActivity) {
                                                ((DynamicDetailActivity) context).finish();
                                            } else if (context instanceof HomepageActivity) {
                                                ((HomepageActivity) context).getDataFromServer();
                                            }
                                        } else if (response.has("err_msg") && response.getString("err_msg") != null) {
                                            ToastUtils.getInstance().showToast(context, response.getString("err_msg"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A network failure on delete only hides the loading popup,
                                    // and no error is shown.
                                    PopLoading.getInstance().hide(context);
                                }
                            });
                            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                            MySingleton.getInstance().getRequestQueue().add(request);
                        }
                    });
                }
                menuView.show(context);
            }
        });


    }

    /**
     * Starts a top-level comment: both reply ids are null, so sendComment sends neither parent_id
     * nor to_uid and adds the result to data.
     */
    public void comment(){
        showInputDialog(String.valueOf(dynamic.getId()), "发表评论", null, null);

    }

    /**
     * Guests get no dialog; for others, an empty message is ignored and any other text is sent
     * with the ids given here.
     */
    private void showInputDialog(String dynamic_id, String hint, String dynamic_reply_id, String parent_comment_id) {
        if (GuestChecker.INSTANCE.checkGuest()) return;
        CustomInputTextDialog dialog = new CustomInputTextDialog(context);
        dialog.setHint(hint);
        dialog.setOnSendListener(new CustomInputTextDialog.OnSendListener() {
            @Override
            public void onSend(CustomInputTextDialog dialog1, CharSequence content) {
                String text = content.toString();
                if (!text.isEmpty()) {
                    sendComment(dynamic_id, text, dynamic_reply_id, parent_comment_id);
                }
            }
        });
        dialog.show();
    }

    private void sendComment(String dynamic_id, String content, String dynamic_reply_id, String parent_comment_id){
        // The text is URL-encoded because it travels in the query string, where an & or a space
        // would otherwise break the parameters.
        String params = "&created_in=dynamic&created_in_id=" + dynamic_id + "&content=" + Uri.encode(content);
        // parent_id and to_uid are added only when non-null and non-empty, so a top-level comment
        // sends neither.
        if (parent_comment_id != null && !parent_comment_id.isEmpty()) {
            params += "&parent_id=" + parent_comment_id;
        }
        if (dynamic_reply_id != null && !dynamic_reply_id.isEmpty()) {
            params += "&to_uid=" + dynamic_reply_id;
        }
        String url = ApiUtils.getApiCommentCreate(params);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(context, response)) {
                        ToastUtils.getInstance().showToast(context, "发送成功");
                        Comment commentInfo = JSON.parseObject(response.toString(), Comment.class);
                        //新的顶级评论，否则追加为子评论
                        if (parent_comment_id == null) {
                            // A null parent id marks a new top-level comment: it goes to the end
                            // of data, and only the new comment is passed to the inner adapter.
                            if (data == null) {
                                data = new ArrayList<>();
                            }
                            data.add(commentInfo);
                            List<Comment> list = new ArrayList<>();
                            list.add(commentInfo);
                            adapter.addAll(list);

                        } else {
                            // A reply is added to the child list of the comment at commentPos, and
                            // a new list is made if the comment had none; the inner adapter is
                            // then refilled from data.
                            if (commentPos > -1) {
                                if (data.get(commentPos).getChild_list() != null) {
                                    data.get(commentPos).getChild_list().add(commentInfo);
                                } else {
                                    List<Comment> list = new ArrayList<>();
                                    list.add(commentInfo);
                                    data.get(commentPos).setChild_list(list);
                                }
                                adapter.clear();
                                adapter.addAll(data);
                            }
                        }
                        // Each new comment or reply raises the count by exactly 1, and only row 0
                        // is refreshed because it is the only row.
                        dynamic.setComment_count(dynamic.getComment_count() + 1);
                        notifyItemChanged(0);
                        updataMessage(dynamic.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.getInstance().showToast(context, "发送失败，请重试");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Starts the video player with the cover as a shared element; the name "cover" must match on
     * both sides for the transition to link the views.
     */
    private void playVideo(Activity activity, ImageView simpleDraweeView, String cover, String url) {
        // setTransitionName exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            simpleDraweeView.setTransitionName("cover");
        }
        Video video = new Video();
        video.setCover_filename(cover);
        video.setFilename(url);
        // The player gets a Video holding only the cover and file values, and showLikeLayout is
        // false.
        Bundle from_dyanmic = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, simpleDraweeView, "cover").toBundle();
        activity.startActivity(new Intent(activity, PrivateVideoPlayerActivity.class).putExtra("video", video).putExtra("showLikeLayout", false), from_dyanmic);
    }

    /**
     * Sends a local broadcast on a fixed action with the post id, so listeners in the same process
     * can refresh that post after a like or a comment change.
     */
    private void updataMessage(int id){
        Intent intent = new Intent("com.pelvonor.chat.modules.index.IndexDynamicChildFragment");
        intent.putExtra("id", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same action as updataMessage, plus delete=true, so a listener can tell a removed post from
     * an updated one.
     */
    private void deleteMessage(int id){
        Intent intent = new Intent("com.pelvonor.chat.modules.index.IndexDynamicChildFragment");
        intent.putExtra("id", id);
        intent.putExtra("delete", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
