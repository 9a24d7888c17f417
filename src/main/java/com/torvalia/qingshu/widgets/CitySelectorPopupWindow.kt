/*
 * Shows a dimmed drop-down popup hosting a CitySelectorView and passes the chosen province and
 * city to a callback the caller supplies. Callers register that callback with
 * setOnSelectedListener and open the popup with show, which anchors it, stretches it to screen
 * height and marks the current city. A selection, a back-button tap or a tap on the content root
 * dismisses it.
 */
package com.torvalia.qingshu.widgets

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.torvalia.qingshu.widgets.CitySelectorView.Province
import com.yixin.qingshu.R

class CitySelectorPopupWindow(context: Context) : PopupWindow(context, null, 0) {

    /**
     * Defaults to a no-op, so a selection made before a listener is set only dismisses the popup.
     */
    private var onSelectedListener: (Province, Province.City) -> Unit = {_, _ ->}

    private val citySelectorView: CitySelectorView

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_city_selector, null, false)
        setBackgroundDrawable(ColorDrawable(0x66000000))
        isOutsideTouchable = true
        isFocusable = true
        update()
        width = ViewGroup.LayoutParams.MATCH_PARENT
        contentView.setOnClickListener { dismiss() }
        contentView.findViewById<View>(R.id.backButton).setOnClickListener { dismiss() }
        citySelectorView = contentView.findViewById(R.id.citySelector)

        // The caller's listener runs first, while the popup is still showing, and only then is it
        // dismissed.
        citySelectorView.onSelectedListener = { province, city ->
            onSelectedListener(province, city)
            dismiss()
        }
    }

    fun setOnSelectedListener(listener: (Province, Province.City) -> Unit) {
        onSelectedListener = listener
    }

    fun show(currentCity: String, anchorView: View) {
        showAsDropDown(anchorView)
        // Stretch the content to the full screen height once it is laid out
        contentView.post {
            contentView.layoutParams.height = contentView.resources.displayMetrics.heightPixels
        }
        citySelectorView.setCurrentCity(currentCity)
    }
}
