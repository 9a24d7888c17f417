package com.pelvonor.chat.modules.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;

/**
 * Lists the jobs a user can give in the profile. A tap returns RESULT_OK with the job's name under
 * {@link #EDIT_KEY_JOB}; leaving with back returns no data.
 */
public class EditInformationJobActivity extends BaseActivity {

    /** Result extra: the chosen job (String). */
    public static final String EDIT_KEY_JOB = "job";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_information_job);

        ((TextView) findViewById(R.id.title)).setText(R.string.edit_information_job_title);
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        final String[] jobs = getResources().getStringArray(R.array.edit_information_job_array);
        ListView listView = findViewById(R.id.jobList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, jobs));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra(EDIT_KEY_JOB, jobs[position]);
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }
}
