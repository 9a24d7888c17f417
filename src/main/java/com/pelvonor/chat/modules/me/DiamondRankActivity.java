package com.pelvonor.chat.modules.me;

import android.os.Bundle;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.model.MenuConfigModel;
import com.pelvonor.chat.modules.rank.RankChildrenFragment;

import java.util.ArrayList;

/**
 * The diamond ranking ("rank/diamond"), opened from room activity icons, gift actions and
 * server-sent links. It is one ranking page: a RankChildrenFragment given a single tab whose name
 * is the "rank/diamond" route, so the list, the podium, the own-rank bar and the reward claim all
 * come from that route.
 */
public class DiamondRankActivity extends BaseActivity {

    public static final String RANK_ROUTE = "rank/diamond";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diamond_rank);
        findViewById(R.id.diamond_rank_back).setOnClickListener(v -> finish());

        if (savedInstanceState == null) {
            MenuConfigModel.Children tab = new MenuConfigModel.Children();
            tab.setName(RANK_ROUTE);
            tab.setLabel("");
            tab.setPick("1");
            ArrayList<MenuConfigModel.Children> tabs = new ArrayList<>();
            tabs.add(tab);

            Bundle args = new Bundle();
            args.putSerializable("tabs", tabs);
            RankChildrenFragment fragment = new RankChildrenFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.diamond_rank_container, fragment)
                    .commit();
        }
    }
}
