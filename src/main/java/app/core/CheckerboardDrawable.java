/*
 * Paints a two-colour checkerboard that fills its bounds, starting with a white square at the top
 * left.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Grey and white squares of the given size in pixels, drawn behind the alpha bar so that
 * transparency shows.
 */
final class CheckerboardDrawable extends Drawable {
    private final int size;
    private final Paint white = new Paint();
    private final Paint grey = new Paint();

    CheckerboardDrawable(int size) {
        // Clamped to at least 1 so the drawing loops always advance; a size of 0 would never end
        // them.
        this.size = Math.max(size, 1);
        white.setColor(0xffffffff);
        grey.setColor(0xffcbcbcb);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        // The clip cuts the last row and column of squares at the bounds when the size does not
        // divide them evenly.
        canvas.clipRect(bounds);
        for (int y = bounds.top, row = 0; y < bounds.bottom; y += size, row++) {
            for (int x = bounds.left, column = 0; x < bounds.right; x += size, column++) {
                // The parity of row + column picks the colour: row 0, column 0 is white; row 1,
                // column 0 and row 0, column 1 are grey.
                canvas.drawRect(x, y, x + size, y + size, ((row + column) % 2 == 0) ? white : grey);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reported opaque because every pixel is painted with a fully opaque colour; alpha and
        // colour filters are ignored.
        return PixelFormat.OPAQUE;
    }
}
