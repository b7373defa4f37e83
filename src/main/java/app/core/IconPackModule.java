/*
 * Engine module that lists installed icon packs and maps app components to the drawables the
 * active pack supplies. start obtains the PackageManager through a reflective call on the context.
 * listIconPacks queries activities for a theme intent action, keeps one entry per task affinity,
 * returns them as JSON and reloads the active pack's mapping. loadIconPack reads the active pack
 * name from default shared preferences and parses that pack's appfilter XML, from its resources or
 * else its assets, into drawableByComponent, which getDrawableFor consults, loading it on first
 * use.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackModule implements EngineModule {
    /**
     * Encoded bytes from which decryptString extracts several strings by offset and length;
     * callers pass values read back from this same array as the arguments.
     */
    private static final byte[] keyBytes = new byte[]{(byte) 125, (byte) -122, (byte) -121, (byte) -90, (byte) 15, (byte) -8, (byte) 16, (byte) -1, (byte) -4, (byte) -3, (byte) -52, (byte) 55, (byte) 14, (byte) 1, (byte) 8, (byte) -13, (byte) 11, (byte) 8, (byte) -68, (byte) 23, (byte) 46, (byte) 1, (byte) 8, (byte) -13, (byte) 21, (byte) -2, (byte) 15, (byte) -8, (byte) 16, (byte) -1, (byte) -4, (byte) -3, (byte) -52, (byte) 55, (byte) 14, (byte) 1, (byte) 8, (byte) -13, (byte) 11, (byte) 8, (byte) -68, (byte) 68, (byte) -1, (byte) -61, (byte) 36, (byte) 19, (byte) 4, (byte) 10, (byte) -8, (byte) 8, (byte) 0, (byte) -22, (byte) 22, (byte) 15, (byte) -11, (byte) 8, (byte) 0, (byte) 15, (byte) 0, (byte) 17, (byte) -34, (byte) 19, (byte) 4, (byte) 10, (byte) -8, (byte) 8, (byte) 0, (byte) -22, (byte) 22, (byte) 15, (byte) -11, (byte) 8, (byte) 0, (byte) 15};
    private Context context;
    private ActivityTracker engine;
    /**
     * Captures the text inside ComponentInfo{...}, so ComponentInfo{pkg/.Main} yields pkg/.Main.
     */
    private Pattern componentPattern = Pattern.compile("ComponentInfo\\{(.*)\\}");
    /**
     * Null until the first load; each load replaces it with a fresh map from component to a
     * pkg:drawable/name resource reference.
     */
    private HashMap drawableByComponent = null;
    /**
     * SessionState entries holding packageName and label, rebuilt on each listIconPacks call.
     */
    private LinkedList iconPacks = new LinkedList();
    private PackageManager packageManager = null;

    // Decodes a string stored in keyBytes; the arguments select its offset and length
    private static String decryptString(int i, int i2, int i3) {
        // The arguments set the start index in keyBytes to i2*2+4, the length to 33 minus 2*i3 and
        // the first byte to 103 minus 6*i; each later byte adds the next keyBytes entry and
        // subtracts 2. For example i3 = 10 gives a 13-byte string.
        int i4 = -1;
        int i5 = i2 * 2 + 4;
        int i6 = 33 - i3 * 2;
        int i7 = 103 - i * 6;
        byte[] bArr = keyBytes;
        byte[] bytes = new byte[i6];
        int length = i6 - 1;
        if (bArr == null) {
            i7 = i7 + i5 - 2;
            i5++;
        }
        while (true) {
            i4++;
            bytes[i4] = (byte) i7;
            if (i4 == length) {
                return new String(bytes, 0);
            }
            i7 = i7 + bArr[i5] - 2;
            i5++;
        }
    }

    @Override
    public final void start(ActivityTracker state) throws Throwable {
        this.engine = state;
        this.context = state.context;
        Context context = this.context;
        try {
            // Both the class name and the method name come from decryptString; the invoked method
            // takes no arguments and its result is cast to PackageManager.
            Object systemService = Class.forName(decryptString(keyBytes[13], keyBytes[50], keyBytes[50] + 5)).getMethod(decryptString(keyBytes[50], keyBytes[50] | 27, keyBytes[14]), new Class[0]).invoke(context, new Object[0]);
            this.packageManager = (PackageManager) systemService;
        } catch (Throwable th) {
            throw th.getCause();
        }
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void pause() {
    }

    public String listIconPacks() throws Throwable {
        // Cleared first so each call reports only the currently installed packs.
        this.iconPacks.clear();
        List packages;
        // Icon packs are found as activities handling this action; the 0 passed below means no
        // query flags.
        Intent intent = new Intent("com.gau.go.launcherex.theme");
        PackageManager packageManager = this.packageManager;
        try {
            packages = (List) Class.forName(decryptString(keyBytes[13], keyBytes[16], keyBytes[50])).getMethod("queryIntentActivities", new Class[]{Intent.class, Integer.TYPE}).invoke(packageManager, new Object[]{intent, Integer.valueOf(0)});
        } catch (Throwable th) {
            throw th.getCause();
        }
        Iterator it = packages.iterator();
        while (it.hasNext()) {
            ResolveInfo info = (ResolveInfo) it.next();
            // Activities without a task affinity are skipped; the affinity is stored as the pack's
            // package name.
            if (info.activityInfo.taskAffinity != null) {
                boolean known = false;
                Iterator listed = this.iconPacks.iterator();
                while (listed.hasNext()) {
                    // Linear scan keeps one entry per affinity even when a pack exposes several
                    // matching activities.
                    if (((SessionState) listed.next()).packageName.equals(info.activityInfo.taskAffinity)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    SessionState pack = new SessionState(this, null);
                    pack.packageName = info.activityInfo.taskAffinity;
                    CharSequence label = info.loadLabel(this.packageManager);
                    // A null label becomes an empty title.
                    pack.label = label == null ? "" : label.toString();
                    this.iconPacks.add(pack);
                }
            }
        }
        JSONObject result = new JSONObject();
        JSONArray packs = new JSONArray();
        JSONObject packJson;
        // On a JSON failure the result is returned without the iconpacks key.
        try {
            Iterator entries = this.iconPacks.iterator();
            while (entries.hasNext()) {
                SessionState entry = (SessionState) entries.next();
                packJson = new JSONObject();
                packJson.put("package", entry.packageName);
                packJson.put("title", entry.label);
                packs.put(packJson);
            }
            result.put("iconpacks", packs);
        } catch (JSONException e) {
        }
        // Refreshes the component mapping so a pack chosen since the last load takes effect; a
        // failure here propagates and no listing is returned.
        loadIconPack();
        return result.toString();
    }

    private void loadIconPack() throws Throwable {
        // Replaced before any check, so with no active pack or a missing package, lookups find
        // nothing instead of reusing an older mapping.
        this.drawableByComponent = new HashMap();
        // The preference holds the active pack's package name; none, the default, disables icon
        // packs.
        String pkg = PreferenceManager.getDefaultSharedPreferences(this.context).getString("__engine_config_restart__active_icon_pack", "none");
        if (pkg.equals("none")) {
            return;
        }
        Resources res;
        try {
            PackageManager packageManager = this.packageManager;
            try {
                res = (Resources) Class.forName(decryptString(keyBytes[13], keyBytes[16], keyBytes[50])).getMethod("getResourcesForApplication", new Class[]{String.class}).invoke(packageManager, new Object[]{pkg});
            } catch (Throwable th) {
                throw th.getCause();
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (res != null) {
            XmlResourceParser parser;
            // Looks up the pack's xml/appfilter resource by fully qualified name; 0 means the pack
            // has no such resource.
            int resId = res.getIdentifier(pkg + ":xml/appfilter", null, null);
            if (resId != 0) {
                parser = res.getXml(resId);
                if (parser != null) {
                    parseAppFilter(parser, pkg);
                    // Parse errors end parseAppFilter quietly, so the parser is still closed here.
                    parser.close();
                    return;
                }
                return;
            }
            // Fall back to an appfilter.xml shipped in the pack's assets
            AssetManager asset = res.getAssets();
            // try-with-resources closes the asset stream whether parsing finishes or an exception
            // ends the load.
            try (InputStream inputStream = asset.open("appfilter.xml")) {
                XmlPullParser assetParser = XmlPullParserFactory.newInstance().newPullParser();
                assetParser.setInput(inputStream, null);
                parseAppFilter(assetParser, pkg);
                return;
            } catch (IOException e) {
                return;
            } catch (XmlPullParserException e2) {
                return;
            }
        }
    }

    /**
     * Walks pull events until END_DOCUMENT (1), recording each item element that carries both a
     * component and a drawable attribute.
     */
    private void parseAppFilter(XmlPullParser parser, String pkg) {
        while (true) {
            try {
                int eventType = parser.next();
                if (eventType == 1) {
                    return;
                }
                // Only a START_TAG (2) named item is read; every other event is skipped.
                if (parser.getEventType() == 2 && parser.getName().equals("item")) {
                    int n = parser.getAttributeCount();
                    String component = null;
                    String drawable = null;
                    for (int i = 0; i < n; i++) {
                        String attrName = parser.getAttributeName(i);
                        String attrValue = parser.getAttributeValue(i);
                        // A repeated attribute within one item overwrites the earlier value.
                        if (attrName.equals("component")) {
                            component = attrValue;
                        } else if (attrName.equals("drawable")) {
                            drawable = attrValue;
                        }
                    }
                    if (!(component == null || drawable == null)) {
                        Matcher componentMatcher = this.componentPattern.matcher(component);
                        if (componentMatcher.matches()) {
                            component = componentMatcher.group(1);
                            // The first item for a component wins. Example:
                            // ComponentInfo{pkg/.Main} with drawable icon in pack theme.pack maps
                            // pkg/.Main to theme.pack:drawable/icon.
                            if (!this.drawableByComponent.containsKey(component)) {
                                this.drawableByComponent.put(component, pkg + ":drawable/" + drawable);
                            }
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                return;
            } catch (IOException e2) {
                return;
            }
        }
    }

    /**
     * Loads the active pack lazily on the first call; returns null for a component the pack does
     * not cover.
     */
    public final String getDrawableFor(String component) throws Throwable {
        if (this.drawableByComponent == null) {
            loadIconPack();
        }
        return this.drawableByComponent.containsKey(component) ? (String) this.drawableByComponent.get(component) : null;
    }
}
