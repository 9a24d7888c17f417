package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.modules.me.adapter.PhotoViewerAdapter;

import java.util.ArrayList;

/**
 * Full-screen viewer for a set of photos (used for sets holding animated images): swipe between
 * the URLs of the "photo_list" extra, starting at index "id"; a page counter shows where one is,
 * and a tap on a photo closes the viewer.
 */
public class PhotoViewerActivity extends BaseActivity {

    private TextView indexView;
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        custom_status_bar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        Intent intent = getIntent();
        ArrayList<String> photoList = intent.getStringArrayListExtra("photo_list");
        if (photoList == null || photoList.isEmpty()) {
            finish();
            return;
        }
        count = photoList.size();
        int position = intent.getIntExtra("id", 0);
        if (position < 0 || position >= count) {
            position = 0;
        }

        indexView = findViewById(R.id.photo_viewer_index);
        ViewPager viewPager = findViewById(R.id.photo_viewer_pager);
        viewPager.setAdapter(new PhotoViewerAdapter(getSupportFragmentManager(), photoList));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        viewPager.setCurrentItem(position, false);
        showIndex(position);
    }

    private void showIndex(int position) {
        // A single photo needs no counter.
        indexView.setText(count > 1 ? (position + 1) + "/" + count : "");
    }
}
