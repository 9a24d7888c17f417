package com.pelvonor.chat.modules.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a province, then one of its cities, and returns RESULT_OK with "province" and "city".
 * <p>
 * Extra "type": 1 is the friend condition, which also offers "不限" (no limit) as the first
 * province; choosing it returns "不限" for both province and city.
 */
public class EditInformationProvinceActivity extends BaseActivity {

    /** Value of the extra "type" for the friend condition. */
    public static final int TYPE_FRIEND_CONDITION = 1;

    private final Map<String, List<String>> provinces = new LinkedHashMap<>();
    private final List<String> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView titleView;
    private String unlimited;
    private boolean friendCondition;
    /** The province whose cities are shown; null while the provinces are shown. */
    private String currentProvince;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_information_province);
        friendCondition = getIntent().getIntExtra("type", 0) == TYPE_FRIEND_CONDITION;
        unlimited = getString(R.string.edit_information_province_unlimited);

        // Each entry is "province:city,city,..."
        for (String entry : getResources().getStringArray(R.array.edit_information_province_city)) {
            int colon = entry.indexOf(':');
            provinces.put(entry.substring(0, colon), Arrays.asList(entry.substring(colon + 1).split(",")));
        }

        titleView = findViewById(R.id.title);
        findViewById(R.id.backBtn).setOnClickListener(v -> onBackPressed());
        ListView listView = findViewById(R.id.provinceList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String item = items.get(position);
            if (currentProvince != null) {
                finishWith(currentProvince, item);
            } else if (friendCondition && position == 0) {
                finishWith(unlimited, unlimited);
            } else {
                showCities(item);
            }
        });
        showProvinces();
    }

    @Override
    public void onBackPressed() {
        if (currentProvince != null) {
            showProvinces();
        } else {
            super.onBackPressed();
        }
    }

    private void showProvinces() {
        currentProvince = null;
        titleView.setText(R.string.edit_information_province_title);
        items.clear();
        if (friendCondition) {
            items.add(unlimited);
        }
        items.addAll(provinces.keySet());
        adapter.notifyDataSetChanged();
    }

    private void showCities(String province) {
        currentProvince = province;
        titleView.setText(province);
        items.clear();
        items.addAll(provinces.get(province));
        adapter.notifyDataSetChanged();
    }

    private void finishWith(String province, String city) {
        Intent data = new Intent();
        data.putExtra("province", province);
        data.putExtra("city", city);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
