package com.pelvonor.chat.modules.session.motion;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.MotionList;
import com.pelvonor.chat.modules.chatroom.fragment.MotionDialogFragment;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The motion (animated emote) picker of the room's motion panel: the motions in pages of eight.
 * A tap plays the motion on the user's own seat: it is sent to the room (room/motion) and the
 * server broadcasts the room's "motion" message that every client plays. While a motion plays
 * (its length) another cannot be sent; the time is kept on the hosting MotionDialogFragment, so
 * it holds across re-created pickers.
 */
public class MotionPickerView extends LinearLayout {

    private static final int PER_PAGE = 8;
    private static final int COLUMNS = 4;
    private static final long DEFAULT_LENGTH = 3000;

    private final MotionView motionView;
    private MotionDialogFragment motionDialogFragment;

    public MotionPickerView(Context context) {
        this(context, null);
    }

    public MotionPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.parseColor("#E6101010"));
        int padding = OtherUtils.dpToPx(12);
        setPadding(0, padding, 0, padding);

        TextView titleView = new TextView(context);
        titleView.setText(R.string.rs_motion_title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ViewPager pager = new ViewPager(context);
        LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, OtherUtils.dpToPx(190));
        pagerParams.topMargin = OtherUtils.dpToPx(10);
        addView(pager, pagerParams);

        LinearLayout dots = new LinearLayout(context);
        dots.setOrientation(HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        addView(dots, new LayoutParams(LayoutParams.MATCH_PARENT, OtherUtils.dpToPx(12)));

        motionView = new MotionView(context, pager, dots);
    }

    public void setMotionDialogFragment(MotionDialogFragment motionDialogFragment) {
        this.motionDialogFragment = motionDialogFragment;
    }

    public MotionView getMotionView() {
        return motionView;
    }

    /**
     * Shows the picker on its first page.
     */
    public void show() {
        setVisibility(VISIBLE);
        motionView.showFirstPage();
    }

    private void play(MotionList.MotionItem item) {
        long now = System.currentTimeMillis();
        if (motionDialogFragment != null && now - motionDialogFragment.motionTime < motionDialogFragment.length) {
            ToastUtils.getInstance().showToast(getContext(), getContext().getString(R.string.rs_motion_playing));
            return;
        }
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null || roomManager.getRoomId() == null) {
            return;
        }
        String url = ApiUtils.getApiMiddle("room/motion", "&id=" + roomManager.getRoomId() + "&motion_id=" + item.getId());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (MySingleton.showErrorCode(getContext(), response)) {
                return;
            }
            if (motionDialogFragment != null) {
                motionDialogFragment.motionTime = System.currentTimeMillis();
                motionDialogFragment.length = item.getLength() > 0 ? item.getLength() : DEFAULT_LENGTH;
                if (motionDialogFragment.isAdded()) {
                    motionDialogFragment.dismiss();
                }
            }
        }, error -> MySingleton.showVolleyError(getContext(), error));
        // A motion is sent once.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * The pages of motions and their dot indicator.
     */
    public class MotionView {
        private final Context context;
        private final ViewPager pager;
        private final LinearLayout dots;
        private final List<MotionList.MotionItem> items = new ArrayList<>();
        private final List<GridView> pages = new ArrayList<>();
        private final PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                GridView page = pages.get(position);
                if (page.getParent() instanceof ViewGroup) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };

        MotionView(Context context, ViewPager pager, LinearLayout dots) {
            this.context = context;
            this.pager = pager;
            this.dots = dots;
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    markDot(position);
                }
            });
        }

        /**
         * Lays the motions out in pages; an empty list keeps what is shown.
         */
        public void showMotionGridView(List<MotionList.MotionItem> motionItems) {
            if (motionItems == null || motionItems.isEmpty()) {
                return;
            }
            items.clear();
            items.addAll(motionItems);
            pages.clear();
            int pageCount = (int) Math.ceil(items.size() / (float) PER_PAGE);
            for (int i = 0; i < pageCount; i++) {
                pages.add(createPage(i * PER_PAGE));
            }
            pagerAdapter.notifyDataSetChanged();
            dots.removeAllViews();
            for (int i = 0; i < pageCount && pageCount > 1; i++) {
                ImageView dot = new ImageView(context);
                dot.setImageDrawable(context.getResources().getDrawable(R.drawable.view_pager_indicator_selector));
                dots.addView(dot, OtherUtils.dpToPx(10), OtherUtils.dpToPx(4));
            }
            showFirstPage();
        }

        void showFirstPage() {
            if (!pages.isEmpty()) {
                pager.setCurrentItem(0, false);
            }
            markDot(0);
        }

        private void markDot(int page) {
            for (int i = 0; i < dots.getChildCount(); i++) {
                dots.getChildAt(i).setSelected(i == page);
            }
        }

        private GridView createPage(int start) {
            GridView grid = new GridView(context);
            grid.setNumColumns(COLUMNS);
            grid.setVerticalSpacing(OtherUtils.dpToPx(8));
            grid.setSelector(android.R.color.transparent);
            grid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return Math.min(PER_PAGE, items.size() - start);
                }

                @Override
                public Object getItem(int position) {
                    return items.get(start + position);
                }

                @Override
                public long getItemId(int position) {
                    return start + position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LinearLayout cell = convertView instanceof LinearLayout ? (LinearLayout) convertView : createCell();
                    MotionList.MotionItem item = items.get(start + position);
                    ((SimpleDraweeView) cell.getChildAt(0)).setImageURI(OtherUtils.getFileUrl(item.getPic()));
                    ((TextView) cell.getChildAt(1)).setText(item.getName());
                    cell.setOnClickListener(v -> play(item));
                    return cell;
                }
            });
            return grid;
        }

        private LinearLayout createCell() {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            SimpleDraweeView icon = new SimpleDraweeView(context);
            int size = OtherUtils.dpToPx(48);
            cell.addView(icon, new LayoutParams(size, size));
            TextView name = new TextView(context);
            name.setTextColor(Color.WHITE);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            name.setMaxLines(1);
            LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = OtherUtils.dpToPx(4);
            cell.addView(name, nameParams);
            return cell;
        }
    }
}
