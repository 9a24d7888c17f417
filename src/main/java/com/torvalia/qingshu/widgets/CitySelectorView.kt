package com.torvalia.qingshu.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.yixin.qingshu.R

/**
 * Two lists side by side: provinces on the left, the cities of the picked province on the right.
 * Tapping a city hands the province and the city to onSelectedListener. The provinces and cities
 * come from R.array.edit_information_province_city ("province:city,city,...").
 */
class CitySelectorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    class Province(val name: String, val cities: List<City>) {
        class City(val name: String)
    }

    /**
     * No-op default, so a tap before a listener is set does nothing.
     */
    var onSelectedListener: (Province, Province.City) -> Unit = { _, _ -> }

    private val provinces: List<Province> = resources.getStringArray(R.array.edit_information_province_city).map { entry ->
        val parts = entry.split(":", limit = 2)
        val cities = if (parts.size > 1) parts[1].split(",").filter { it.isNotEmpty() }.map { Province.City(it) } else emptyList()
        Province(parts[0], cities)
    }

    private var selectedProvince = 0
    private var currentCity = ""

    private val provinceList = ListView(context)
    private val cityList = ListView(context)

    private val provinceAdapter = TextAdapter({ provinces.size }, { provinces[it].name }, { it == selectedProvince })
    private val cityAdapter = TextAdapter({ provinces.getOrNull(selectedProvince)?.cities?.size ?: 0 },
        { provinces[selectedProvince].cities[it].name },
        { provinces[selectedProvince].cities[it].name == currentCity })

    init {
        orientation = HORIZONTAL
        setBackgroundColor(0xFFFFFFFF.toInt())
        // Taps inside the selector must not reach a backdrop listener behind it.
        isClickable = true
        val listHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360f, resources.displayMetrics).toInt()
        provinceList.setBackgroundColor(0xFFF5F5F5.toInt())
        provinceList.adapter = provinceAdapter
        provinceList.setOnItemClickListener { _, _, position, _ ->
            selectedProvince = position
            provinceAdapter.notifyDataSetChanged()
            cityAdapter.notifyDataSetChanged()
            cityList.setSelection(0)
        }
        cityList.adapter = cityAdapter
        cityList.setOnItemClickListener { _, _, position, _ ->
            val province = provinces[selectedProvince]
            val city = province.cities[position]
            currentCity = city.name
            cityAdapter.notifyDataSetChanged()
            onSelectedListener(province, city)
        }
        addView(provinceList, LayoutParams(0, listHeight, 1f))
        addView(cityList, LayoutParams(0, listHeight, 1f))
    }

    /**
     * Marks the given city and opens its province; a city found in no province leaves the province
     * as it was.
     */
    fun setCurrentCity(city: String) {
        currentCity = city
        val index = provinces.indexOfFirst { province -> province.cities.any { it.name == city } }
        if (index >= 0) {
            selectedProvince = index
        }
        provinceAdapter.notifyDataSetChanged()
        cityAdapter.notifyDataSetChanged()
        provinceList.setSelection(selectedProvince)
    }

    private class TextAdapter(
        private val count: () -> Int,
        private val text: (Int) -> String,
        private val isSelected: (Int) -> Boolean
    ) : BaseAdapter() {
        override fun getCount() = count()

        override fun getItem(position: Int): Any = text(position)

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView as TextView? ?: TextView(parent.context).apply {
                val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
                setPadding(padding, padding, padding, padding)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                gravity = Gravity.CENTER_VERTICAL
            }
            view.text = text(position)
            view.setTextColor(if (isSelected(position)) 0xFFFF4D81.toInt() else 0xFF333333.toInt())
            return view
        }
    }
}
