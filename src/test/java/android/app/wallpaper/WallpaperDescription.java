package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in a method signature; on
 * SDK 35 it is absent and WallpaperManager cannot be loaded. This empty class lets it load.
 */
public final class WallpaperDescription {
}
