/*
 * Draws a compact rounded badge with a gender icon and, optionally, an age number in white bold
 * text. setGenderAngAge picks the background and left compound icon from the gender code, then
 * switches between an icon-only layout and an icon-plus-number layout based on the age. The
 * drawables are built once per view and reused on every call, so their shape, radius and bounds
 * are set once in init.
 */
package com.torvalia.qingshu.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.yixin.qingshu.R

class GenderView : AppCompatTextView {
    private val maleBg = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF99BDFF.toInt(), 0xFF99BDFF.toInt()))
    private val femaleBg = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFFFF9BB7.toInt(), 0xFFFF9BB7.toInt()))
    private val maleIcon = ContextCompat.getDrawable(context, R.drawable.icon_male)!!
    private val femaleIcon = ContextCompat.getDrawable(context, R.drawable.icon_female)!!

    /**
     * Each dp size is converted as dp * density + 0.5 and then truncated, which rounds to the
     * nearest pixel; at density 3 these give 6, 18 and 2 px.
     */
    private val drawablePadding = (2 * resources.displayMetrics.density + 0.5f).toInt()
    private val padding = (6 * resources.displayMetrics.density + 0.5f).toInt()
    private val drawableOffset = (0.5f * resources.displayMetrics.density + 0.5f).toInt()

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null, 0)

    init {
        // Minimum and maximum height are both this value, so the badge is held to 12 dp tall and
        // at least 12 dp wide; at density 3 that is 36 px.
        val minSize = (12 * resources.displayMetrics.density + 0.5f).toInt()
        setMinimumWidth(minSize)
        setMinimumHeight(minSize)
        setMaxHeight(minSize)

        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f)
        paint.isFakeBoldText = true

        maleBg.shape = GradientDrawable.RECTANGLE
        // A radius of half the height makes the short ends fully round, giving a pill or circle
        // shape.
        maleBg.cornerRadius = minSize / 2f
        femaleBg.shape = GradientDrawable.RECTANGLE
        femaleBg.cornerRadius = minSize / 2f

        // Insets each icon by drawableOffset on the left and top and pulls in its right and bottom
        // edges by the same amount; at density 3 a 30 px wide icon spans 2 to 28.
        maleIcon.setBounds(drawableOffset, drawableOffset, maleIcon.minimumWidth - drawableOffset, maleIcon.minimumHeight - drawableOffset)
        femaleIcon.setBounds(drawableOffset, drawableOffset, femaleIcon.minimumWidth - drawableOffset, femaleIcon.minimumHeight - drawableOffset)
    }

    fun setGender(gender: Int) {
        setGenderAngAge(gender, -1)
    }

    fun setGenderAngAge(gender: Int, age: Int) {
        // Only the code 2 selects femaleBg and femaleIcon; every other value, including 0 or
        // unknown codes, falls through to the male style.
        if (gender == 2) {
            background = femaleBg
            setCompoundDrawables(femaleIcon, null, null, null)
        } else {
            background = maleBg
            setCompoundDrawables(maleIcon, null, null, null)
        }
        // A negative age, which setGender always passes, leaves only the icon, with no text, no
        // gap and a small left inset (2 * 1.5 = 3 px at density 3). Otherwise the left padding is
        // padding minus two offsets (18 - 4 = 14 px), set against 18 px on the right.
        if (age < 0) {
            text = ""
            compoundDrawablePadding = 0
            setPadding((drawableOffset * 1.5f).toInt(), 0, 0, drawableOffset)
        } else {
            text = age.toString()
            compoundDrawablePadding = drawablePadding
            setPadding(padding - drawableOffset * 2, 0, padding, drawableOffset)
        }
    }
}
