package com.pelvonor.chat.customview;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes ClickableSpans in a TextView respond to taps. Unlike LinkMovementMethod it does not make
 * the text scrollable or selectable, and a touch outside any span is not consumed, so the
 * TextView's own click and long-click listeners (and its parent) still get it.
 */
public class ClickableMovementMethod extends BaseMovementMethod {

    private static ClickableMovementMethod sInstance;

    public static ClickableMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new ClickableMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            if (layout == null) {
                return false;
            }
            int line = layout.getLineForVertical(y);
            // A tap right of the line's last character does not hit the span at its end.
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
                Selection.removeSelection(buffer);
                return false;
            }
            int offset = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            if (links.length > 0) {
                ClickableSpan link = links[0];
                if (action == MotionEvent.ACTION_UP) {
                    link.onClick(widget);
                    Selection.removeSelection(buffer);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link));
                }
                return true;
            }
            Selection.removeSelection(buffer);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            Selection.removeSelection(buffer);
        }
        return false;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        Selection.removeSelection(text);
    }

    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }
}
