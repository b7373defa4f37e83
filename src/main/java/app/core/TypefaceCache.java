/*
 * Loads typefaces from app assets by path and caches them in a static table, so each path is
 * created only once per process. The asset manager is obtained through a reflective getAssets call
 * on the given context. Failures return null and leave nothing cached, so a later call for the
 * same path tries again.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.lang.reflect.Method;
import java.util.Hashtable;

public final class TypefaceCache {

   private static final Hashtable<String, Typeface> cache = new Hashtable();

   public static Typeface load(Context context, String path) throws Throwable {
      // Holding the cache lock across the check, the creation and the put keeps two threads from
      // creating the same typeface twice.
      synchronized(cache) {
         if(!cache.containsKey(path)) {
            AssetManager assets;

            try {
               String assetManagerClass = decodeName();
               Class cls = Class.forName(assetManagerClass);
               Class[] parameterTypes = new Class[0];
               Method method = cls.getMethod("getAssets", parameterTypes);
               Object[] args = new Object[0];
               assets = (AssetManager) method.invoke(context, args);
            } catch (Throwable e) {
               try {
                  // An Exception cause, or a null cause (which makes this throw a
                  // NullPointerException), ends in a null return; an Error cause propagates to the
                  // caller.
                  throw e.getCause();
               } catch (Exception cause) {
                  return null;
               }
            }

            try {
               Typeface typeface = Typeface.createFromAsset(assets, path);
               cache.put(path, typeface);
            } catch (Exception e) {
               // A font that cannot be created returns null without a cache entry.
               return null;
            }
         }

         return cache.get(path);
      }
   }

   private static final byte[] encodedKey = new byte[]
      {124, -1, 18, -14, 21, -2, 22,5,2,3,-46,61,20,7,14,-7,17,14,-62,29,52,7,14,-7,27,4};

   // Decodes the name of the class that getAssets is looked up on.
   private static String decodeName() {
      byte[] key = encodedKey;

      // The starting value, the output length and the first key index read all derive from key[1],
      // so changing that entry changes all three.
      int ls1 = key[1] + 1;
      int ls2 = 3 - ls1 * 3;
      int v = ls1 * 2 + 97;
      int pos = 0;
      byte[] out = new byte[23 - ls1 * 2];
      if (key == null)
         v += out.length - 8;

      do {
         out[pos] = (byte) v;
         if (++pos == out.length)
            return new String(out, 0);

         v += key[++ls2] - 8;
      } while (true);
   }
}
