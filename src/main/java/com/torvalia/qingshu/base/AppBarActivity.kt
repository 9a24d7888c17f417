/*
 * Wraps every subclass screen in a shared layout with a title bar. onCreate installs the base
 * layout, and all setContentView overloads then place the subclass view beneath the bar inside
 * that layout. The title, back and right-side buttons are looked up once and exposed read-only,
 * with any right-button tap routed to onRightButtonClick. Status bar styling is overridden to a
 * white bar with dark icons on Lollipop and above.
 */
package com.torvalia.qingshu.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelvonor.chat.common.util.ScreenUtil
import com.yixin.qingshu.R

abstract class AppBarActivity : RootActivity() {

    /**
     * Root ConstraintLayout from the base layout, holding both the app bar and the current content
     * view.
     */
    private lateinit var baseLayout: ConstraintLayout

    private var contentView: View? = null

    /**
     * One params object is shared by every content view: full width, height 0, so the top and
     * bottom constraints decide the height.
     */
    private lateinit var contentLayoutParams: ConstraintLayout.LayoutParams

    var appBar: ConstraintLayout? = null
        private set

    var titleView: TextView? = null
        private set

    var backButton: ImageView? = null
        private set

    var rightImageButton: ImageView? = null
        private set

    private var rightImageGroupButton: ImageView? = null

    var rightTextButton: TextView? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls the superclass directly, because this class's own setContentView overloads would
        // insert the base layout into itself.
        super.setContentView(R.layout.activity_app_bar)

        baseLayout = findViewById(R.id.baseLayout)

        contentLayoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT, 0
        ).apply {
            topToBottom = R.id.appBar
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }

        // Must run after the base layout is set, since it looks up views inside it; the non-null
        // assertions throw at once if an id is absent.
        initBaseView()

        appBar = findViewById(R.id.appBar)
    }

    private fun initBaseView() {
        titleView = findViewById(R.id.title)

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { onBackPressed() }

        rightImageButton = findViewById(R.id.rightImageButton)
        rightImageGroupButton = findViewById(R.id.rightImageGroupButton)

        // Both right image buttons and the text button share one callback, so an override cannot
        // tell which one was tapped.
        rightImageButton!!.setOnClickListener { onRightButtonClick() }
        rightImageGroupButton!!.setOnClickListener { onRightButtonClick() }

        rightTextButton = findViewById(R.id.rightTextButton)
        rightTextButton!!.setOnClickListener { onRightButtonClick() }
    }

    override fun setWindowAttributes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.WHITE
                //Light Status Bar
                setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.DARK)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                val params = appBar!!.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = ScreenUtil.getStatusBarHeight(this)
                appBar!!.layoutParams = params
            }
        }
    }

    override fun setContentView(layoutResID: Int) {
        // Inflated with a null parent, so the resource's root layout params are dropped and the
        // shared constraint params replace them.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null, false))
    }

    /**
     * The given params are ignored in favour of the shared constraint params.
     */
    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        setContentView(view)
    }

    override fun setContentView(view: View) {
        contentView?.let {
            baseLayout.removeView(it)
        }

        // Index 0 draws the content beneath the app bar, so the bar stays on top where they
        // overlap; any previous content view has already been removed.
        baseLayout.addView(view, 0, contentLayoutParams)
        contentView = view
    }

    override fun setTitle(titleId: Int) {
        // Resolves the string and routes it through the CharSequence overload into the title view.
        title = getString(titleId)
    }

    override fun setTitle(title: CharSequence) {
        titleView!!.text = title
    }

    /**
     * True pins content to the parent top so it runs under the bar; false restores attachment
     * below the bar. Reassigning layoutParams applies the change to the current content view.
     */
    fun setTransparentAppBar(isTransparent: Boolean) {
        contentLayoutParams.apply {
            topToBottom = if (isTransparent) ConstraintLayout.LayoutParams.UNSET else R.id.appBar
            topToTop = if (isTransparent) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
        }
        contentView?.layoutParams = contentLayoutParams
    }

    fun getrightImageGroupButton(): ImageView? {
        return rightImageGroupButton
    }

    /**
     * Empty by default; subclasses override it to react to the right buttons.
     */
    protected open fun onRightButtonClick() {

    }

}
