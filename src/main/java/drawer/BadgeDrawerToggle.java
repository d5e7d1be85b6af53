package drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer toggle of the action bar, with a round badge (for example the number of unread
 * notices) drawn on the top right of its icon.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {
    private final BadgeDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);

        // The icon is built on the action bar's themed context, as the toggle's own icon is, so
        // it keeps the colours of the action bar.
        Context context = activity;
        // Outside an AppCompatActivity, or without a support action bar, the activity's own theme
        // is used.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null)
                context = actionBar.getThemedContext();
        }
        badgeDrawable = new BadgeDrawable(context);
        // This replaces the toggle's icon, so the badge is drawn wherever the toggle icon appears.
        setDrawerArrowDrawable(badgeDrawable);
    }

    /**
     * Each setter redraws the icon at once.
     */
    public void setBadgeColor(int color) {
        badgeDrawable.setBadgeColor(color);
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.setBadgeEnabled(enabled);
    }

    public void setBadgeText(String text) {
        badgeDrawable.setBadgeText(text);
    }

    private static class BadgeDrawable extends DrawerArrowDrawable {
        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean enabled = false;
        private String text = "";

        BadgeDrawable(Context context) {
            super(context);
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
        }

        void setBadgeColor(int color) {
            badgePaint.setColor(color);
            invalidateSelf();
        }

        void setBadgeEnabled(boolean badgeEnabled) {
            enabled = badgeEnabled;
            invalidateSelf();
        }

        void setBadgeText(String badgeText) {
            // Null is stored as empty, which draws the circle without text.
            text = badgeText != null ? badgeText : "";
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // The arrow is always drawn; the badge only when enabled.
            if (!enabled)
                return;

            Rect bounds = getBounds();
            // The badge spans 60% of the icon width in its top right corner. An icon 48 px wide at
            // 0,0 gives radius 14.4, centred at 33.6, 14.4.
            float radius = bounds.width() * 0.3f;
            float cx = bounds.right - radius;
            float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, badgePaint);

            if (!text.isEmpty()) {
                // Up to two characters use 1.3 times the radius and longer text 0.9, so it stays
                // nearer the circle. At radius 14.4 that is 18.72 or 12.96.
                textPaint.setTextSize(radius * (text.length() > 2 ? 0.9f : 1.3f));
                // The text is centred vertically on the circle's middle.
                float y = cy - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(text, cx, y, textPaint);
            }
        }
    }
}
