/*
 * Draws one flat shape in a single colour, centred and sized to 70% of the bounds' shorter side: a
 * rounded rectangle when kind is "tv", a circle for any other kind. Alpha and colour filter go to
 * the one paint.
 */
package app.cylevel.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Placeholder art where an entry has no logo: a screen for "tv", a reel for "film". */
final class MacedoniaIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String kind;

    MacedoniaIcon(String kind, int color) {
        this.kind = kind;
        paint.setColor(color);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Example: bounds 100 by 60 give size 42, so the "tv" rectangle is 42 wide and 29.4 high,
        // with corners of radius 4.2.
        float size = Math.min(b.width(), b.height()) * .7f, x = b.exactCenterX(), y = b.exactCenterY();
        if (kind.equals("tv")) canvas.drawRoundRect(new RectF(x - size / 2, y - size * .35f,
                x + size / 2, y + size * .35f), size * .1f, size * .1f, paint);
        else canvas.drawCircle(x, y, size / 2, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
