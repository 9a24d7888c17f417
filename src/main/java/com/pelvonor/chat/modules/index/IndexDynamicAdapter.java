/*
 * Binds a list of user posts (Dynamic) into RecyclerView rows. Each row shows the author's avatar,
 * VIP badge, gender and age, the text and time, a photo grid or one video cover, like and comment
 * counts, and room or online status. Callers change rows through addAll, clear and removeData.
 * onBindViewHolder reads each post by position and wires taps that open the author's homepage, the
 * detail screen (request code 1000), the video player, or a Volley like request. The holder's menu
 * offers delete or report, and the comment helpers build styled comment text, reply dialogs and
 * comment-create requests, all mutating the shared mDatas entries and then notifying the adapter.
 */
package com.pelvonor.chat.modules.index;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.util.RoomInUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.common.util.string.StringUtil;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.customview.PopReportView;
import com.pelvonor.chat.customview.dialog.CustomInputTextDialog;
import com.pelvonor.chat.customview.flowlayout.FlowLayout;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Comment;
import com.pelvonor.chat.model.Dynamic;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.modules.dynamic.DynamicDetailActivity;
import com.pelvonor.chat.modules.dynamic.adapter.DynamicListPhotoAdapter;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.DeleteDynamicCommentUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps one mutable list of posts. The context must be an Activity, because several tap handlers
 * cast it to Activity to call startActivityForResult or to build a shared-element transition.
 */
