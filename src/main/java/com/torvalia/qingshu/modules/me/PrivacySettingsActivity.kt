/*
 * Lists permission rows, and tapping any of them opens the same permission-management jump. The
 * intent's from extra picks the mode. When it equals dialog, the title is replaced and all seven
 * rows are hidden; otherwise they stay visible. Click listeners are attached to all seven rows in
 * both modes.
 */
package com.torvalia.qingshu.modules.me

import android.os.Bundle
import android.view.View

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.util.JumpPermissionManagement
import com.yixin.qingshu.R

class PrivacySettingsActivity : AppBarActivity() {
    /**
     * Stays empty when the intent carries no from extra, which keeps the normal settings title and
     * rows.
     */
    private var from: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null && intent.getStringExtra("from") != null) {
            // The second getStringExtra call returns a nullable String again, so the elvis
            // fallback is needed for this non-null property even though the null case was already
            // ruled out.
            from = intent.getStringExtra("from") ?: ""
        }

        setContentView(R.layout.activity_privacy_settings)
        setTitle("隐私设置")
        if ("dialog" == from) {
            setTitle("权限说明")
            findViewById<View>(R.id.phoneTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.smsTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.locationTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.cameraTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.microphoneTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.storageTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.floatTitleSettings).visibility = View.GONE
        }

        findViewById<View>(R.id.phoneTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.smsTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.locationTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.cameraTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.microphoneTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.storageTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.floatTitleSettings).setOnClickListener(onClickListener)
    }

    /**
     * Property initialisers run during construction, before onCreate, so this listener is already
     * set when onCreate hands it to the rows, even though it is declared later. Every row makes
     * the identical call with false as the second argument.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            JumpPermissionManagement.start(this@PrivacySettingsActivity, false)
        }
    }
}
