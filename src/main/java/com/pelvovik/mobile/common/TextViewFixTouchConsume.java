/*
 * A TextView and a LinkMovementMethod that together report a touch as consumed only when it hits a
 * ClickableSpan. On a hit the movement method sets the view's linkHit flag. The view's
 * onTouchEvent clears the flag, lets TextView dispatch to the movement method, then returns the
 * flag, so other touches fall through to the parent. The view behaves this way only while
 * LocalLinkMovementMethod is its movement method.
 */
package com.pelvovik.mobile.common;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose link spans take taps while other touches go on to the parent (a list row).
 */
public class TextViewFixTouchConsume extends TextView {
	boolean linkHit;

	public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		linkHit = false;
		super.onTouchEvent(event);
		// The super call's own result is dropped; returning linkHit lets a tap outside links reach
		// the enclosing row.
		return linkHit;
	}

	/** Handles a touch only when it lands on a ClickableSpan. */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {
		private static LocalLinkMovementMethod sInstance;

		public static LocalLinkMovementMethod getInstance() {
			if (sInstance == null)
				sInstance = new LocalLinkMovementMethod();
			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// Converts the touch to layout coordinates by removing padding and adding scroll,
				// then maps it to a character offset.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				Layout layout = widget.getLayout();
				int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(widget);
					} else {
						// On ACTION_DOWN the link is selected as visual feedback; the click itself
						// waits for ACTION_UP.
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					}
					if (widget instanceof TextViewFixTouchConsume) {
						((TextViewFixTouchConsume) widget).linkHit = true;
					}
					return true;
				}
				Selection.removeSelection(buffer);
				Touch.onTouchEvent(widget, buffer, event);
				return false;
			}
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
