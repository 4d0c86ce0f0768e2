/*
 * Shows a view's content description as a short toast next to the view when it is long-pressed.
 * setTooltipsOnChildren applies the listener to direct children only, not to nested views.
 */
package com.ralneto.brewr;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Allows for long-click to show tooltips.
 */
public class ViewHelper {
    public static void setTooltipOnLongClick(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return showTooltip(v, v.getContentDescription());
            }
        });
    }

    public static void setTooltipsOnChildren(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            setTooltipOnLongClick(child);
        }
    }

    // Shows the content description as a toast above or below the view
    private static boolean showTooltip(final View view, final CharSequence message) {
        // Returning false leaves the long press unconsumed when there is no description to show.
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        int[] screenPos = new int[2]; // origin is device display
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        // The horizontal offset moves a centered toast to the view's centre. On a 1080 px screen,
        // a 100 px view at x 900 has a centre at 950, giving an offset of 950 - 540 = 410.
        final int midWidth = screenPos[0] + width / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int halfMinHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        // A view whose top is within 48dp of the screen top, i.e. 96 px at density 2, gets the
        // toast below it. Any other view gets it above, measured up from the bottom of the visible
        // frame.
        if (screenPos[1] < halfMinHeight) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    midWidth - screenWidth / 2,
                    screenPos[1] - displayFrame.top + height);
        } else {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    midWidth - screenWidth / 2,
                    displayFrame.bottom - screenPos[1]);
        }
        toast.show();
        return true;
    }
}
