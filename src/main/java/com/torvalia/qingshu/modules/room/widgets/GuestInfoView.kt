/*
 * A ConstraintLayout that inflates a guest profile panel with six title/value text pairs and a
 * toggle button. setGender swaps the button icon and panel background and recolors all twelve
 * labels, while setGuestInfo fills in the values. A tap reads visibility from the panel's alpha
 * and asks the pre-change listener whether to proceed. If allowed, the panel fades in or out over
 * 240 ms. Only alpha changes, so the panel keeps its layout space while hidden.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.yixin.qingshu.R

class GuestInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * 男性配色
     */
    private val maleColor = 0xff4069f3.toInt()

    /**
     * 女性配色
     */
    private val femaleColor = 0xffff4d81.toInt()

    /**
     * The alpha of guestInfoLayout is the only record of whether the panel counts as shown.
     */
    private val switchGuestInfoButton: ImageView
    private val guestInfoLayout: View

    private val heightTitleView: TextView
    private val heightView: TextView

    private val ageTitleView: TextView
    private val ageView: TextView

    private val marriageTitleView: TextView
    private val marriageView: TextView

    private val hometownTitleView: TextView
    private val hometownView: TextView

    private val salaryTitleView: TextView
    private val salaryView: TextView

    private val jobTitleView: TextView
    private val jobView: TextView

    /**
     * Receives the visibility about to be applied, and returning false cancels the toggle. The
     * default allows every toggle.
     */
    private var onSwitchPreChangeListener: (isShow: Boolean) -> Boolean = {
        true
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_guest_info, this, true)

        switchGuestInfoButton = findViewById(R.id.switchGuestInfoButton)
        guestInfoLayout = findViewById(R.id.guestInfoLayout)

        heightTitleView = findViewById(R.id.heightTitle)
        heightView = findViewById(R.id.height)

        ageTitleView = findViewById(R.id.ageTitle)
        ageView = findViewById(R.id.age)

        marriageTitleView = findViewById(R.id.marriageTitle)
        marriageView = findViewById(R.id.marriage)

        hometownTitleView = findViewById(R.id.hometownTitle)
        hometownView = findViewById(R.id.hometown)

        salaryTitleView = findViewById(R.id.salaryTitle)
        salaryView = findViewById(R.id.salary)

        jobTitleView = findViewById(R.id.jobTitle)
        jobView = findViewById(R.id.job)

        switchGuestInfoButton.setOnClickListener {
            // Only an exact alpha of 1 counts as shown. A tap mid-fade at alpha 0.5 gives isShow
            // false, so the listener gets true and the panel fades back in from 0.5.
            val isShow = guestInfoLayout.alpha == 1f

            if (onSwitchPreChangeListener(!isShow)) {
                if (isShow) hideGuestInfo() else showGuestInfo()
            }
        }

        // Female styling is the initial state until a caller invokes setGender.
        setGender(2)
    }

    fun setGender(gender: Int) {
        val color: Int
        // Only 2 selects the female styling; 0, 1 or any other value falls through to the male
        // one.
        if (gender == 2) {//Female
            switchGuestInfoButton.setImageResource(R.drawable.pic_zlk_female)
            guestInfoLayout.setBackgroundResource(R.drawable.pic_zlk_female_selected)
            color = femaleColor
        } else {//Male
            switchGuestInfoButton.setImageResource(R.drawable.pic_zlk_male)
            guestInfoLayout.setBackgroundResource(R.drawable.pic_zlk_male_selected)
            color = maleColor
        }
        // Titles and values share one color so that both follow the chosen gender.
        heightTitleView.setTextColor(color)
        heightView.setTextColor(color)
        ageTitleView.setTextColor(color)
        ageView.setTextColor(color)
        marriageTitleView.setTextColor(color)
        marriageView.setTextColor(color)
        hometownTitleView.setTextColor(color)
        hometownView.setTextColor(color)
        salaryTitleView.setTextColor(color)
        salaryView.setTextColor(color)
        jobTitleView.setTextColor(color)
        jobView.setTextColor(color)
    }

    fun setGuestInfo(
        height: String,
        age: String,
        marriage: String,
        hometown: String,
        salary: String,
        job: String
    ) {
        // Height and age go through a format string unless they equal "秘密", which is shown
        // verbatim. For example, age "25" is formatted through R.string._age, while the other four
        // values are shown exactly as passed.
        heightView.text = if ("秘密" != height) context.getString(R.string._height, height) else height
        ageView.text = if ("秘密" != age) context.getString(R.string._age, age) else age
        marriageView.text = marriage
        hometownView.text = hometown
        salaryView.text = salary
        jobView.text = job
    }

    fun setOnSwitchPreChangeListener(listener: (isShow: Boolean) -> Boolean) {
        onSwitchPreChangeListener = listener
    }

    /**
     * Calling this directly skips the pre-change listener, which only guards taps on the button.
     */
    fun showGuestInfo() {
        // Cancelling first stops any running fade, so the new animation starts from the current
        // alpha instead of competing with the old one.
        guestInfoLayout.animate().cancel()
        guestInfoLayout.animate().alpha(1f).setDuration(240).setInterpolator(
            DecelerateInterpolator()
        ).start()
    }

    /**
     * Mirrors showGuestInfo but uses an accelerating curve, and it also bypasses the listener when
     * called directly.
     */
    fun hideGuestInfo() {
        guestInfoLayout.animate().cancel()
        guestInfoLayout.animate().alpha(0f).setDuration(240).setInterpolator(
            AccelerateInterpolator()
        ).start()
    }

}
