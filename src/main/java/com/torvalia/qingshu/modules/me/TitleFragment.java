package com.torvalia.qingshu.modules.me;

import androidx.fragment.app.Fragment;

/**
 * A fragment that carries a title, used as the tab label when it is a page of a ViewPager.
 * Subclasses set the title in their constructor.
 */
public class TitleFragment extends Fragment {

    private String title = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }
}
