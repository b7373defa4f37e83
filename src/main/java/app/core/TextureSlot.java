package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Holds the bitmap helpers that draw a widget view or a drawable for upload as a texture.
 */
public final class TextureSlot {
    public static final class BitmapUtils {
        /**
         * Draws the view into a width by height bitmap filled with argb, clipped to rect (left, top,
         * right, bottom) when one is given. A null view gives just the filled bitmap; null when the
         * bitmap cannot be made.
         */
        public static Bitmap renderToBitmap(View view, int width, int height, int[] rect, int argb) {
            Bitmap bitmap;
            try {
                // Throws for a width or height of 0 or less; an OutOfMemoryError is an Error, not
                // an Exception, and passes through.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                return null;
            }
            bitmap.eraseColor(argb);
            if (view != null) {
                Canvas canvas = new Canvas(bitmap);
                if (rect != null)
                    canvas.clipRect(rect[0], rect[1], rect[2], rect[3]);
                view.draw(canvas);
                // Detaches the bitmap so the canvas no longer refers to it.
                canvas.setBitmap(null);
            }
            return bitmap;
        }

        /**
         * Draws the drawable at its intrinsic size (at least 1 by 1).
         */
        public static Bitmap drawableToBitmap(Drawable drawable) {
            // A drawable with no intrinsic size reports -1, hence the floor; a color drawable, for
            // example, becomes 1 by 1.
            return WidgetRenderer.drawableToBitmap(drawable, Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1));
        }
    }
}
