/*
 * Sets up a texture slot on a worker thread. It gets an OES texture, makes the engine texture,
 * SurfaceTexture and Surface for it, and draws a first frame. Then it signals the TextureManager
 * semaphore so a waiting caller can go on. A slot that already has a texture is left alone.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.gartalin.engine.VireJNI;

final class SurfaceInitializer implements Runnable {

	private TextureManager.TextureHolder target;
	private boolean showFrame;

	SurfaceInitializer(TextureManager.TextureHolder target, boolean showFrame) {
		this.target = target;
		this.showFrame = showFrame;
	}

	@Override
	public final void run() {
		TextureManager.TextureHolder slot = target;
		boolean drawFrame = showFrame;

		// A slot is set up only once; a nonzero oesTexture means it already has its surface, and
		// only the semaphore is released.
		if (slot.oesTexture == 0) {
			slot.oesTexture = TextureManager.acquireTexture();

			// acquireTexture can return 0, and then the slot stays empty with no surface, while
			// the semaphore is still released below.
			if (slot.oesTexture != 0) {
				slot.textureId = VireJNI.createTexture(slot.width, slot.height, slot.oesTexture);

				slot.surfaceTexture = new SurfaceTexture(slot.oesTexture);
				slot.surfaceTexture.setDefaultBufferSize(slot.width, slot.height);

				slot.surface = new Surface(slot.surfaceTexture);

				try {
					Canvas canvas = slot.surface.lockCanvas(null);

					if (drawFrame) {
						// translucent grey border with a transparent inside
						Rect frame = new Rect();
						frame.left = 10;
						frame.top = 10;
						// The border is 10 pixels on each side; for a 200 by 100 slot the clear
						// inner rect runs from (10,10) to (190,90).
						frame.right = slot.width - 10;
						frame.bottom = slot.height - 10;

						canvas.drawColor(0x88888888, PorterDuff.Mode.SRC);

						Paint transparent = new Paint();
						transparent.setColor(0x000000);
						transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
						canvas.drawRect(frame, transparent);
					} else {
						canvas.drawColor(0x000000, PorterDuff.Mode.SRC);
					}

					slot.surface.unlockCanvasAndPost(canvas);
					// Set only when the first frame was posted; if locking the canvas fails, dirty
					// is still set below.
					slot.textureDirty = true;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Surface.OutOfResourcesException e) {
					e.printStackTrace();
				}

				/* initial frame done */
				slot.dirty.set(true);
			}
		}

		// This runs on every path, so a caller blocked on requestDone is never left waiting, even
		// when nothing was done.
		target.manager.requestDone.release();
	}
}
