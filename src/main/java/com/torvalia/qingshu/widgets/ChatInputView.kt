/*
 * A chat input bar that swaps the area under its text field between the system soft keyboard, a
 * grid of emoji and a panel the host supplies, keeping all three the same height. Once attached,
 * it watches the activity's decor view for layout changes and reads the visible display frame. It
 * treats a change in that frame's bottom edge as a change in keyboard height, except for shifts
 * exactly equal to the navigation bar height. The measured height is saved in shared preferences
 * and used to size the emoji grid, the panel and the input row's bottom margin before the keyboard
 * really opens. Text, send and panel events go out through the listener interfaces the host
 * registers.
 */
package com.torvalia.qingshu.widgets

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.SimpleTextChangedListener
import com.yixin.qingshu.R
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

class ChatInputView : ConstraintLayout {

    /**
     * Holds only the "keyboard_height" entry, so a measured keyboard height survives between
     * instances and app runs.
     */
    private val preferences = context.getSharedPreferences("chat_input_config", Context.MODE_PRIVATE)
    private val navigationBarHeight = OtherUtils.getNavigationBarHeight(context)

    private lateinit var activity: Activity
    /**
     * Bottom of the visible display frame from the previous layout pass; 0 means no pass has
     * happened yet, so the first pass only records navigation bar state.
     */
    private var prevBottom = 0
    private var navigationBarShowing = false
    /**
     * Last measured keyboard height in pixels; every show method sizes the grid, the panel and the
     * bottom margin to this value.
     */
    private var keyboardHeight = 0
    /**
     * Set in onAttachedToWindow; onLayoutChanged reads it only on the first pass, to tell whether
     * the navigation bar is showing.
     */
    private var screenHeight = 0
    /**
     * Reused on every layout callback instead of allocating a new Rect each time.
     */
    private val rect = Rect()
    private val imm = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
    private val emotionList = ArrayList<String>()
    private val emotionAdapter = EmotionAdapter()

    private var moreView: View? = null
    /**
     * Drawable resource ids from setMoreOrSendImg; 0 means none was given, and
     * updateMoreButtonStatus then falls back to built-in icons.
     */
    private var moreOrSendDefaultImg: Int = 0
    private var moreOrSendCheckImg: Int = 0

    private var moreOrSendListener: OnMoreListener? = null
    private var onActionListener: OnActionListener? = null
    private var onInputListener: OnInputListener? = null
    private var onPhotoListener: OnPhotoListener? = null

