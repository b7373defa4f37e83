/*
 * Tears down a texture slot's Surface and SurfaceTexture on a worker thread, then signals the
 * TextureManager semaphore. It either deletes the native textures or keeps their ids in the slot
 * for later use.
 */
package app.core;

import com.gartalin.engine.VireJNI;

final class SurfaceReleaser implements Runnable {

	private TextureManager.TextureHolder target;
	private boolean deleteOnRelease;

	SurfaceReleaser(TextureManager.TextureHolder slot, boolean markForDelete) {
		this.target = slot;
		this.deleteOnRelease = markForDelete;
	}

	@Override
	public final void run() {
		TextureManager.TextureHolder slot = target;

		if (slot.oesTexture != 0) {
			// With deletion off, the ids move to nativeHandle and nativeTexture, so the textures
			// live on after oesTexture is cleared.
			if (deleteOnRelease) {
				VireJNI.deleteTexture(slot.textureId, slot.oesTexture);
			} else {
				slot.nativeHandle = slot.textureId;
				slot.nativeTexture = slot.oesTexture;
			}

			slot.surface.release();
			slot.surfaceTexture.release();
			slot.surface = null;
			slot.surfaceTexture = null;
			slot.oesTexture = 0;
		}

		// This release runs even for a slot that was never set up, so the waiting caller always
		// wakes.
		target.manager.requestDone.release();
	}
}