@Deprecated
public class IndexDynamicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Backing list shared by binding and by every network callback. Those callbacks change Dynamic
     * objects in place and then look them up here with indexOf.
     */
    private List<Dynamic> mDatas = new ArrayList<>();

    /**
     * Width left for the photo grid: screen width minus 74 dp, computed once when the adapter is
     * built. Example: a 1080 px screen at density 3 gives 1080 - 222 = 858 px.
     */
    private int photoListWidth = OtherUtils.getScreenWidth(MyApplication.applicationContext) - OtherUtils.dpToPx(74);
    /**
     * Same value as the width, so the grid rules in onBindViewHolder can take 1/3 or 2/3 of a
     * square of that side.
     */
    private int photoListHeight = OtherUtils.getScreenWidth(MyApplication.applicationContext) - OtherUtils.dpToPx(74);

    public IndexDynamicAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends only posts not already present by Dynamic.equals, including repeats inside the
     * incoming list, then announces the new tail as one inserted range at the old size. Example:
     * 10 rows plus 5 incoming, 2 of them already present, gives positionStart 10, itemCount 13 and
     * an insert of 3 rows at 10. When every incoming post is a duplicate, nothing is notified.
     */
    public void addAll(List<Dynamic> datas) {
        int positionStart = mDatas.size();
        for (Dynamic dynamic : datas) {
            if (!mDatas.contains(dynamic)) {
                mDatas.add(dynamic);
            }
        }
        int itemCount = mDatas.size();
        if (positionStart != itemCount) {
            int changed = Math.abs(itemCount - positionStart);
            notifyItemRangeInserted(positionStart, changed);
        }
    }

    /**
     * Empties the list in place and asks the RecyclerView to rebind everything, which leaves zero
     * rows.
     */
    public void clear() {
        if (mDatas != null) {
            mDatas.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the row only when pos is below the current size, then reports a one-row removal at
     * pos. Rows after it keep the positions captured by their tap handlers until they are rebound.
     */
    public void removeData(int pos) {
        if (mDatas != null && mDatas.size() > pos) {
            mDatas.remove(pos);
        }
        notifyItemRangeRemoved(pos, 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_index_dynamic, parent, false));
    }

    /**
     * Fills one row from the post at position. Holders are recycled, so each visibility choice is
     * set both ways; otherwise a view shown for one post would stay visible for the next post
     * bound to that holder. Listeners are rebuilt on every bind and capture this post and this
     * position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position) {
        ViewHolder holder = (ViewHolder) holder1;
        // Stored for the holder's more-menu handler, which reads getItem(pos) only when tapped.
        holder.setPos(position);
        final Dynamic dynamic = getItem(position);
        final User created_by_user = dynamic.getCreated_by_user();

        // The author's avatar path is turned into a full URL by OtherUtils.getFileUrl before
        // loading.
        holder.civ_head.setImageURI(OtherUtils.getFileUrl(created_by_user.getAvatar()));

        // The badge shows only when VIP data exists, its level is non-null and the level is not
        // "0". The image is chosen by ImageRes from the level string.
        if (created_by_user.getVip_data() != null && created_by_user.getVip_data().getLevel() != null) {
            if (!"0".equalsIgnoreCase(created_by_user.getVip_data().getLevel())) {
                holder.iv_vip_level.setImageResource(ImageRes.getVipLevel(created_by_user.getVip_data().getLevel()));
                holder.iv_vip_level.setVisibility(View.VISIBLE);
            } else {
                holder.iv_vip_level.setVisibility(View.GONE);
            }
        } else {
            holder.iv_vip_level.setVisibility(View.GONE);
        }

        // created_by_user must be non-null here; the bind dereferences it without a check.
        holder.tv_name.setText(created_by_user.getNickname());

        // Shared by avatar and name. It opens the author's homepage, passing the post's uid under
        // "uid".
        View.OnClickListener onClickListener = v -> {
            Intent intent = new Intent(context, HomepageActivity.class);
            intent.putExtra("uid", dynamic.getUid());
            context.startActivity(intent);
        };
        holder.civ_head.setOnClickListener(onClickListener);
        holder.tv_name.setOnClickListener(onClickListener);
        // Gender 2 selects the female background and icon. Every other value, including 0, falls
        // back to the male ones.
        holder.gender_layout.setBackgroundResource(created_by_user.getGender() == 2 ? R.drawable.me_gender_box_girl_bg : R.drawable.me_gender_box_boy_bg);
        holder.sdv_gender.setImageResource(created_by_user.getGender() == 2 ? R.drawable.icon_female : R.drawable.icon_male);
        holder.tv_age.setText(String.valueOf(created_by_user.getAge()));
        holder.tv_content.setText(dynamic.getContent());
        // Opens the detail screen for a result under request code 1000. It passes the post id,
        // type "comment" and the bound position so the host Activity's onActivityResult can find
        // the row.
        holder.tv_content.setOnClickListener(v -> {
            Intent intent = new Intent(context, DynamicDetailActivity.class);
            intent.putExtra("id", dynamic.getId());
            intent.putExtra("type", "comment");
            intent.putExtra("pos", position);
            ((Activity) context).startActivityForResult(intent, 1000);
        });

        // Shows a copy/cancel popup; copy puts the text view's current text on the clipboard.
        // Returning true consumes the long press, so the click listener on the same view does not
        // also fire.
        holder.tv_content.setOnLongClickListener(v -> {
            PopMenuView popMenuView =
                    PopMenuView
                            .getInstance()
                            .setBgColor(R.color.main_bg_color)
                            .setLineColor(R.color.windowBackgroundDark)
                            .setTextColor(R.color.white);
            popMenuView.addMenu(v.getContext().getString(R.string.chat_copy), v1 -> {
                ClipboardManager cm = ((ClipboardManager) v1.getContext().getSystemService(Context.CLIPBOARD_SERVICE));
                cm.setText(((TextView) v).getText());
                ToastUtils.getInstance().showToast(v1.getContext(), v1.getContext().getString(R.string.copy_success));
            });
            popMenuView.addMenu(v.getContext().getString(R.string.cancel), v1 -> {
            });
            popMenuView.show(v.getContext());
            return true;
        });

        // The text container is hidden when the content is null or empty, so a photo-only post has
        // no blank gap.
        holder.align_text_view_layout.setVisibility(StringUtil.isEmpty(dynamic.getContent()) ? View.GONE : View.VISIBLE);

        // The server supplies the display time as ready text; no date formatting happens here.
        holder.tv_time.setText(dynamic.getCreated_at_text());

        // photo_list and video_list must be non-null lists; an empty list hides the block.
        if (dynamic.getPhoto_list().size() > 0) {
            holder.photo_list.setVisibility(View.VISIBLE);
        } else {
            holder.photo_list.setVisibility(View.GONE);
        }

        holder.rl_video.setVisibility(dynamic.getVideo_list().size() > 0 ? View.VISIBLE : View.GONE);

        // For a video post the cover is sized from the post's width and height, keeping the aspect
        // ratio and capping at 230 dp. Example with maxSize 690 px: 1920x1080 is wider than tall,
        // so the width becomes 690 and the height 690 * 1080 / 1920 = 388. A 500x400 post fits and
        // keeps its size. If either size is 0 or less, the params stay as they were: the square
        // set in the ViewHolder or whatever an earlier bind left.
        if (dynamic.getVideo_list().size() > 0) {
            // 动态视频
            int width = dynamic.getWidth();
            int height = dynamic.getHeight();
            int maxSize = OtherUtils.dpToPx(230);
            if (width > 0 && height > 0) {
                ViewGroup.LayoutParams params = holder.iv_video_cover.getLayoutParams();
                if (width <= maxSize && height <= maxSize) {
                    params.width = width;
                    params.height = height;
                } else {
                    // Equal width and height go to the else branch and are scaled by height.
                    if (width > height) {
                        if (width <= maxSize) {
                            params.width = width;
                        } else {
                            params.width = maxSize;
                        }
                        // The float ratio avoids integer division, which would turn any height
                        // below the width into 0.
                        params.height = (int) (params.width * ((float) height / (float) width));
                    } else {
                        if (height <= maxSize) {
                            params.height = height;
                        } else {
                            params.height = maxSize;
                        }
                        params.width = (int) (params.height * ((float) width / (float) height));
                    }
                }
                holder.iv_video_cover.setLayoutParams(params);
            }


            // Only the first video in the list is shown and played.
            Dynamic.Video video = dynamic.getVideo_list().get(0);
            String videoUrl = video.getUrl();
            String imageUrl = video.getCover();

            // Integer.valueOf throws on a null or non-numeric length string, which aborts this
            // bind. The value is divided by 1000 before formatting, and 0 or less shows 00:00.
            int videoLength = Integer.valueOf(video.getLength());
            String time = videoLength > 0 ? OtherUtils.getTimeStr2(videoLength / 1000) : "00:00";
            holder.tv_video_length.setText(time);

            // The tag holds the cover URL last loaded into this view, so rebinding the same post
            // skips reloading the image. imageUrl must be non-null, since equals is called on it.
            if (!imageUrl.equals(holder.iv_video_cover.getTag())) {
                holder.iv_video_cover.setImageURI(OtherUtils.getFileUrl(imageUrl));
                holder.iv_video_cover.setTag(imageUrl);
            }

            // Starts the player with a shared-element transition on the cover named "cover". The
            // name is set only on API 21 and above, where shared-element transitions exist, and
            // the like layout is turned off through the intent extra.
            holder.rl_video.setOnClickListener(v -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.iv_video_cover.setTransitionName("cover");
                }
                Video video1 = new Video();
                video1.setCover_filename(imageUrl);
                video1.setFilename(videoUrl);

                // The cast requires the adapter's context to be an Activity; any other Context
                // throws ClassCastException when tapped.
                Bundle transitionBundle = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, holder.iv_video_cover, "cover").toBundle();
                context.startActivity(new Intent(context, PrivateVideoPlayerActivity.class).putExtra("video", video1).putExtra("showLikeLayout", false), transitionBundle);
            });

            // A video post hides the photo grid even if it also has photos, overriding the
            // visibility set above.
            holder.photo_list.setVisibility(View.GONE);
        }

        // Grid box by photo count. Two photos get full width and a third of the square, one row of
        // three cells. Four photos get a 2/3 by 2/3 box for a 2x2 grid. Any other count gets full
        // width and wraps its content height. With 858 px, two photos give 858x286 and four give
        // 572x572. The cast means photo_list's parent must be a LinearLayout.
        if (dynamic.getPhoto_list().size() == 2) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photo_list.getLayoutParams();
            params.width = photoListWidth;
            params.height = photoListHeight / 3;
            holder.photo_list.setLayoutParams(params);
        } else if (dynamic.getPhoto_list().size() == 4) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photo_list.getLayoutParams();
            params.width = photoListWidth / 3 * 2;
            params.height = photoListHeight / 3 * 2;
            holder.photo_list.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photo_list.getLayoutParams();
            params.width = photoListWidth;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            holder.photo_list.setLayoutParams(params);
        }

        // Span count: one photo uses one column, four use two, and any other count uses three.
        // Five photos, for example, lay out as 3 then 2.
        if (dynamic.getPhoto_list().size() == 1) {
            holder.photo_list.setLayoutManager(new GridLayoutManager(context, 1));
        } else if (dynamic.getPhoto_list().size() == 4) {
            holder.photo_list.setLayoutManager(new GridLayoutManager(context, 2));
        } else {
            holder.photo_list.setLayoutManager(new GridLayoutManager(context, 3));
        }

        // A new photo adapter is made on every bind. A single photo also gets the post's width and
        // height so it can be sized from them, while several photos use the grid cells.
        if (dynamic.getPhoto_list().size() > 0) {
            DynamicListPhotoAdapter photoAdapter = new DynamicListPhotoAdapter(context, holder.photo_list);
            holder.photo_list.setAdapter(photoAdapter);
            if (dynamic.getPhoto_list().size() == 1) {
                photoAdapter.setData(dynamic.getPhoto_list(), dynamic.getWidth(), dynamic.getHeight());
            } else {
                photoAdapter.setData(dynamic.getPhoto_list());
            }
        }

        // The like row is shown only when the like count is above 0.
        holder.fav_content.setVisibility(dynamic.getLike_count() > 0 ? View.VISIBLE : View.GONE);
        // A positive like_at selects the hover icon; otherwise the normal icon is used.
        Drawable drawable_fav = context.getResources()
                .getDrawable(dynamic.getLike_at() > 0 ? R.drawable.dynamic_fabulous_hover : R.drawable.dynamic_fabulous_normal);
        drawable_fav.setBounds(0, 0, drawable_fav.getIntrinsicWidth(), drawable_fav.getIntrinsicHeight());
        // setCompoundDrawables draws nothing without bounds, which is why setBounds with the
        // intrinsic size comes first.
        holder.iv_fav.setCompoundDrawables(drawable_fav, null, null, null);
        holder.iv_fav.setText(dynamic.getLike_count() + "");

        holder.iv_msg.setText(dynamic.getComment_count() + "");

        // Non-empty in-room text takes precedence: it shows the room label and hides the online
        // dot. Only without it does is_online == 1 show the dot.
        if (!TextUtils.isEmpty(created_by_user.getIn_room_text())) {
            holder.inroomTtile.setVisibility(View.VISIBLE);
            holder.room_title.setText(created_by_user.getIn_room_text());
            holder.onlineFlag.setVisibility(View.GONE);
        } else {
            holder.inroomTtile.setVisibility(View.GONE);
            if (created_by_user.getIs_online() == 1) {
                holder.onlineFlag.setVisibility(View.VISIBLE);
            } else {
                holder.onlineFlag.setVisibility(View.GONE);
            }
        }
        // Passes the author's in_room value to RoomInUtil. The listener is attached even while the
        // label is hidden.
        holder.inroomTtile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomInUtil.INSTANCE.roomIn(context, created_by_user.getIn_room());
            }
        });


        // Sends a like request for this post id. The response's like_at, likes and like_count are
        // copied into the same Dynamic held in mDatas, so the change survives later rebinds.
        holder.iv_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading popup is hidden when a response or an error arrives.
                PopLoading.getInstance().setText("请稍候").show(context);
                // The id is appended as a query fragment that ApiUtils combines with the like
                // endpoint.
                String url = ApiUtils.getApiDynamicLike("&id=" + dynamic.getId());
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                try {
                                    PopLoading.getInstance().hide(context);
                                    // The body is parsed as a Dynamic only when showErrorCode
                                    // returns false for the response.
                                    if (!MySingleton.showErrorCode(context, jsonObject)) {
                                        Dynamic cdynamic = JSON.parseObject(jsonObject.toString(), Dynamic.class);
                                        dynamic.setLike_at(cdynamic.getLike_at());
                                        dynamic.setLikes(cdynamic.getLikes());
                                        dynamic.setLike_count(cdynamic.getLike_count());
                                        // The post's current position is looked up, since rows may
                                        // have been inserted or removed before the response arrived.
                                        int currentPos = mDatas.indexOf(dynamic);
                                        if (currentPos >= 0) {
                                            notifyItemChanged(currentPos);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        PopLoading.getInstance().hide(context);
                        // A network failure hides the popup and hands the error to MySingleton for
                        // display; the post is left unchanged.
                        MySingleton.showVolleyError(context, volleyError);
                    }
                });
                // Volley's DefaultRetryPolicy starts at 5000 ms and adds timeout times multiplier
                // on each of the 3 retries. With 1f, the four attempts wait 5, 10, 20 and 40
                // seconds.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                // All requests go through the one queue held by MySingleton.
                MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
            }
        });

        // The position goes in the tag and is read back on tap, giving the same value the
        // tv_content handler captures.
        holder.iv_msg.setTag(position);
        holder.iv_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DynamicDetailActivity.class);
                intent.putExtra("id", dynamic.getId());
                intent.putExtra("type", "comment");
                intent.putExtra("pos", (int) v.getTag());
                ((Activity) context).startActivityForResult(intent, 1000);
            }
        });

        // A tap anywhere on the row opens the same detail screen as the comment count, with the
        // same request code.
        holder.item_layout.setTag(position);
        holder.item_layout.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      Intent intent = new Intent(context, DynamicDetailActivity.class);
                                                      intent.putExtra("id", dynamic.getId());
                                                      intent.putExtra("type", "comment");
                                                      intent.putExtra("pos", (int) v.getTag());
                                                      ((Activity) context).startActivityForResult(intent, 1000);
                                                  }
                                              }
        );

    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public Dynamic getItem(int pos) {
        return mDatas == null ? null : mDatas.get(pos);
    }

    /**
     * Looks up the row's views once per holder and wires the more menu once. Because pos is
     * refreshed on each bind, the menu always acts on the post the holder currently shows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private int pos;

        public void setPos(int pos) {
            this.pos = pos;
        }

        private SimpleDraweeView animationView;
        private SimpleDraweeView civ_head;
        private ImageView iv_vip_level;
        private TextView tv_name;
        private TextView tv_content;
        private TextView tv_time;
        private TextView tv_like_count;

        private SimpleDraweeView sdv_gender;
        private TextView tv_age;
        private LinearLayout fav_content;
        private TextView iv_fav;
        private TextView iv_msg;
        private TextView comment_notice;
        private RelativeLayout item_layout;

        private SimpleDraweeView comment_content_avatar_1, comment_content_avatar_2, comment_content_avatar_3, comment_content_avatar_4, comment_content_avatar_5, comment_content_avatar_6;
        private TextView comment_content_1, comment_content_2, comment_content_3, comment_content_4, comment_content_5, comment_content_6;
        private TextView comment_content_time_1, comment_content_time_2, comment_content_time_3, comment_content_time_4, comment_content_time_5, comment_content_time_6;
        private View comment_content_layout_1, comment_content_layout_2, comment_content_layout_3, comment_content_layout_4, comment_content_layout_5, comment_content_layout_6;
        private View comment_content_line_1, comment_content_line_2, comment_content_line_3, comment_content_line_4, comment_content_line_5, comment_content_line_6;
        private View comment_layout_line;

        private RecyclerView photo_list;
        private FlowLayout fav_list;
        private View gender_layout;
        private LinearLayout align_text_view_layout;
        private LinearLayout morecontent;
        private ImageView iv_more;
        private View commentLayout;

        private RelativeLayout rl_video;
        private SimpleDraweeView iv_video_cover;
        private TextView tv_video_length;

        private ImageView onlineFlag;
        private View inroomTtile;
        private TextView room_title;

        ViewHolder(View itemView) {
            super(itemView);
            inroomTtile = itemView.findViewById(R.id.inroomTtile);
            onlineFlag = itemView.findViewById(R.id.onlineFlag);
            room_title = itemView.findViewById(R.id.room_title);
            animationView = itemView.findViewById(R.id.animationView);
            civ_head = itemView.findViewById(R.id.civ_head);
            iv_vip_level = itemView.findViewById(R.id.iv_vip_level);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_content = itemView.findViewById(R.id.tv_content);
            align_text_view_layout = itemView.findViewById(R.id.align_text_view_layout);
            gender_layout = itemView.findViewById(R.id.gender_layout);
            sdv_gender = itemView.findViewById(R.id.sdv_gender);
            tv_age = itemView.findViewById(R.id.tv_age);
            tv_time = itemView.findViewById(R.id.tv_time);
            morecontent = itemView.findViewById(R.id.morecontent);
            tv_like_count = itemView.findViewById(R.id.tv_like_count);
            fav_content = itemView.findViewById(R.id.fav_content);
            iv_fav = itemView.findViewById(R.id.iv_fav);
            iv_msg = itemView.findViewById(R.id.iv_msg);
            commentLayout = itemView.findViewById(R.id.commentLayout);
            comment_notice = itemView.findViewById(R.id.comment_notice);
            item_layout = itemView.findViewById(R.id.item_layout);
            comment_layout_line = itemView.findViewById(R.id.comment_layout_line);

            comment_content_avatar_1 = itemView.findViewById(R.id.comment_content_1_avatar);
            comment_content_avatar_2 = itemView.findViewById(R.id.comment_content_2_avatar);
            comment_content_avatar_3 = itemView.findViewById(R.id.comment_content_3_avatar);
            comment_content_avatar_4 = itemView.findViewById(R.id.comment_content_4_avatar);
            comment_content_avatar_5 = itemView.findViewById(R.id.comment_content_5_avatar);
            comment_content_avatar_6 = itemView.findViewById(R.id.comment_content_6_avatar);

            comment_content_1 = itemView.findViewById(R.id.comment_content_1);
            comment_content_2 = itemView.findViewById(R.id.comment_content_2);
            comment_content_3 = itemView.findViewById(R.id.comment_content_3);
            comment_content_4 = itemView.findViewById(R.id.comment_content_4);
            comment_content_5 = itemView.findViewById(R.id.comment_content_5);
            comment_content_6 = itemView.findViewById(R.id.comment_content_6);
            // LinkMovementMethod lets ClickableSpans inside comment text receive taps instead of
            // the whole TextView.
            comment_content_1.setMovementMethod(LinkMovementMethod.getInstance());
            comment_content_2.setMovementMethod(LinkMovementMethod.getInstance());
            comment_content_3.setMovementMethod(LinkMovementMethod.getInstance());
            comment_content_4.setMovementMethod(LinkMovementMethod.getInstance());
            comment_content_5.setMovementMethod(LinkMovementMethod.getInstance());
            comment_content_6.setMovementMethod(LinkMovementMethod.getInstance());

            comment_content_layout_1 = itemView.findViewById(R.id.comment_content_1_layout);
            comment_content_layout_2 = itemView.findViewById(R.id.comment_content_2_layout);
            comment_content_layout_3 = itemView.findViewById(R.id.comment_content_3_layout);
            comment_content_layout_4 = itemView.findViewById(R.id.comment_content_4_layout);
            comment_content_layout_5 = itemView.findViewById(R.id.comment_content_5_layout);
            comment_content_layout_6 = itemView.findViewById(R.id.comment_content_6_layout);

            comment_content_time_1 = itemView.findViewById(R.id.comment_content_1_time);
            comment_content_time_2 = itemView.findViewById(R.id.comment_content_2_time);
            comment_content_time_3 = itemView.findViewById(R.id.comment_content_3_time);
            comment_content_time_4 = itemView.findViewById(R.id.comment_content_4_time);
            comment_content_time_5 = itemView.findViewById(R.id.comment_content_5_time);
            comment_content_time_6 = itemView.findViewById(R.id.comment_content_6_time);

            comment_content_line_1 = itemView.findViewById(R.id.comment_content_1_line);
            comment_content_line_2 = itemView.findViewById(R.id.comment_content_2_line);
            comment_content_line_3 = itemView.findViewById(R.id.comment_content_3_line);
            comment_content_line_4 = itemView.findViewById(R.id.comment_content_4_line);
            comment_content_line_5 = itemView.findViewById(R.id.comment_content_5_line);
            comment_content_line_6 = itemView.findViewById(R.id.comment_content_6_line);

            iv_more = itemView.findViewById(R.id.iv_more);
            rl_video = itemView.findViewById(R.id.rl_video);
            iv_video_cover = itemView.findViewById(R.id.iv_video_cover);
            // The video cover starts as a square of screen width minus 24 dp. onBindViewHolder
            // overrides it when the post has a positive width and height. The cast requires a
            // RelativeLayout parent.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_video_cover.getLayoutParams();
            params.width = OtherUtils.getScreenWidth(context) - OtherUtils.dpToPx(24);
            params.height = params.width;
            iv_video_cover.setLayoutParams(params);
            tv_video_length = itemView.findViewById(R.id.tv_video_length);

            photo_list = itemView.findViewById(R.id.photo_list);
            fav_list = itemView.findViewById(R.id.fav_list);

            // The menu depends on whether the signed-in user id equals the author's uid. The
            // author gets an entry that calls the delete API. Others get an entry that opens
            // PopReportView for type "dynamic" with the post id and author uid. A final entry
            // closes the popup.
            iv_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopMenuView popMenuView = PopMenuView.getInstance();
                    // The post is read at tap time through pos, so this compares against the post
                    // shown now, not the one shown when the holder was created.
                    if (PreferenceManager.getInstance().getUserId() == getItem(pos).getCreated_by_user().getUid()) {
                        popMenuView.addMenu("删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopLoading.getInstance().setText("正在删除").show(context);
                                // The post is captured before the request, so the response removes
                                // this object even if positions shift while waiting.
                                final Dynamic deletedDynamic = getItem(pos);
                                String url = ApiUtils.getApiDynamicDelete("&id=" + deletedDynamic.getId());
                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject jsonObject) {
                                                try {
                                                    PopLoading.getInstance().hide(context);
                                                    // Success requires status equal to "ok". Otherwise
                                                    // err_msg is shown when present; a response with
                                                    // neither leaves the list alone and shows nothing.
                                                    if (jsonObject.has("status") && jsonObject.getString("status").equals("ok")) {
                                                        // This removes the post captured when delete was
                                                        // chosen. A full refresh follows because every later
                                                        // row's bound position shifts by one.
                                                        mDatas.remove(deletedDynamic);
                                                        notifyDataSetChanged();
                                                        ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.delete_success));
                                                    } else if (jsonObject.has("err_msg") && jsonObject.getString("err_msg") != null) {
                                                        ToastUtils.getInstance().showToast(context, jsonObject.getString("err_msg"));
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // On a network error only the loading popup is hidden; no
                                        // message is shown.
                                        PopLoading.getInstance().hide(context);
                                    }
                                });
                                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                                MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
                            }
                        });
                    } else {
                        popMenuView.addMenu("举报", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopReportView.getInstance()
                                        .setType("dynamic")
                                        .setType_id(String.valueOf(getItem(pos).getId()))
                                        .setTo_uid(String.valueOf(getItem(pos).getCreated_by_user().getUid())).show(context);
                            }
                        });
                    }
                    popMenuView.addMenu("取消", v1 -> popMenuView.close(context));
                    popMenuView.show(context);
                }
            });

        }
    }

    /**
     * Builds one comment's text through MoonUtil, then styles the commenter's nickname bold, dark
     * grey and without underline, and for a reply the target's nickname too. Example: commenter
     * "abc" replying to "de" with "hi" gives "abc \n回复de: hi". The first span covers 0 to 3, and
     * the second starts at the length of "abc \n回复", which is 7, and ends at 9.
     */
    private void setCommentContent(int position, TextView commentContent, Dynamic dynamic, Comment comment) {
        // The id is kept as a string because DeleteDynamicCommentUtil and sendComment both take it
        // in that form.
        final String dynamic_id = dynamic.getId() + "";
        if (comment.getTo_user() != null) {
            SpannableString spannableString = MoonUtil
                    .makeSpannableStringTags(context, comment.getCreated_by_user().getNickname() + " \n回复" + comment.getTo_user().getNickname() + ": " + comment.getContent(), 0.4f, 0, true);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff333333);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                }
            }, 0, comment.getCreated_by_user().getNickname().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff333333);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                }
            }, (comment.getCreated_by_user().getNickname() + " \n回复").length(), (comment.getCreated_by_user().getNickname() + " \n回复" + comment.getTo_user().getNickname()).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without a reply target, the else branch uses only the commenter's name, a newline
            // and the content, with a single span over the name.
            commentContent.setText(spannableString);
        } else {
            SpannableString spannableString = MoonUtil
                    .makeSpannableStringTags(context, comment.getCreated_by_user().getNickname() + "\n" + comment.getContent(), 0.4f, 0, true);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff333333);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                }
            }, 0, comment.getCreated_by_user().getNickname().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            commentContent.setText(spannableString);
        }
        // If the comment was written by the current user, a bottom sheet offers item 1 to delete
        // it. A successful delete removes the comment from the post's list, lowers comment_count
        // by one and rebinds all rows. Anyone else's comment opens a reply dialog addressed to
        // that author's uid.
        commentContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comment.getCreated_by_user().getUid() == PreferenceManager.getInstance().getUserId()) {
                    BSheetDialog.Builder(context)
                            .addItem(1, "删除")

                            .setOnItemClickListener(itemId -> {
                                if (itemId == 1) {
                                    DeleteDynamicCommentUtil.deleteComment(context, dynamic_id, comment.getId(), () -> {
                                        dynamic.getComment_list().remove(comment);
                                        dynamic.setComment_count(dynamic.getComment_count() - 1);
                                        notifyDataSetChanged();
                                    });
                                }
                            })
                            .build().show();
                } else {
                    showInputDialog(position, dynamic_id, "回复" + comment.getCreated_by_user().getNickname() + "：", String.valueOf(comment.getCreated_by_user().getUid()));
                }
            }
        });
        // The same delete sheet, but checked against the post's author, so the post owner can
        // remove any comment on it. It returns true even when nothing is shown, which consumes the
        // press.
        commentContent.setOnLongClickListener(v -> {
            if (dynamic.getCreated_by_user().getUid() == PreferenceManager.getInstance().getUserId()) {
                BSheetDialog.Builder(context)
                        .addItem(1, "删除")
                        .setOnItemClickListener(itemId -> {
                            if (itemId == 1) {
                                DeleteDynamicCommentUtil.deleteComment(context, dynamic_id, comment.getId(), () -> {
                                    dynamic.getComment_list().remove(comment);
                                    dynamic.setComment_count(dynamic.getComment_count() - 1);
                                    notifyDataSetChanged();
                                });
                            }
                        })
                        .build().show();
            }

            return true;
        });
    }

    /**
     * Shows a text input with the given hint. Empty input is ignored; anything else, including
     * whitespace only, is sent through sendComment.
     */
    private void showInputDialog(int position, String dynamic_id, String hint, String dynamic_reply_id) {
        CustomInputTextDialog dialog = new CustomInputTextDialog(context);
        dialog.setHint(hint);
        dialog.setOnSendListener((dialog1, input) -> {
            String message = input.toString();
            if (!message.isEmpty()) {
                sendComment(position, dynamic_id, message, dynamic_reply_id);
            }
        });
        dialog.show();
    }

    /**
     * Looks up the post by position when the request is built, so position must still point to the
     * same post at that moment. Example: id 42, content "a b" and reply target 7 give
     * "&created_in=dynamic&created_in_id=42&content=a%20b&to_uid=7". to_uid is added only for a
     * non-null, non-empty target.
     */
    private void sendComment(int position, String dynamic_id, String content, String dynamic_reply_id) {
        final Dynamic dynamic = getItem(position);
        String params = "&created_in=dynamic&created_in_id=" + dynamic_id + "&content=" + Uri.encode(content);
        if (dynamic_reply_id != null && !dynamic_reply_id.isEmpty()) {
            params += "&to_uid=" + dynamic_reply_id;
        }
        String url = ApiUtils.getApiCommentCreate(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (!MySingleton.showErrorCode(context, jsonObject)) {
                                ToastUtils.getInstance().showToast(context, "发送成功");
                                // fastjson parses the whole response object as the new Comment.
                                Comment comment = JSON.parseObject(jsonObject.toString(), Comment.class);
                                // On success the count goes up by one and the new comment is
                                // placed first, so the newest comment is shown at the top. The
                                // post's current position is looked up, since rows may have been
                                // inserted or removed before the response arrived.
                                dynamic.setComment_count(dynamic.getComment_count() + 1);
                                dynamic.getComment_list().add(0, comment);
                                int currentPos = mDatas.indexOf(dynamic);
                                if (currentPos >= 0) {
                                    notifyItemChanged(currentPos);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failure shows a retry toast and leaves the post's count and list unchanged.
                ToastUtils.getInstance().showToast(context, "发送失败，请重试");
            }
        });
        // Same retry policy as the like request: four attempts with the timeout doubling from 5 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
}
