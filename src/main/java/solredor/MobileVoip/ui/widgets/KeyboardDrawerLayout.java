package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.drawerlayout.widget.DrawerLayout;

import solredor.MobileVoip.ui.activities.BaseActivity;

import logging.Logger;

/**
 * The main screen's DrawerLayout. It watches the window's visible area and tells its activity
 * through BaseActivity.onKeyboardVisibilityChanged when the soft keyboard appears or goes away.
 */
public class KeyboardDrawerLayout extends DrawerLayout {
    private boolean keyboardShown = false;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkKeyboard();
        }
    };

    public KeyboardDrawerLayout(Context context) {
        super(context);
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The keyboard counts as shown when it covers more than a quarter of the window's height.
     * Only a change is reported.
     */
    private void checkKeyboard() {
        int rootHeight = getRootView().getHeight();
        // The height is 0 before the first layout, and nothing can be judged then.
        if (rootHeight == 0)
            return;

        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        // With a root of 2000 px and a visible bottom of 1200 px, 800 px are covered, which is
        // more than 500, so the keyboard counts as shown. A 120 px navigation bar alone stays
        // under that limit.
        boolean shown = (rootHeight - visible.bottom) > rootHeight / 4;

        if (shown != keyboardShown) {
            keyboardShown = shown;
            Logger.debug("KEYBOARD", "[KeyboardDrawerLayout] keyboard shown: " + shown);
            // Only a BaseActivity context is told. For any other context the change is recorded
            // but not reported.
            if (getContext() instanceof BaseActivity)
                ((BaseActivity) getContext()).onKeyboardVisibilityChanged(shown);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so the observer does not keep it
        // after the view is gone.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }
}
