/*
 * Keeps one process-wide RecyclerView.RecycledViewPool filled with pre-inflated live-list card
 * holders, so a list can attach the pool and reuse them instead of inflating cards on its first
 * scroll. preload fills the pool and association hands it to a RecyclerView, so preload should run
 * first for the list to find ready holders. Each preloaded holder is stamped with the TYPE_ITEM
 * ordinal through reflection before being filed. The nested holders bind data: BannerViewHolder
 * feeds ad image URLs to a rotating banner, and ItemViewHolder fills a room card and places a
 * hot-rank badge beside its tag. The typeface and animation URI are static and shared by every
 * card.
 */
package com.pelvonor.chat.modules.index;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.model.Ad_list;
import com.pelvonor.chat.model.LiveList2Model;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.TagUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class IndexLiveList3RecycledViewPoolPreloadHelper {

    /**
     * Adapter view-type ids are these ordinals (banner 0, first item 1, item 2), so reordering the
     * constants changes which pool bucket each type uses.
     */
    public enum ViewType { TYPE_BANNER, TYPE_FIRST_ITEM, TYPE_ITEM }

    private static final IndexLiveList3RecycledViewPoolPreloadHelper INSTANCE = new IndexLiveList3RecycledViewPoolPreloadHelper();
    /**
     * Loaded from the application assets when the class initializes, so
     * MyApplication.getInstance() must already return the running application.
     */
    private static final Typeface typeface = Typeface.createFromAsset(MyApplication.getInstance().getAssets(), "DINCondensedBold.woff.ttf");
    /**
     * A res-scheme URI holding a drawable resource id, which Fresco accepts for playing an
     * animated local drawable in every card.
     */
    private static final Uri animationUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.zb_1_1s_webp_maker)).build();

    /**
     * Every RecyclerView given to association shares this pool, so a holder recycled by one list
     * can be handed to another.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;
    private Field viewHolderViewTypeFiled;

    private IndexLiveList3RecycledViewPoolPreloadHelper() {
        recycledViewPool = new RecyclerView.RecycledViewPool();

        try {
            // The pool files holders passed to putRecycledView by this private field, and holders
            // built outside an adapter never get it set. If the lookup fails the field stays null
            // and setViewHolderType's catch absorbs the resulting exception.
            viewHolderViewTypeFiled = RecyclerView.ViewHolder.class.getDeclaredField("mItemViewType");
            viewHolderViewTypeFiled.setAccessible(true);
        } catch (Exception e) {
        }
    }

    public static IndexLiveList3RecycledViewPoolPreloadHelper getInstance() {
        return INSTANCE;
    }

    public void preload(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Only the capacity is reserved for first-item holders; none are preloaded, so these slots
        // fill as the adapter recycles its own.
        recycledViewPool.setMaxRecycledViews(ViewType.TYPE_FIRST_ITEM.ordinal(), 2);

        // The cap must be raised before the loop because the pool's default of five per type would
        // make putRecycledView drop the other 59 holders.
        recycledViewPool.setMaxRecycledViews(ViewType.TYPE_ITEM.ordinal(), 64);
        for (int i = 0; i < 64; ++i) {
            // Each holder's constructor also sizes the cover and builds the animation controller,
            // so that cost is paid here instead of while scrolling.
            ItemViewHolder ItemViewHolder = new ItemViewHolder(layoutInflater.inflate(R.layout.index_live_list_item_type_default, null, false));
            setViewHolderType(ItemViewHolder, ViewType.TYPE_ITEM.ordinal());
            recycledViewPool.putRecycledView(ItemViewHolder);
        }
    }

    public void association(RecyclerView recyclerView) {
        // Replaces the list's own pool; when its adapter needs a TYPE_ITEM view it takes one of
        // the preloaded holders before creating a new one.
        recyclerView.setRecycledViewPool(recycledViewPool);
    }

    // Sets the private view type of a pre-created holder so the pool files it under the right type
    private void setViewHolderType(RecyclerView.ViewHolder viewHolder, int type) {
        try {
            viewHolderViewTypeFiled.set(viewHolder, type);
        } catch (Exception e) {
        }
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        private ConvenientBanner banner;

        BannerViewHolder(View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.banner);
        }

        /**
         * URLs are added in the same order as data, so image i belongs to ad i. With more than one
         * ad the banner turns every 3000 ms, and the isTurning check keeps a rebind from
         * restarting it; one ad or none stops it.
         */
        public void bindViewHolder(List<Ad_list.AdListBean> data, Context context) {
            ArrayList<String> urls = new ArrayList<>();

            for (Ad_list.AdListBean item : data) {
                urls.add(OtherUtils.getIv(item.getContent()));
            }

            // The raw cast means data must really be an ArrayList, or a ClassCastException is
            // thrown here.
            ConvenientBanner cb = ADHelper.getInstance().getBanner(banner, context, (ArrayList) data, urls);

            if (data.size() > 1) {
                if (!cb.isTurning()) {
                    cb.startTurning(3000);
                }
            } else {
                cb.stopTurning();
            }
        }

    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private int avatarSize;
        private int spaceMargin;

        SimpleDraweeView avatarView;
        private TextView nicknameView;
        private TextView onlineCountView;
        private ImageView pkFlagView;
        private ImageView hotFlagView;
        private TextView tagView;
        private View space;
        private SimpleDraweeView animationView;
        private SimpleDraweeView chosenAvatar1View;
        private SimpleDraweeView chosenAvatar2View;
        private SimpleDraweeView chosenAvatar3View;

        ItemViewHolder(View itemView) {
            super(itemView);

            // Two square covers per row: on a 1080-px-wide screen where 28 dp is 84 px, each side
            // is (1080 - 84) / 2 = 498 px.
            avatarSize = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(28)) / 2;
            spaceMargin = ScreenUtil.dip2px(8.4f);

            avatarView = itemView.findViewById(R.id.avatar);

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) avatarView.getLayoutParams();
            lp.height = lp.width = avatarSize;

            nicknameView = itemView.findViewById(R.id.nickname);
            onlineCountView = itemView.findViewById(R.id.onlineCount);
            onlineCountView.setTypeface(IndexLiveList3RecycledViewPoolPreloadHelper.typeface);

            pkFlagView = itemView.findViewById(R.id.pkFlag);
            hotFlagView = itemView.findViewById(R.id.hotFlag);
            tagView = itemView.findViewById(R.id.tag);
            space = itemView.findViewById(R.id.space);
            animationView = itemView.findViewById(R.id.animationView);

            // Passing the old controller lets Fresco reuse it, and auto-play starts the animation
            // as soon as the drawable is decoded.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(IndexLiveList3RecycledViewPoolPreloadHelper.animationUri).setAutoPlayAnimations(true).setOldController(animationView.getController()).build();
            animationView.setController(controller);

            chosenAvatar1View = itemView.findViewById(R.id.chosenAvatar1);
            chosenAvatar2View = itemView.findViewById(R.id.chosenAvatar2);
            chosenAvatar3View = itemView.findViewById(R.id.chosenAvatar3);
        }

        /**
         * Holders are reused, so every view whose state depends on the item is set or reset here
         * rather than assumed to be fresh.
         */
        public void bindViewHolder(LiveList2Model.LiveList2Bean itemData, View.OnClickListener onClickListener) {

            avatarView.setImageURI(OtherUtils.getFileUrl(itemData.room_cover));

            // is_pk 0 hides the flag, 1 shows one icon, and any other value shows the second icon.
            if (itemData.is_pk == 0) {
                pkFlagView.setVisibility(View.GONE);
            } else {
                if (itemData.is_pk == 1)
                    pkFlagView.setImageResource(R.drawable.zbj_icon_pk);
                else
                    pkFlagView.setImageResource(R.drawable.wp_pk_icon);

                pkFlagView.setVisibility(View.VISIBLE);
            }

            // All three are hidden first so a reused holder never keeps avatars from an earlier
            // room.
            chosenAvatar1View.setVisibility(View.GONE);
            chosenAvatar2View.setVisibility(View.GONE);
            chosenAvatar3View.setVisibility(View.GONE);

            // Chosen rooms show only a background image in the tag (1 picks one image, other
            // non-zero values the second) plus their chosen avatars.
            if (itemData.chosen != 0) {
                tagView.setText("");
                tagView.setVisibility(View.VISIBLE);

                if (itemData.chosen == 1)
                    tagView.setBackgroundResource(R.drawable.tab_jxmx);
                else
                    tagView.setBackgroundResource(R.drawable.tab_jxyz);

                if (itemData.chosen_avatars != null && !itemData.chosen_avatars.isEmpty()) {
                    // A list longer than three matches no case below, so no chosen avatars are
                    // shown for it.
                    int size = itemData.chosen_avatars.size();

                    // Intentional fall-through: show as many avatars as there are, up to three
                    switch (size) {
                        case 3:
                            chosenAvatar3View.setImageURI(OtherUtils.getFileUrl(itemData.chosen_avatars.get(2)));
                            chosenAvatar3View.setVisibility(View.VISIBLE);

                        case 2:
                            chosenAvatar2View.setImageURI(OtherUtils.getFileUrl(itemData.chosen_avatars.get(1)));
                            chosenAvatar2View.setVisibility(View.VISIBLE);

                        case 1:
                            chosenAvatar1View.setImageURI(OtherUtils.getFileUrl(itemData.chosen_avatars.get(0)));
                            chosenAvatar1View.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            } else {

                if (itemData.live_tags != null && !itemData.live_tags.isEmpty()) {
                    String tag = itemData.live_tags.get(0);

                    // This one tag value is shown by its background only, with empty text.
                    if (!"生日快乐".equals(tag)) {
                        tagView.setText(tag);
                    } else {
                        tagView.setText("");
                    }

                    tagView.setBackground(TagUtils.getLiveRoomTag(tag));
                    tagView.setVisibility(View.VISIBLE);
                } else {
                    tagView.setVisibility(View.GONE);
                }
            }

            nicknameView.setText(itemData.nickname);

            onlineCountView.setText(itemData.view_count);

            // The bound item is stored as the cover's tag so one shared click listener can tell
            // which room was tapped.
            avatarView.setTag(itemData);
            avatarView.setOnClickListener(onClickListener);
        }

        /**
         * Reads the tag's visibility, so it must run after bindViewHolder. Any non-empty status
         * hides the badge; with an empty status, ranks 1, 3 and 5 pick badges 1 to 3 and any other
         * rank hides it. A visible tag selects the badge variant with an 8.4 dp spacer margin,
         * otherwise the underscore variant with none.
         */
        public void setHotFlagViewStatus(String status, int rank) {

            if (!"".equals(status)) {
                hotFlagView.setVisibility(View.GONE);
            } else {
                switch (rank) {
                    case 1:
                        if (tagView.getVisibility() == View.VISIBLE) {
                            setHotFlag(R.drawable.tab_remen_1, spaceMargin);
                        } else {
                            setHotFlag(R.drawable.tab_remen_1_, 0);
                        }

                        break;
                    case 3:
                        if (tagView.getVisibility() == View.VISIBLE) {
                            setHotFlag(R.drawable.tab_remen_2, spaceMargin);
                        } else {
                            setHotFlag(R.drawable.tab_remen_2_, 0);
                        }

                        break;
                    case 5:
                        if (tagView.getVisibility() == View.VISIBLE) {
                            setHotFlag(R.drawable.tab_remen_3, spaceMargin);
                        } else {
                            setHotFlag(R.drawable.tab_remen_3_, 0);
                        }

                        break;
                    default:
                        hotFlagView.setVisibility(View.GONE);
                }
            }
        }

        private void setHotFlag(int resID, int rightMargin) {
            hotFlagView.setImageResource(resID);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) space.getLayoutParams();

            // Layout params are reassigned only when the margin changes, which avoids a layout
            // request on every bind.
            if (lp.rightMargin != rightMargin) {
                lp.rightMargin = rightMargin;
                space.setLayoutParams(lp);
            }

            hotFlagView.setVisibility(View.VISIBLE);
        }
    }

}
