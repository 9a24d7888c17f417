/*
 * Shows rank rule text in a dialog with the class's dialog style. The layout is set in the
 * constructor, and onCreate fills in the text and makes both the close view and the root view
 * dismiss the dialog.
 */
package com.pelvonor.chat.modules.rank;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.R;

public class RankRuleDialog extends Dialog implements View.OnClickListener {
    /**
     * When null, onCreate leaves the layout's own text in place.
     */
    private String mRuleContent;

    public RankRuleDialog(Context  context, String mRuleContent) {
        super(context, R.style.dialog);
        // The content view is set here so that onCreate can look up the views.
        super.setContentView(getLayoutInflater().inflate(R.layout.dialog_rank_rule, null));
        this.mRuleContent = mRuleContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mRuleContent != null) {
            ((TextView) findViewById(R.id.rank_dialog_rule_tv)).setText(mRuleContent);
        }
        findViewById(R.id.rank_dialog_close).setOnClickListener(this);
        findViewById(R.id.rank_dialog_root).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the close view and the root view dismiss the dialog.
        if (id == R.id.rank_dialog_close) {
            dismiss();
        } else if (id == R.id.rank_dialog_root) {
            dismiss();
        }
    }
}
