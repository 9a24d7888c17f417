package com.pelvonor.chat.modules.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.model.Tag;
import com.pelvonor.chat.utils.OtherUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Chooses the user's personality labels, grouped by the categories of me_edit_lable_title.
 * <p>
 * Extra "label": the current labels (ArrayList of {@link Tag}), shown checked. Saving returns
 * RESULT_OK with the chosen labels, in the order they were chosen, under "label".
 */
public class EditInformationLabelActivity extends BaseActivity {

    /** Labels of each category, in the order of R.array.me_edit_lable_title. */
    private static final int[] LABEL_ARRAYS = {
            R.array.edit_information_label_personality,
            R.array.edit_information_label_hobby,
            R.array.edit_information_label_appearance,
            R.array.edit_information_label_skill,
    };
    private static final int LABELS_PER_ROW = 4;

    private final ArrayList<Tag> selected = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_information_label);

        Serializable current = getIntent().getSerializableExtra("label");
        if (current instanceof ArrayList) {
            for (Object tag : (ArrayList<Object>) current) {
                if (tag instanceof Tag && ((Tag) tag).getName() != null) {
                    selected.add((Tag) tag);
                }
            }
        }

        ((TextView) findViewById(R.id.title)).setText(R.string.edit_information_label_title);
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        TextView saveButton = findViewById(R.id.topBarRightBtn);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("label", selected);
            setResult(Activity.RESULT_OK, data);
            finish();
        });

        LinearLayout container = findViewById(R.id.labelContainer);
        String[] categories = getResources().getStringArray(R.array.me_edit_lable_title);
        for (int i = 0; i < categories.length && i < LABEL_ARRAYS.length; i++) {
            addCategory(container, categories[i], getResources().getStringArray(LABEL_ARRAYS[i]));
        }
    }

    private void addCategory(LinearLayout container, String category, String[] labels) {
        int padding = OtherUtils.dpToPx(12);
        TextView header = new TextView(this);
        header.setText(category);
        header.setTextColor(0xFF333333);
        header.setTextSize(15);
        header.setPadding(padding, padding, padding, padding / 2);
        container.addView(header);

        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % LABELS_PER_ROW == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(padding, 0, padding, 0);
                container.addView(row);
            }
            final String name = labels[i];
            CheckBox box = new CheckBox(this);
            box.setText(name);
            box.setTextSize(13);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setChecked(indexOf(name) >= 0);
            box.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int index = indexOf(name);
                if (isChecked && index < 0) {
                    Tag tag = new Tag();
                    tag.setName(name);
                    tag.setCategory(category);
                    selected.add(tag);
                } else if (!isChecked && index >= 0) {
                    selected.remove(index);
                }
            });
            row.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Keeps the cells of a short last row as wide as the others.
        int rest = labels.length % LABELS_PER_ROW;
        for (int i = 0; rest > 0 && i < LABELS_PER_ROW - rest; i++) {
            row.addView(new TextView(this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private int indexOf(String name) {
        for (int i = 0; i < selected.size(); i++) {
            if (name.equals(selected.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }
}