    private val inputLayout: View
    val inputEdit: EditText
    private val emotionListView: RecyclerView
    private val moreLayout: FrameLayout
    private val switchKeyBoardButton: ImageView
    private val sendOrMoreButton: ImageView
    private val photoKeyboardButton: ImageView
    private val leftLayout: FrameLayout

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The layout is attached to this view, so the findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.widgets_chat_input_view, this, true)

        inputLayout = findViewById(R.id.inputLayout)
        inputEdit = findViewById(R.id.inputEdit)
        emotionListView = findViewById(R.id.emojiList)
        moreLayout = findViewById(R.id.moreLayout)
        switchKeyBoardButton = findViewById(R.id.switchKeyboardButton)
        sendOrMoreButton = findViewById(R.id.moreOrSendButton)
        photoKeyboardButton = findViewById(R.id.photoKeyboardButton)
        leftLayout = findViewById(R.id.leftLayout)

        // initData fills emotionList before initView attaches the adapter, so the grid's first
        // layout already sees every item without a notify call.
        initData()
        initView()

        keyboardHeight = preferences.getInt("keyboard_height", OtherUtils.dpToPx(240))

        // Sets the first icon; with no panel and no custom images this falls through to the
        // built-in send icon.
        updateMoreButtonStatus()
    }

    /**
     * Replaces the selected range with the emoji, or inserts it at the caret when start equals
     * end; min and max handle a selection made backwards, where selectionStart is larger.
     */
    private fun onEmotionClick(emotion: String): Editable {
        val start = minOf(inputEdit.selectionStart, inputEdit.selectionEnd)
        val end = maxOf(inputEdit.selectionStart, inputEdit.selectionEnd)
        return inputEdit.text.replace(start, end, emotion)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        activity = findActivity()
        // getRealSize includes the navigation bar area; this full height is needed for the
        // navigation bar test in onLayoutChanged.
        screenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val point = Point()
            activity.windowManager.defaultDisplay.getRealSize(point)
            point.y
        } else {
            resources.displayMetrics.heightPixels
        }
        // Adjust-pan stops the window from resizing, so this view makes room for the keyboard
        // through its own bottom margin; always-hidden keeps the keyboard closed when the screen
        // opens.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        // Paired with the removal in onDetachedFromWindow, which relies on activity having been
        // set here.
        activity.window.decorView.addOnLayoutChangeListener(onLayoutChangeListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        activity.window.decorView.removeOnLayoutChangeListener(onLayoutChangeListener)
    }

    fun setOnActionListener(onActionListener: OnActionListener) {
        this.onActionListener = onActionListener
    }

    fun setOnInputListener(onInputListener: OnInputListener) {
        this.onInputListener = onInputListener
    }

    /**
     * Replaces any previous panel content, and null just empties it; the button icon is refreshed
     * because having a panel decides whether empty text shows the more icon.
     */
    fun setMoreView(view: View?) {
        moreView = view
        moreLayout.removeAllViews()
        if (view != null) {
            moreLayout.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        updateMoreButtonStatus()
    }

    /**
     * A nonzero defaultResId makes empty text show this image; sendResId replaces the built-in
     * send icon once text is present.
     */
    fun setMoreOrSendImg(defaultResId: Int, sendResId: Int, moreOrSendListener: OnMoreListener) {
        this.moreOrSendDefaultImg = defaultResId
        this.moreOrSendCheckImg = sendResId

        sendOrMoreButton.setImageResource(defaultResId)
        this.moreOrSendListener = moreOrSendListener
    }

    fun setLeftActionView(view: View?) {
        leftLayout.removeAllViews()
        if (view != null) {
            leftLayout.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            leftLayout.visibility = View.VISIBLE
        } else {
            leftLayout.visibility = View.GONE
        }
    }

    /**
     * Makes the photo button visible and routes its clicks to the given listener.
     */
    fun showPhotoView(onGiftListener: OnPhotoListener) {
        this.onPhotoListener = onGiftListener
        photoKeyboardButton.visibility = View.VISIBLE
    }

    /**
     * Sizing the panels to the stored height before hiding the soft keyboard lets the grid take
     * the keyboard's exact space; focus stays on the field so the caret remains where emoji are
     * inserted.
     */
    fun showEmotionKeyboard() {
        setInputLayoutBottomMargin(keyboardHeight)
        setEmotionListViewHeight(keyboardHeight)
        setMoreLayoutHeight(keyboardHeight)
        emotionListView.visibility = View.VISIBLE
        moreLayout.visibility = View.GONE
        inputEdit.requestFocus()
        imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        switchKeyBoardButton.setImageResource(R.drawable.siliao_jianpan)
        onActionListener?.onKeyboardShow(keyboardHeight)
    }

    /**
     * Keeps the same bottom margin as the panels, so the input row does not move while the
     * keyboard slides in; the grid and panel are hidden beneath it.
     */
    fun showSoftInputKeyboard() {
        setInputLayoutBottomMargin(keyboardHeight)
        setEmotionListViewHeight(keyboardHeight)
        setMoreLayoutHeight(keyboardHeight)
        emotionListView.visibility = View.GONE
        moreLayout.visibility = View.GONE
        inputEdit.requestFocus()
        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED)
        switchKeyBoardButton.setImageResource(R.drawable.sl_smile)
        onActionListener?.onKeyboardShow(keyboardHeight)
    }

    /**
     * Same sizing as the other show methods; only the host panel is made visible.
     */
    fun showMoreLayout() {
        setInputLayoutBottomMargin(keyboardHeight)
        setEmotionListViewHeight(keyboardHeight)
        setMoreLayoutHeight(keyboardHeight)
        emotionListView.visibility = View.GONE
        moreLayout.visibility = View.VISIBLE
        inputEdit.requestFocus()
        imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        switchKeyBoardButton.setImageResource(R.drawable.sl_smile)
        onActionListener?.onKeyboardShow(keyboardHeight)
    }

    /**
     * If a grid or panel is open it is collapsed here and onKeyboardHide is called with the stored
     * height. Otherwise only the soft keyboard is hidden, and the layout listener's
     * negative-height path resets the margin and notifies.
     */
    fun hideKeyboard() {
        switchKeyBoardButton.setImageResource(R.drawable.sl_smile)
        if (emotionListView.visibility == View.VISIBLE || moreLayout.visibility == View.VISIBLE) {
            emotionListView.visibility = View.GONE
            moreLayout.visibility = View.GONE
            setInputLayoutBottomMargin(0)
            inputEdit.clearFocus()
            onActionListener?.onKeyboardHide(keyboardHeight)
        } else {
            emotionListView.visibility = View.GONE
            moreLayout.visibility = View.GONE
            inputEdit.requestFocus()
            imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        }
    }

    /**
     * Empty text with a panel or custom default image shows the more icon, custom first; otherwise
     * the send icon, custom first. Example: after setMoreOrSendImg(a, b), empty text shows a and
     * "hi" shows b.
     */
    private fun updateMoreButtonStatus() {
        if ((moreView != null || moreOrSendDefaultImg != 0) && inputEdit.text.isEmpty()) {
            if (moreOrSendDefaultImg != 0) {
                sendOrMoreButton.setImageResource(moreOrSendDefaultImg)
            } else {
                sendOrMoreButton.setImageResource(R.drawable.sl_kb_more)
            }
        } else if (moreOrSendCheckImg != 0) {
            sendOrMoreButton.setImageResource(moreOrSendCheckImg)
        } else {
            sendOrMoreButton.setImageResource(R.drawable.sl_fs)
        }
    }

    /**
     * Assigning layoutParams requests a layout; skipping unchanged values avoids extra passes,
     * since this also runs from the layout-change callback.
     */
    private fun setEmotionListViewHeight(height: Int) {
        val lp = emotionListView.layoutParams
        if (lp.height != height) {
            lp.height = height
            emotionListView.layoutParams = lp
        }
    }

    private fun setInputLayoutBottomMargin(margin: Int) {
        val lp = inputLayout.layoutParams as ConstraintLayout.LayoutParams
        if (lp.bottomMargin != margin) {
            lp.bottomMargin = margin
            inputLayout.layoutParams = lp
        }
    }

    private fun setMoreLayoutHeight(height: Int) {
        val lp = moreLayout.layoutParams
        if (lp.height != height) {
            lp.height = height
            moreLayout.layoutParams = lp
        }
    }

    /**
     * Unwraps ContextWrapper layers until it reaches the hosting Activity.
     */
    private fun findActivity(): Activity {
        var context: Context = context
        while (context !is Activity) {
            context = (context as ContextWrapper).baseContext
        }
        return context
    }

    private val onLayoutChangeListener = OnLayoutChangeListener {
        v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        onLayoutChanged(v)
    }

    /**
     * Example with screenHeight 2400 and navigation bar 130: a first frame bottom of 2270 marks
     * the bar as showing. Later, a bottom of 1370 gives a change of 900, which is reported as the
     * keyboard height, and reopening to 2270 gives -900. A change of exactly +130 or -130 only
     * toggles the bar flag.
     */
    private fun onLayoutChanged(v: View) {
        v.getWindowVisibleDisplayFrame(rect)
        if (prevBottom == 0) {
            navigationBarShowing = rect.bottom == (screenHeight - navigationBarHeight)
        } else {
            if (prevBottom - rect.bottom == navigationBarHeight && !navigationBarShowing) {
                navigationBarShowing = true
            } else if (prevBottom - rect.bottom == -navigationBarHeight && navigationBarShowing) {
                navigationBarShowing = false
            } else {
                val changedHeight = prevBottom - rect.bottom
                if (changedHeight != 0) {
                    onKeyBoardHeightChanged(changedHeight)
                }
            }
        }
        // Updated on every pass, so each change is measured against the frame just before it.
        prevBottom = rect.bottom
    }

    /**
     * A positive value is the opened keyboard's height: it sizes the panels, and only a new value
     * is saved and reported. A negative value means the keyboard closed, but the margin collapses
     * only if no grid or panel is taking its place; onKeyboardHide then receives the negative
     * change.
     */
    private fun onKeyBoardHeightChanged(height: Int) {
        if (height > 0) {
            setEmotionListViewHeight(height)
            setInputLayoutBottomMargin(height)
            setMoreLayoutHeight(height)
            if (height != keyboardHeight) {
                keyboardHeight = height
                preferences.edit().putInt("keyboard_height", height).apply()
                onActionListener?.onKeyboardHeightChanged(height)
            }
        } else if (emotionListView.visibility == View.GONE && moreLayout.visibility == View.GONE){
            setInputLayoutBottomMargin(0)
            inputEdit.clearFocus()
            onActionListener?.onKeyboardHide(height)
        }
    }

    /**
     * Reads the whole asset into one string line by line, since line breaks are not needed for
     * JSON, then copies each entry of "emoji_list" as a string; a non-string entry becomes "".
     */
    private fun initData() {
        val stringBuilder = StringBuilder()
        val inputReader = InputStreamReader(context.assets.open("emoji_list.json"))
        val bufReader = BufferedReader(inputReader)
        var line: String?
        while (true) {
            line = bufReader.readLine()
            if (line == null) {
                break
            }
            stringBuilder.append(line)
        }
        bufReader.close()
        val content = stringBuilder.toString()
        val root = JSONObject(content)
        val array = root.optJSONArray("emoji_list")
        var index = 0
        val len = array.length()
        while (index < len) {
            emotionList.add(array.optString(index, ""))
            index++
        }
    }

    private fun initView() {
        // Seven emoji per row, scrolling vertically.
        emotionListView.layoutManager = GridLayoutManager(context, 7, RecyclerView.VERTICAL, false)
        emotionListView.adapter = emotionAdapter

        // Toggles between the emoji grid and the soft keyboard based on whether the grid is
        // currently visible.
        switchKeyBoardButton.setOnClickListener {
            if (emotionListView.visibility == VISIBLE) {
                showSoftInputKeyboard()
            } else {
                showEmotionKeyboard()
            }
        }

        inputEdit.setOnClickListener {
            showSoftInputKeyboard()
        }
        inputEdit.addTextChangedListener(object : SimpleTextChangedListener() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateMoreButtonStatus()
                onInputListener?.onTextChanged(s, start, before, count)
            }
        })
        // The keyboard's send action sends the text and clears the field; returning true consumes
        // it, while other actions return false and keep default handling.
        inputEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                onActionListener?.onMessageSend(inputEdit.text.toString())
                inputEdit.setText("")
                return@setOnEditorActionListener true
            }
            false
        }
        // With text, this sends and clears. With empty text and a host panel, it toggles between
        // the panel and the keyboard; with no panel, the click goes to the more listener instead.
        sendOrMoreButton.setOnClickListener {
            if (inputEdit.text.isNotEmpty()) {
                onActionListener?.onMessageSend(inputEdit.text.toString())
                inputEdit.setText("")
            } else {
                if (moreView != null) {
                    if (moreLayout.visibility == View.VISIBLE) {
                        showSoftInputKeyboard()
                    } else {
                        showMoreLayout()
                    }
                } else {
                    moreOrSendListener?.onMoreButtonClick()
                }
            }
        }

        photoKeyboardButton.setOnClickListener {
            onPhotoListener?.onPhotoButtonClick()
        }
    }

    /**
     * onKeyboardShow comes from the show methods with the stored height. onKeyboardHide comes from
     * hideKeyboard with the stored height, or from the layout path with a negative change.
     */
    interface OnActionListener {
        fun onMessageSend(message: String)
        fun onKeyboardShow(keyboardHeight: Int)
        fun onKeyboardHide(keyboardHeight: Int)
        fun onKeyboardHeightChanged(keyboardHeight: Int)
    }

    interface OnInputListener {
        fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
    }

    interface OnMoreListener {
        fun onMoreButtonClick()
    }

    interface OnPhotoListener {
        fun onPhotoButtonClick()
    }

    /**
     * Reads the emoji from the view's tag, which onBindViewHolder sets, so a recycled holder
     * always inserts its currently bound item.
     */
    private fun onEmotionClick(holder: EmotionViewHolder) = View.OnClickListener {
        val emotion = holder.emotionView.tag as String
        onEmotionClick(emotion)
    }

    /**
     * Inner so the click listener built in init can reach the enclosing view's inputEdit.
     */
    private inner class EmotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emotionView: TextView = itemView.findViewById(R.id.emotionView)
        init {
            emotionView.setOnClickListener(
                onEmotionClick(this@EmotionViewHolder)
            )
        }
    }

    /**
     * Reads emotionList directly; it is only filled before this adapter is attached, so no change
     * notifications are sent.
     */
    private inner class EmotionAdapter : RecyclerView.Adapter<EmotionViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): EmotionViewHolder {
            val view = inflater.inflate(
                R.layout.emotion_list_item,
                viewGroup,
                false
            )
            return EmotionViewHolder(
                view
            )
        }

        override fun getItemCount(): Int {
            return emotionList.size
        }

        /**
         * The tag holds the same string as the text, so the click handler reads the bound emoji
         * from it.
         */
        override fun onBindViewHolder(emotionViewHolder: EmotionViewHolder, position: Int) {
            emotionViewHolder.emotionView.text = emotionList[position]
            emotionViewHolder.emotionView.tag = emotionList[position]
        }
    }

}
