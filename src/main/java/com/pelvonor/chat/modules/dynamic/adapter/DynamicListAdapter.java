/*
 * Binds a feed of posts (Dynamic) into RecyclerView rows. Each row shows text, then either the
 * first video's cover or a photo grid, then the likers' avatars and up to six comment slots. The
 * hosting fragment supplies every Context and receives the detail screens opened with request code
 * 1000. Row actions queue Volley requests to like a post, delete a post or create a comment. Their
 * response handlers change the shared Dynamic objects or mDatas, then notify the adapter so the
 * row is bound again. Replies flow from setCommentContent or the comment icon through
 * showInputDialog into sendComment.
 */
package com.pelvonor.chat.modules.dynamic.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.common.util.string.StringUtil;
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
import com.pelvonor.chat.modules.dynamic.DynamicListFragment;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.DeleteDynamicCommentUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter with a single row type. Every row is inflated from item_dynamic_list, and
 * onBindViewHolder rebuilds all of its content on each bind.
 */
@Deprecated
public class DynamicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list whose order defines adapter positions. addAll skips items that Dynamic.equals
     * matches to one already present, and network callbacks look rows up again by indexOf because
     * the positions can shift.
     */
    private List<Dynamic> mDatas = new ArrayList<>();
    private Fragment fragment;
    /**
     * Base width of the photo grid: the screen width minus 24dp, computed once from the
     * application context when the adapter is built. If dpToPx(24) yields 72, a 1080-pixel screen
     * gives 1008.
     */
    private int photoListWidth = OtherUtils.getScreenWidth(MyApplication.applicationContext) - OtherUtils.dpToPx(24);
    /**
     * Holds the same value as the width, so the base grid box is square. onBindViewHolder divides
     * this height to fit the photo count.
     */
    private int photoListHeight = OtherUtils.getScreenWidth(MyApplication.applicationContext) - OtherUtils.dpToPx(24);

    /**
     * The fragment must stay attached while rows bind, because every Context, startActivity call
     * and resource lookup here goes through it.
     */
    public DynamicListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Appends only the beans that are not yet present. Beans added earlier in the same call count
     * as present, so duplicates inside data are dropped too. data must not be null.
     */
    public void addAll(List<Dynamic> data) {
        // Remembers the old size so that only the new tail is announced. For example, 10 rows plus
        // 5 beans, 2 of them already present, gives notifyItemRangeInserted(10, 3).
        int start = mDatas.size();
        for (Dynamic bean : data) {
            if (!mDatas.contains(bean)) {
                mDatas.add(bean);
            }
        }
        // Nothing is notified when every bean was a duplicate. Because the list only grows here,
        // the difference is never negative.
        if (start != mDatas.size()) {
            notifyItemRangeInserted(start, Math.abs(mDatas.size() - start));
        }
    }

    public void clear() {
        if (mDatas != null) {
            mDatas.clear();
        }
        // The whole list changes, so every visible row is dropped at once instead of being
        // announced by range.
        notifyDataSetChanged();
    }

    /**
     * The item at position is removed only if position is below the size. Then one removal at
     * position is announced, so the rows after it shift up by one.
     */
    public void removeData(int position) {
        if (mDatas != null && mDatas.size() > position) {
            mDatas.remove(position);
        }
        notifyItemRangeRemoved(position, 1);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row itself. The view type is
        // ignored, since every row uses the same layout.
        return new ViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.item_dynamic_list, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Rows come only from onCreateViewHolder, so the cast always succeeds. Each listener set
        // below replaces the one a recycled holder kept from its previous item.
        final ViewHolder viewHolder = ((ViewHolder) holder);
        // The iv_more listener is attached once in the ViewHolder constructor, so it reads the
        // current bind position through this field when clicked.
        viewHolder.setPos(position);
        final Dynamic dynamic = getItem(position);
        viewHolder.tv_content.setText(dynamic.getContent());//动态内容

        // Looks up getItem(position) when the tap happens, using the position captured at bind
        // time. The detail screen reports back to the fragment under request code 1000.
        viewHolder.tv_content.setOnClickListener(v -> {
            //点击跳转详情
            Intent i = new Intent(fragment.getContext(), DynamicDetailActivity.class);
            i.putExtra("id", getItem(position).getId());
            i.putExtra("type", "comment");
            i.putExtra("pos", position);
            fragment.startActivityForResult(i, 1000);
        });
        // Returning true consumes the long press, so the tap that opens the detail screen does not
        // also fire. The cancel entry has an empty action and only closes the menu.
        viewHolder.tv_content.setOnLongClickListener(v -> {
            PopMenuView instance = PopMenuView.getInstance()
                    .setBgColor(R.color.main_bg_color)
                    .setLineColor(R.color.windowBackgroundDark)
                    .setTextColor(R.color.white);
            instance.addMenu(v.getContext().getString(R.string.chat_copy), view -> {
                ClipboardManager clipboardManager = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(((TextView) v).getText()); // 复制
                ToastUtils.getInstance().showToast(view.getContext(), view.getContext().getString(R.string.copy_success));//复制成功
            }).addMenu(v.getContext().getString(R.string.cancel), view -> {});
            instance.show(v.getContext());
            return true;
        });
        // Hides the whole text container, not just the TextView, when StringUtil.isEmpty reports
        // the content empty. This leaves no blank gap for posts with only media.
        viewHolder.align_text_view_layout.setVisibility(StringUtil.isEmpty(dynamic.getContent()) ? View.GONE : View.VISIBLE);
        viewHolder.tv_time.setText(dynamic.getCreated_at_text());//时间

        // This first decision can be overridden below: when a video exists the grid is hidden
        // again, so a video always takes precedence over photos.
        viewHolder.photo_list.setVisibility(dynamic.getPhoto_list().size() > 0 ? View.VISIBLE : View.GONE);//图片集合
        viewHolder.rl_video.setVisibility(dynamic.getVideo_list().size() > 0 ? View.VISIBLE : View.GONE);//视频集合
        if (dynamic.getVideo_list().size() > 0) {
            // Only the first video is shown, even if the list holds several.
            final Dynamic.Video video = dynamic.getVideo_list().get(0);
            final String url = video.getUrl();
            final String cover = video.getCover();
            // Integer.valueOf throws NumberFormatException on non-numeric text. The value is
            // divided by 1000 before formatting, so "65000" is passed to getTimeStr2 as 65, and
            // zero or less shows "00:00".
            int length = Integer.valueOf(video.getLength());
            viewHolder.tv_video_length.setText(length > 0 ? OtherUtils.getTimeStr2(length / 1000) : "00:00");
            // The view's tag remembers the last cover URL set on this recycled view, so binding
            // the same post again does not reload the image. cover must not be null because equals
            // is called on it.
            if (!cover.equals(viewHolder.iv_video_cover.getTag())) {
                viewHolder.iv_video_cover.setImageURI(OtherUtils.getFileUrl(cover));
                viewHolder.iv_video_cover.setTag(cover);
            }

            viewHolder.rl_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes this row's cover view so playVideo can use it as the shared element
                    // of the transition into the player.
                    playVideo(fragment.getActivity(), ((ViewHolder) holder).iv_video_cover, cover, url);
                }
            });

            viewHolder.photo_list.setVisibility(View.GONE);
        }

        // Sets the grid height from the photo count so the cells stay square. With a 1008-pixel
        // base: 2 photos make one row of two, 504 high. 3 photos make one row of three, 336 high.
        // 5 or 6 make two rows of three, 1008/3*2 = 672. Every other count keeps the full 1008:
        // one large photo, a 2x2 grid, or three rows of three.
        if (dynamic.getPhoto_list().size() == 2) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.photo_list.getLayoutParams();
            params.width = photoListWidth;
            params.height = photoListHeight / 2;
            viewHolder.photo_list.setLayoutParams(params);

        } else if (dynamic.getPhoto_list().size() == 3) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.photo_list.getLayoutParams();
            params.width = photoListWidth;
            params.height = photoListHeight / 3;
            viewHolder.photo_list.setLayoutParams(params);

        } else if (dynamic.getPhoto_list().size() == 5 || dynamic.getPhoto_list().size() == 6) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.photo_list.getLayoutParams();
            params.width = photoListWidth;
            // Dividing first truncates, so a 1009-pixel base also gives 336*2 = 672 rather than
            // 672.67.
            params.height = photoListHeight / 3 * 2;
            viewHolder.photo_list.setLayoutParams(params);

        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.photo_list.getLayoutParams();
            params.width = photoListWidth;
            params.height = photoListHeight;
            viewHolder.photo_list.setLayoutParams(params);

        }
        // The column count matches the heights above: 1 column for one photo, 2 for two or four,
        // and 3 for every other count, including zero. A new layout manager is created on every
        // bind.
        if (dynamic.getPhoto_list().size() == 1) {
            viewHolder.photo_list.setLayoutManager(new GridLayoutManager(fragment.getContext(), 1));
        } else if (dynamic.getPhoto_list().size() == 2 || dynamic.getPhoto_list().size() == 4) {
            viewHolder.photo_list.setLayoutManager(new GridLayoutManager(fragment.getContext(), 2));
        } else {
            viewHolder.photo_list.setLayoutManager(new GridLayoutManager(fragment.getContext(), 3));
        }
        if (dynamic.getPhoto_list().size() > 0) {//如果dynamic.photo_list.size() > 0，显示图片集合
            // A fresh photo adapter is created on each bind. A row with no photos keeps the
            // adapter from its previous item, but the grid is hidden in that case.
            DynamicListPhotoAdapter adapter = new DynamicListPhotoAdapter(fragment.getContext(), viewHolder.photo_list);
            viewHolder.photo_list.setAdapter(adapter);
            adapter.setData(dynamic.getPhoto_list());
        }
        //赞列表等
        viewHolder.morecontent.setVisibility(dynamic.getLike_count() > 0 || dynamic.getComment_count() > 0 ? View.VISIBLE : View.GONE);
        viewHolder.tv_like_count.setText(dynamic.getLike_count() + "人赞过");//人赞过
        viewHolder.tv_like_count.setVisibility(dynamic.getLike_count() > 0 ? View.VISIBLE : View.GONE);//人赞过
        viewHolder.fav_content.setVisibility(dynamic.getLike_count() > 0 ? View.VISIBLE : View.GONE);


        // The liked icon is chosen by whether like_at is positive. The like response below
        // refreshes this field.
        viewHolder.iv_fav.setImageResource(dynamic.getLike_at() > 0 ? R.drawable.dynamic_fabulous_hover : R.drawable.dynamic_fabulous_normal);//点赞状态
        // The separator between the likers and the comments appears only when both sections are
        // present.
        viewHolder.comment_layout_line.setVisibility((dynamic.getComment_count() > 0 && dynamic.getLike_count() > 0) ? View.VISIBLE : View.GONE);//赞下面的线条

        // The slots follow comment_count, not the size of the comment list. A count of 6 or more
        // shows all six slots, and a count of 3 shows slots 1 to 3.
        viewHolder.comment_content_layout_1.setVisibility(dynamic.getComment_count() > 0 ? View.VISIBLE : View.GONE);
        viewHolder.comment_content_layout_2.setVisibility(dynamic.getComment_count() > 1 ? View.VISIBLE : View.GONE);
        viewHolder.comment_content_layout_3.setVisibility(dynamic.getComment_count() > 2 ? View.VISIBLE : View.GONE);
        viewHolder.comment_content_layout_4.setVisibility(dynamic.getComment_count() > 3 ? View.VISIBLE : View.GONE);
        viewHolder.comment_content_layout_5.setVisibility(dynamic.getComment_count() > 4 ? View.VISIBLE : View.GONE);
        viewHolder.comment_content_layout_6.setVisibility(dynamic.getComment_count() > 5 ? View.VISIBLE : View.GONE);

        if (dynamic.getLikes().size() > 0) {//点赞的用户列表
            viewHolder.fav_list.removeAllViews();//先清除之前已添加的view, 否则会重复
            for (final Likes_info fav : dynamic.getLikes()) {
                // One avatar view is built per liker: a 30dp square with 3dp side and 4dp vertical
                // margins and rounded corners. A whiteE placeholder shows until the image loads.
                final SimpleDraweeView avatarDraweeView = new SimpleDraweeView(fragment.getContext());
                viewHolder.fav_list.addView(avatarDraweeView);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(OtherUtils.dpToPx(30), OtherUtils.dpToPx(30));
                layoutParams.setMargins(OtherUtils.dpToPx(3), OtherUtils.dpToPx(4), OtherUtils.dpToPx(3), OtherUtils.dpToPx(4));
                avatarDraweeView.setLayoutParams(layoutParams);
                RoundingParams roundingParams = new RoundingParams();
                roundingParams.setCornersRadius(OtherUtils.dpToPx(20));
                avatarDraweeView.getHierarchy().setRoundingParams(roundingParams);
                avatarDraweeView.getHierarchy().setPlaceholderImage(R.color.whiteE);

                avatarDraweeView.setFocusable(true);
                avatarDraweeView.setClickable(true);
                avatarDraweeView.setImageURI(OtherUtils.getFileUrl(fav.getAvatar()));
                avatarDraweeView.setOnClickListener(new View.OnClickListener() {//点击跳转个人主页
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(fragment.getContext(), HomepageActivity.class);
                        intent.putExtra("uid", fav.getUid());
                        fragment.startActivity(intent);
                    }
                });
            }
        }

        /* 只显示6条评论 */
        if (dynamic.getComment_count() > 0) {//评论集合
            // n is the 1-based slot number. The pre-increment makes the first comment slot 1, and
            // the seventh comment ends the loop.
            int n = 0;
            for (final Comment comment : dynamic.getComment_list()) {
                if (++n > 6) {
                    break;
                }

                switch (n) {
                    case 1:
                        viewHolder.comment_content_avatar_1.setImageURI(OtherUtils.getFileUrl(comment.getCreated_by_user().getAvatar()));//头像
                        // Opens the commenter's homepage through the avatar's own context rather
                        // than through the fragment.
                        viewHolder.comment_content_avatar_1.setOnClickListener(v ->  v.getContext().startActivity(new Intent(v.getContext(), HomepageActivity.class).putExtra("uid", comment.getCreated_by_user().getUid())));

                        setCommentContent(position, viewHolder.comment_content_1, dynamic, comment);
                        viewHolder.comment_content_time_1.setText(comment.getCreated_at_text());//时间
                        // Hides the divider under slot 1 when the list holds exactly one comment,
                        // because nothing follows it. Slots 2 to 5 use the same test with their
                        // own number.
                        viewHolder.comment_content_line_1.setVisibility(dynamic.getComment_list().size() == 1 ? View.GONE : View.VISIBLE);
                        break;
                    case 2:
                        viewHolder.comment_content_avatar_2.setImageURI(OtherUtils.getFileUrl(comment.getCreated_by_user().getAvatar()));//头像
                        viewHolder.comment_content_avatar_2.setOnClickListener(v ->  v.getContext().startActivity(new Intent(v.getContext(), HomepageActivity.class).putExtra("uid", comment.getCreated_by_user().getUid())));

                        setCommentContent(position, viewHolder.comment_content_2, dynamic, comment);
                        viewHolder.comment_content_time_2.setText(comment.getCreated_at_text());//时间
                        viewHolder.comment_content_line_2.setVisibility(dynamic.getComment_list().size() == 2 ? View.GONE : View.VISIBLE);
                        break;
                    case 3:
                        viewHolder.comment_content_avatar_3.setImageURI(OtherUtils.getFileUrl(comment.getCreated_by_user().getAvatar()));//头像
                        viewHolder.comment_content_avatar_3.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), HomepageActivity.class).putExtra("uid", comment.getCreated_by_user().getUid())));

                        setCommentContent(position, viewHolder.comment_content_3, dynamic, comment);
                        viewHolder.comment_content_time_3.setText(comment.getCreated_at_text());//时间
                        viewHolder.comment_content_line_3.setVisibility(dynamic.getComment_list().size() == 3 ? View.GONE : View.VISIBLE);
                        break;
                    case 4:
                        viewHolder.comment_content_avatar_4.setImageURI(OtherUtils.getFileUrl(comment.getCreated_by_user().getAvatar()));//头像
                        viewHolder.comment_content_avatar_4.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), HomepageActivity.class).putExtra("uid", comment.getCreated_by_user().getUid())));

                        setCommentContent(position, viewHolder.comment_content_4, dynamic, comment);
                        viewHolder.comment_content_time_4.setText(comment.getCreated_at_text());//时间
                        viewHolder.comment_content_line_4.setVisibility(dynamic.getComment_list().size() == 4 ? View.GONE : View.VISIBLE);
                        break;
                    case 5:
                        viewHolder.comment_content_avatar_5.setImageURI(OtherUtils.getFileUrl(comment.getCreated_by_user().getAvatar()));//头像
                        viewHolder.comment_content_avatar_5.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), HomepageActivity.class).putExtra("uid", comment.getCreated_by_user().getUid())));

                        setCommentContent(position, viewHolder.comment_content_5, dynamic, comment);
                        viewHolder.comment_content_time_5.setText(comment.getCreated_at_text());//时间
                        viewHolder.comment_content_line_5.setVisibility(dynamic.getComment_list().size() == 5 ? View.GONE : View.VISIBLE);
                        break;
                    case 6:
                        viewHolder.comment_content_avatar_6.setImageURI(OtherUtils.getFileUrl(comment.getCreated_by_user().getAvatar()));//头像
                        viewHolder.comment_content_avatar_6.setOnClickListener(v ->  v.getContext().startActivity(new Intent(v.getContext(), HomepageActivity.class).putExtra("uid", comment.getCreated_by_user().getUid())));

                        setCommentContent(position, viewHolder.comment_content_6, dynamic, comment);
                        viewHolder.comment_content_time_6.setText(comment.getCreated_at_text());//时间
                        // The last slot follows the total count instead. Its divider shows only
                        // when more than six comments exist, since the "all comments" link then
                        // sits below it.
                        viewHolder.comment_content_line_6.setVisibility(dynamic.getComment_count() > 6 ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }

        viewHolder.commentLayout.setVisibility(dynamic.getComment_count() > 0 ? View.VISIBLE : View.GONE);
        // The link appears only when comments are hidden, that is, beyond six. A count of 9 reads
        // "全部9条评论 >".
        viewHolder.comment_notice.setVisibility(dynamic.getComment_count() > 6 ? View.VISIBLE : View.GONE);
        viewHolder.comment_notice.setText("全部" + dynamic.getComment_count() + "条评论 >");
        // Stores the bind position on the view. The click handler reads it back as the "pos" extra
        // for the detail screen.
        viewHolder.comment_notice.setTag(position);
        viewHolder.comment_notice.setOnClickListener(new View.OnClickListener() {//点击查看全部评论
            @Override
            public void onClick(View view) {
                Intent i = new Intent(fragment.getContext(), DynamicDetailActivity.class);
                i.putExtra("id", dynamic.getId());
                i.putExtra("type", "comment");
                i.putExtra("pos", (int) view.getTag());
                fragment.startActivityForResult(i, 1000);
            }
        });
        // Sends the like request for this post behind a loading popup. A successful response is
        // parsed as a Dynamic, and its like_at, likes and like_count replace the values in the
        // captured post.
        viewHolder.iv_fav.setOnClickListener(new View.OnClickListener() {//点赞事件
            @Override
            public void onClick(View view) {
                // The popup stays up until either the success or the error listener hides it.
                PopLoading.getInstance().setText("请稍候").show(fragment.getContext());
                String params = "&id=" + dynamic.getId();
                String url = ApiUtils.getApiDynamicLike(params);
                JsonObjectRequest dynamicFavRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            PopLoading.getInstance().hide(fragment.getContext());
                            // Continues only when showErrorCode returns false. Any exception while
                            // parsing is printed and leaves the row as it was.
                            if (!MySingleton.showErrorCode(fragment.getContext(), response)) {
                                Dynamic bean = JSON.parseObject(response.toString(), Dynamic.class);
                                dynamic.setLike_at(bean.getLike_at());
                                dynamic.setLikes(bean.getLikes());
                                dynamic.setLike_count(bean.getLike_count());
                                // The post's current position, since rows may change before the
                                // response arrives.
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
                    public void onErrorResponse(VolleyError error) {
                        PopLoading.getInstance().hide(fragment.getContext());
                        // Shows a retry message. The like fields stay unchanged, so the row still
                        // shows its earlier like state.
                        ToastUtils.getInstance().showToast(fragment.getContext(), "操作失败，请重试");
                    }
                });
                // Starts with a 5000 ms timeout and allows up to three retries. Volley increases
                // the timeout by the default backoff multiplier on each retry.
                dynamicFavRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                MySingleton.getInstance().getRequestQueue().add(dynamicFavRequest);
            }
        });
        viewHolder.iv_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comments on the post itself: to_uid is null, so sendComment adds no to_uid
                // parameter.
                showInputDialog(position, String.valueOf(dynamic.getId()), "发表评论", null);
            }
        });

        // Tags the item layout with the bind position for the same reason as comment_notice above.
        viewHolder.item_layout.setTag(position);
        viewHolder.item_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击跳转详情
                Intent i = new Intent(fragment.getContext(), DynamicDetailActivity.class);
                i.putExtra("id", dynamic.getId());
                i.putExtra("type", "comment");
                i.putExtra("pos", (int) view.getTag());
                fragment.startActivityForResult(i, 1000);
            }

        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null.
        return mDatas == null ? 0 : mDatas.size();
    }

    public Dynamic getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list. Callers pass bind
        // positions or the holder's pos.
        return mDatas == null ? null : mDatas.get(position);
    }


    /**
     * Finds every view in the row once and sizes the video cover. It also attaches the iv_more
     * menu, which resolves its post at click time through pos.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_content;
        private TextView tv_time;
        private TextView tv_like_count;//人赞过
        private LinearLayout morecontent;//赞和评论区域
        private LinearLayout fav_content;
        private ImageView iv_fav;//点赞
        private View iv_msg;//评论
        private View commentLayout;
        private TextView comment_notice;//全部评论
        private RelativeLayout item_layout;
        private ImageView iv_more;//更多

        private RelativeLayout rl_video;
        private SimpleDraweeView iv_video_cover;
        private TextView tv_video_length;

        private FlowLayout fav_list;//点赞列表
        private RecyclerView photo_list;//图片列表
        private View comment_layout_line;

        private SimpleDraweeView comment_content_avatar_1;
        private SimpleDraweeView comment_content_avatar_2;
        private SimpleDraweeView comment_content_avatar_3;
        private SimpleDraweeView comment_content_avatar_4;
        private SimpleDraweeView comment_content_avatar_5;
        private SimpleDraweeView comment_content_avatar_6;

        private TextView comment_content_1;
        private TextView comment_content_2;
        private TextView comment_content_3;
        private TextView comment_content_4;
        private TextView comment_content_5;
        private TextView comment_content_6;

        private TextView comment_content_time_1;
        private TextView comment_content_time_2;
        private TextView comment_content_time_3;
        private TextView comment_content_time_4;
        private TextView comment_content_time_5;
        private TextView comment_content_time_6;

        private View comment_content_layout_1;
        private View comment_content_layout_2;
        private View comment_content_layout_3;
        private View comment_content_layout_4;
        private View comment_content_layout_5;
        private View comment_content_layout_6;

        private View comment_content_line_1;
        private View comment_content_line_2;
        private View comment_content_line_3;
        private View comment_content_line_4;
        private View comment_content_line_5;
        private View comment_content_line_6;
        /**
         * The adapter position from the last bind, written by setPos on every bind. The delete and
         * report actions use it to reach the post.
         */
        private int pos;
        private LinearLayout align_text_view_layout;//内容布局


        public void setPos(int pos) {
            this.pos = pos;
        }

        /**
         * The inner class needs the enclosing adapter, because it reads fragment for sizing and
         * menus and calls getItem and mDatas.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tv_content = itemView.findViewById(R.id.tv_content);
            align_text_view_layout = itemView.findViewById(R.id.align_text_view_layout);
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

            // LinkMovementMethod lets the ClickableSpans that setCommentContent places on
            // nicknames receive touches.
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
            // Makes the video cover a square as wide as the photo grid: the screen width minus
            // 24dp, this time measured through the fragment's context.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_video_cover.getLayoutParams();
            layoutParams.width = OtherUtils.getScreenWidth(fragment.getContext()) - OtherUtils.dpToPx(24);
            layoutParams.height = layoutParams.width;
            iv_video_cover.setLayoutParams(layoutParams);
            tv_video_length = itemView.findViewById(R.id.tv_video_length);
            photo_list = itemView.findViewById(R.id.photo_list);
            fav_list = itemView.findViewById(R.id.fav_list);

            iv_more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopMenuView instance = PopMenuView.getInstance();
                    // The post's creator is offered "删除" (delete), and every other user is offered
                    // "举报" (report). The item is looked up through pos when the menu opens.
                    if (PreferenceManager.getInstance().getUserId() == getItem(pos).getCreated_by_user().getUid()) {
                        instance.addMenu("删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PopLoading.getInstance().setText("正在删除").show(fragment.getContext());
                                // The id is read when the menu item is tapped. The removal in the
                                // response then uses pos as it stands when that response arrives.
                                String params = "&id=" + getItem(pos).getId();
                                String url = ApiUtils.getApiDynamicDelete(params);
                                JsonObjectRequest dynamicDelRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            PopLoading.getInstance().hide(fragment.getContext());
                                            // Succeeds only when status equals "ok". Otherwise
                                            // err_msg is shown if present, and the list is left
                                            // untouched.
                                            if (!response.has("status") || !response.getString("status").equals("ok")) {
                                                if (response.has("err_msg") && response.getString("err_msg") != null) {
                                                    ToastUtils.getInstance().showToast(fragment.getContext(), response.getString("err_msg"));
                                                }
                                                return;
                                            }
                                            // Removes the row at pos and redraws every row, so the
                                            // positions stored in all views are bound again.
                                            mDatas.remove(pos);
                                            notifyDataSetChanged();
                                            // When the last post is deleted from a
                                            // DynamicListFragment, the fragment reloads from the
                                            // server so the screen is not left empty.
                                            if (fragment instanceof DynamicListFragment) {
                                                if (mDatas.isEmpty()) {
                                                    ((DynamicListFragment) fragment).getDataFromServer();
                                                }
                                            }
                                            ToastUtils.getInstance().showToast(fragment.getContext(), fragment.getResources().getString(R.string.delete_success));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A network error only closes the loading popup and shows
                                        // no message.
                                        PopLoading.getInstance().hide(fragment.getContext());
                                    }
                                });
                                // Uses the same timeout and retry settings as the like request.
                                dynamicDelRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                MySingleton.getInstance().getRequestQueue().add(dynamicDelRequest);
                            }
                        });
                    } else {
                        instance.addMenu("举报", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the report popup with type "dynamic", the post id and the
                                // creator's uid, each converted to a String.
                                PopReportView.getInstance()
                                        .setType("dynamic")
                                        .setType_id(String.valueOf(getItem(pos).getId()))
                                        .setTo_uid(String.valueOf(getItem(pos).getCreated_by_user().getUid()))
                                        .show(fragment.getContext());
                            }
                        });
                    }
                    instance.show(fragment.getContext());
                }
            });
        }

    }

    /**
     * Builds a comment's text with its nicknames in dark bold and sets the row's tap and
     * long-press actions. Span offsets come from the raw string lengths. With nickname "Ann"
     * replying to "Bo", the text is "Ann \n回复Bo: ", the first span covers 0-3 and the second
     * covers 7-9.
     */
    private void setCommentContent(final int position, TextView textView, final Dynamic dynamic, final Comment
            comment) {
        // The post id as a String, which the delete and reply actions pass on.
        final String dynamic_id = "" + dynamic.getId();
        if (comment.getTo_user() != null) {
            String name = comment.getCreated_by_user().getNickname() + " \n回复" + comment.getTo_user().getNickname() + ": ";
            String content = comment.getContent();
            // The combined text is passed through MoonUtil.makeSpannableStringTags. The nickname
            // spans below are then set on its result.
            SpannableString spannableString = MoonUtil.makeSpannableStringTags(fragment.getContext(), name + content, 0.4f, 0, true);
            // This empty onClick makes the span style the nickname only. Taps on the text are
            // handled by the TextView listener set below.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Draws the nickname in opaque dark gray with fake bold and turns off the
                    // underline that ClickableSpan would otherwise draw.
                    ds.setColor(0xFF333333);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            }, 0, comment.getCreated_by_user().getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xFF333333);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            }, (comment.getCreated_by_user().getNickname() + " \n回复").length(), (comment.getCreated_by_user().getNickname() + " \n回复" + comment.getTo_user().getNickname()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        } else {
            // A plain comment puts the nickname on its own line above the content, and only that
            // nickname is styled.
            String name = comment.getCreated_by_user().getNickname() + "\n";
            String content = comment.getContent();
            SpannableString spannableString = MoonUtil.makeSpannableStringTags(fragment.getContext(), name + content, 0.4f, 0, true);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xFF333333);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            }, 0, comment.getCreated_by_user().getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own comment offers deletion. Tapping anyone else's opens a reply
                // addressed to its author.
                if (comment.getCreated_by_user().getUid() == PreferenceManager.getInstance().getUserId()) {
                    BSheetDialog.Builder(fragment.getContext())
                            .addItem(1, "删除")
                            .setOnItemClickListener(position -> {
                                if (position == 1) {
                                    // On a successful delete, the comment is removed from the
                                    // post's list and the count is lowered by one. Then every row
                                    // is redrawn so the comment slots shift.
                                    DeleteDynamicCommentUtil.deleteComment(fragment.getContext(), dynamic_id, comment.getId(), () -> {
                                        dynamic.getComment_list().remove(comment);
                                        dynamic.setComment_count(dynamic.getComment_count() - 1);
                                        notifyDataSetChanged();
                                    });
                                }
                            })
                            .build()
                            .show();
                } else {
                    String hintText = "回复" + comment.getCreated_by_user().getNickname() + "：";

                    // The author's uid becomes to_uid, so the new comment is sent as a reply to
                    // that author.
                    showInputDialog(position, dynamic_id, hintText, String.valueOf(comment.getCreated_by_user().getUid()));
                }
            }
        });
        textView.setOnLongClickListener(v -> {
            // A long press offers deletion only to the owner of the post, for any comment on it.
            // Returning true in every case stops the tap handler from firing after the long press.
            if (dynamic.getCreated_by_user().getUid() == PreferenceManager.getInstance().getUserId()) {
                BSheetDialog.Builder(fragment.getContext())
                        .addItem(1, "删除")
                        .setOnItemClickListener(item -> {
                            if (item == 1) {
                                DeleteDynamicCommentUtil.deleteComment(fragment.getContext(), dynamic_id, comment.getId(), () -> {
                                    dynamic.getComment_list().remove(comment);
                                    dynamic.setComment_count(dynamic.getComment_count() - 1);
                                    notifyDataSetChanged();
                                });
                            }
                        })
                        .build()
                        .show();
            }
            return true;
        });
    }

    /**
     * An empty message is ignored and the dialog sends nothing. Text made only of spaces is not
     * empty and is sent.
     */
    private void showInputDialog(final int pos, final String dynamic_id, final String hint, final String to_uid) {
        CustomInputTextDialog dialog = new CustomInputTextDialog(fragment.getContext());
        dialog.setHint(hint);
        dialog.setOnSendListener(new CustomInputTextDialog.OnSendListener() {
            @Override
            public void onSend(CustomInputTextDialog dialog, CharSequence inputText) {
                String message = inputText.toString();
                if (!message.isEmpty()) {
                    sendComment(pos, dynamic_id, message, to_uid);
                }
            }
        });
        dialog.show();
    }

    /**
     * Resolves the post from position when sending, then applies the server's reply to that same
     * object. If the rows change in the meantime, the update still lands on the correct post.
     */
    private void sendComment(final int position, String created_in_id, String content, String to_uid) {
        final Dynamic dynamic = getItem(position);
        // 评论内容需编码，避免其中的 & 等字符破坏请求参数
        String encodedContent = content;
        try {
            // If the UTF-8 encoding fails, the raw text is sent. Java platforms must support
            // UTF-8, so that fallback does not occur in practice.
            encodedContent = URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // For post 42 and the text "a&b", this gives
        // "&created_in=dynamic&created_in_id=42&content=a%26b".
        String params = "&created_in=" + "dynamic" + "&created_in_id=" + created_in_id + "&content=" + encodedContent;
        // A reply appends to_uid. A top-level comment, where to_uid is null or empty, does not.
        if (to_uid != null && !to_uid.isEmpty()) {
            params = params + "&to_uid=" + to_uid;
        }
        String url = ApiUtils.getApiCommentCreate(params);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // When showErrorCode has already reported an error, the post is left
                    // unchanged.
                    if (MySingleton.showErrorCode(fragment.getContext(), response)) {
                        return;
                    }
                    ToastUtils.getInstance().showToast(fragment.getContext(), "发送成功");

                    // Parses the whole response as the new Comment, which then goes to the head of
                    // the comment list.
                    final Comment comment = JSON.parseObject(response.toString(), Comment.class);
                    // The post captured when sending is updated, and its current position is
                    // looked up, since rows may change before the response arrives. The new
                    // comment goes to the head of the list so it fills slot 1, and the count is
                    // raised to match.
                    dynamic.setComment_count(dynamic.getComment_count() + 1);
                    dynamic.getComment_list().add(0, comment);
                    int currentPos = mDatas.indexOf(dynamic);
                    if (currentPos >= 0) {
                        notifyItemChanged(currentPos);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed send only a message is shown. The count and the list stay as they
                // were.
                ToastUtils.getInstance().showToast(fragment.getContext(), "发送失败，请重试");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Opens the video player with the cover as a shared element. Only the cover file name and the
     * video file name go into the Video object.
     */
    private void playVideo(final Activity activity, final ImageView iv_cover, String cover, final String file) {//播放视频
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Transition names exist only from API 21 (Lollipop), so older devices skip setting
            // one.
            iv_cover.setTransitionName("cover");
        }

        Video video = new Video();
        video.setCover_filename(cover);
        video.setFilename(file);
        // Pairs the cover view with the name "cover" so the player can animate from it. Below API
        // 21 the compat options carry no transition.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, iv_cover, "cover");
        Bundle bundle = options.toBundle();
        // showLikeLayout is false, so the player is asked to hide its like controls for feed
        // videos.
        activity.startActivity(new Intent(activity, PrivateVideoPlayerActivity.class).putExtra("video", video).putExtra("showLikeLayout", false), bundle);
    }
}
