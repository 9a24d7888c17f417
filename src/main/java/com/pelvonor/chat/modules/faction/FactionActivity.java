package com.pelvonor.chat.modules.faction;

import android.content.Intent;
import android.os.Bundle;

import com.pelvonor.chat.base.BaseActivity;
import com.torvalia.qingshu.modules.me.TradeUnionActivity;

/**
 * The faction (guild) entry of the older home page. The app's guild is the trade union, so this
 * opens the trade-union page and steps out of the way.
 */
public class FactionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, TradeUnionActivity.class));
        finish();
    }
}
