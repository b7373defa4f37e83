/*
 * Keeps lists of profile names as JSON arrays of "name@theme" strings in the default shared
 * preferences, next to a key for the current profile and a list of presets, plus an in-memory list
 * of pending profiles. After start registers this object as the "vire.profile" listener, engine
 * actions arrive in onAction, which can set the current profile, record the profile count, or
 * apply or create a profile. applyProfile answers through the "vire.apply_profile" event.
 * exportProfiles and restoreProfiles move the app_saved_state and shared_prefs folders through an
 * AES-encrypted zip, and restoreBackup uses them to restore a backup, reload the preferences from
 * XML and re-apply the current profile. start must run before the other instance methods, because
 * it sets host and pendingProfiles; stop clears host again.
 */
package app.core;

import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gartalin.engine.VireJNI;
import com.gartalin.techdemo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Manages user and preset profiles (stored as "name@theme"), applies them
// and imports or exports their settings.
public class VireProfileManager implements EngineModule, ActionCallback {
    /**
     * Set by start and cleared by stop; almost every instance method reads host.context, so
     * calling one outside that window throws NullPointerException.
     */
    public ActivityTracker host = null;

    // Prefix for all OS-specific configuration settings.
    final private String OS_SPECIFIC_PREFIX = "__os_specific__";

    // Prefix for engine configuration settings that require a restart.
    final private String ENGINE_RESTART_PREFIX = "__engine_config_restart__";

    // Prefix for engine configuration settings that do not require a restart.
    final private String ENGINE_CONFIG_PREFIX = "__engine_config__";

    // Key for storing all profile names.
    final private String PROFILE_NAMES_KEY = "PROFILE_NAMES";

    // Key for storing all preset profile names.
    final private String PRESET_PROFILES_KEY = "PRESET_PROFILES";

    // Key for storing the currently active profile.
    final private String PROFILE_CURRENT_KEY = "PROFILE_CURRENT";

    final private String LISTENER_NAME = "VirePreferencesProfileListener";

    // Name of the profile that existed before it was given the "@4th Street" theme suffix.
    private String defaultProfile = "";

    // Number of profiles as reported by the engine.
    public int profileCount = 0;

    // Restores the app's saved state and preferences from an encrypted backup, then re-applies the current profile.
    static void restoreBackup(VireProfileManager manager, File backupFile) {
        // Any Throwable raised inside, checked or not, goes to the outer catch and is rethrown
        // through rethrowUnchecked, which is why the method declares no throws clause.
        try {
            Context context = manager.host.context;
            Object applicationInfoObject;
            try {
                // Loads a class whose name decodeString builds and invokes one of its no-argument
                // methods on the context; the returned object is only used to read its dataDir
                // field below.
                applicationInfoObject = Class.forName(decodeString(ENCODED_TABLE[94] - 1, ENCODED_TABLE[25], ENCODED_TABLE[7]))
                        .getMethod(decodeString(ENCODED_TABLE[116], 144, ENCODED_TABLE[128]), new Class[]{})
                        .invoke(context, new Object[]{});
            } catch (Throwable throwable) {
                // The reflective call wraps an exception from the invoked method, so rethrowing
                // the cause surfaces that exception itself.
                throw throwable.getCause();
            }
            String dataDir = (String) Class.forName(decodeString(ENCODED_TABLE[91], 187, ENCODED_TABLE[7]))
                    .getField("dataDir").get(applicationInfoObject);
            File dataFolder = new File(dataDir);
            // The backup is first extracted into a scratch folder, so a corrupt one deletes nothing.
            String checkDir = dataDir + "/restore_check";
            // The parent folder is cleared or created before its subfolders, because
            // clearDirectory creates only one directory level with mkdir.
            clearDirectory(checkDir);
            clearDirectory(checkDir + "/app_saved_state");
            clearDirectory(checkDir + "/shared_prefs");
            try {
                // Trial extraction into the scratch folder. It needs the subfolders created above,
                // since restoreProfiles writes entries such as "shared_prefs/x.xml" without
                // creating parent folders. A wrong key or a damaged archive throws here, before
                // any live folder is touched.
                restoreProfiles(backupFile, new File(checkDir));
                // The live folders are emptied and extracted again only after the trial succeeded;
                // removing their old files first drops any file the backup does not contain.
                clearDirectory(dataDir + "/app_saved_state");
                clearDirectory(dataDir + "/shared_prefs");
                restoreProfiles(backupFile, dataFolder);
            } catch (IOException | GeneralSecurityException e) {
                // When the trial or the live extraction fails, a "corrupted file" toast is shown
                // and the method carries on with cleanup and reloading.
                int messageId = R.string.corrupted_file;
                try {
                    // With no tracked activity the call throws NullPointerException, which is
                    // caught so the missing toast does not stop the restore.
                    AppHost activity = ActivityTracker.currentActivity;
                    activity.runOnUiThread(new ToastShower(manager, activity, "", messageId, 0));
                } catch (NullPointerException e1) {
                    e1.getMessage();
                }
                e.getMessage();
            }
            // The scratch copy is not kept.
            clearDirectory(checkDir + "/app_saved_state");
            clearDirectory(checkDir + "/shared_prefs");
            // The restored XML file is read back into the SharedPreferences editor so in-memory
            // values match the files now on disk.
            manager.restoreSharedPrefsFromXml();
            // Expects the current profile in "name@theme" form, e.g. "Main@4th Street" splits into
            // "Main" and "4th Street"; element [1] is read without a check.
            String[] nameAndTheme = manager.getCurrentProfile().split("[@]");
            VireJNI.eventConfigurationChange("theme", nameAndTheme[1]);
            // Passing true as the last argument makes applyProfile send the apply event even
            // though this profile is already stored as current.
            manager.applyProfile(nameAndTheme[0], nameAndTheme[1], false, true);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public final void start(ActivityTracker activityHost) throws Throwable {
        // Assigned first because getCurrentProfile and renameProfile below read host.context.
        this.host = activityHost;
        activityHost.addListener("vire.profile", this);
        // Created here, so getFirstPendingProfile, profileExists, addPresetProfile and
        // addPendingProfile throw NullPointerException if called before start.
        pendingProfiles = new ArrayList<>();

        // A current profile without "@" has no theme yet; it gets the "4th Street" theme.
        String currentProfile = getCurrentProfile();
        // An empty current profile skips the migration. A value without "@" such as "Main" becomes
        // "Main@4th Street", and renameProfile keeps only that entry in the profile list.
        if (currentProfile.length() > 0 && !currentProfile.contains("@")) {
            defaultProfile = currentProfile;

            currentProfile += "@4th Street";
            renameProfile(defaultProfile, currentProfile);

            // commit writes synchronously, so the following getCurrentProfile calls read the new
            // value.
            PreferenceManager.getDefaultSharedPreferences(host.context)
                    .edit().putString(PROFILE_CURRENT_KEY, currentProfile).commit();
            addPresetProfile("4th Street@4th Street");
            VireJNI.eventConfigurationChange("theme", "4th Street");
        }
        // From here on the current profile is either empty or contains "@", so element [1] is the
        // theme sent to the engine.
        if (!currentProfile.equals("")) {
            VireJNI.eventConfigurationChange("theme",
                    currentProfile.split("[@]")[1]
            );
        }
    }

    @Override
    public final void resume() { }

    @Override
    public final void stop() {
        // The listener is removed while host is still set; afterwards every method that reads
        // host.context fails until start runs again.
        host.removeListener("vire.profile", this);
        host = null;
    }

    @Override
    public final void pause() { }

    // Handles the profile actions sent by the engine.
    @Override
    public final void onAction(final String event, final EventPayload payload) {
        // Payload bytes are decoded with the platform default charset before JSON parsing.
        final String eventString = new String(payload.data);
        JSONObject eventObject;
        try {
            eventObject = new JSONObject(eventString);
            // optString yields "" for a missing action, so no branch matches and the event is
            // ignored.
            String stringEvent = eventObject.optString("action");

            // Only stores the new current profile and shows a toast; unlike applyProfile it sends
            // no apply event to the engine.
            if (stringEvent.contentEquals("set_current_profile")) {
                String profileNameSet = eventObject.getString("name");
                String newTheme = eventObject.getString("theme");
                int messageId = R.string.applying_profile;

                try {
                    AppHost currentActivity = ActivityTracker.currentActivity;
                    currentActivity.runOnUiThread(new ToastShower(this, currentActivity, profileNameSet, messageId, 0));
                } catch (NullPointerException e1) {
                    e1.getMessage();
                }

                // Stored as "name@theme", the same form applyProfile and getCurrentProfile use.
                PreferenceManager.getDefaultSharedPreferences(host.context).edit()
                        .putString(PROFILE_CURRENT_KEY, profileNameSet + "@" + newTheme).commit();

                // Called after the commit so the hook sees the new current profile; its body is
                // empty in this class.
                onProfileChanged();
            } else if (stringEvent.contentEquals("set_profile_count")) {
                // getInt throws JSONException when "count" is missing or not numeric, which the
                // catch below swallows, leaving the old value.
                profileCount = eventObject.getInt("count");
            }

            // Applies a known profile, or registers a new one and asks the engine to create its user theme.
            else if (stringEvent.contentEquals("set_profile")) {
                String input = eventObject.getString("name");
                // The name must contain "@": "Main@Night" gives name "Main" and theme "Night", and
                // split[1] is read without a check.
                String[] split = input.split("[@]");

                // The theme is announced before either branch, so the engine switches theme
                // whether the profile is applied or created.
                VireJNI.eventConfigurationChange("theme", split[1]);

                // The match is on the full "name@theme" string, so the same name with another
                // theme counts as a new profile.
                if (containsProfileName(input)) {
                    // No file removal and no override, so a profile that is already current
                    // produces only the theme event above.
                    applyProfile(split[0], split[1], false, false);
                } else {
                    // The name goes into the stored list before the engine is asked to create the
                    // theme; the current profile key is not changed here.
                    addProfileName(input);
                    JSONObject jo = new JSONObject();
                    jo.put("name", split[0]);
                    jo.put("theme", split[1]);

                    EventBus.sendTextEvent("vire.create_user_theme",
                            42, jo.toString());
                }
            }
        } catch (JSONException e) {
            // Any malformed payload or missing field ends the action silently.
            e.getMessage();
        }
    }

    // Reads the default shared preferences XML file and writes its values back through an editor.
    final void restoreSharedPrefsFromXml() throws Throwable {
        // Every exception except those rethrown as Throwable by the reflective calls is swallowed
        // by the catch at the end, so a failed reload leaves the preferences unchanged.
        try {
            Context context = host.context;
            Class contextClass = Class.forName(decodeString(VireProfileManager.ENCODED_TABLE[94] - 1,
                    VireProfileManager.ENCODED_TABLE[25],
                    VireProfileManager.ENCODED_TABLE[7])
            );
            Object applicationInfoObject;
            try {
                applicationInfoObject = contextClass
                        .getMethod(decodeString(VireProfileManager.ENCODED_TABLE[116],
                                144, VireProfileManager.ENCODED_TABLE[128]), new Class[]{})
                        .invoke(context, new Object[]{});
            } catch (Throwable throwable) {
                throw throwable.getCause();
            }
            // Reads the public dataDir field of the object obtained above to find the app's data
            // directory.
            String dataDir = (String) Class.forName(decodeString(VireProfileManager.ENCODED_TABLE[91],
                    187, VireProfileManager.ENCODED_TABLE[7]))
                    .getField("dataDir").get(applicationInfoObject);

            String packageName;
            try {
                // getPackageName is invoked reflectively; the result names the file backing the
                // default shared preferences.
                packageName = (String) Class.forName(decodeString(VireProfileManager.ENCODED_TABLE[94] - 1,
                        VireProfileManager.ENCODED_TABLE[25],
                        VireProfileManager.ENCODED_TABLE[7]))
                        .getMethod("getPackageName",
                                new Class[]{})
                        .invoke(context, new Object[]{});
            } catch (Throwable th) {
                throw th.getCause();
            }
            // Default shared preferences live in "<package>_preferences.xml" under shared_prefs,
            // e.g. "/data/…/shared_prefs/app.pkg_preferences.xml".
            File file = new File(dataDir + "/shared_prefs/", packageName + "_preferences.xml");
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(host.context).edit();
            // Cleared first, so no value held in memory from before the restore is written back.
            edit.clear();
            InputStream fileInputStream = new FileInputStream(file);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Rejects documents that contain a DOCTYPE declaration when the parser supports
                // this feature.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Not every parser supports this feature.
                e.getMessage();
            }
            // Walks only the direct children of the root element; the stream is closed right after
            // parsing because the DOM is fully in memory.
            Node currentItemNode = factory.newDocumentBuilder().parse(fileInputStream).getDocumentElement().getFirstChild();
            fileInputStream.close();
            while (currentItemNode != null) {
                // Whitespace text nodes between entries are skipped by this element check.
                if (currentItemNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element currentItemElement = (Element) currentItemNode;
                    String name = currentItemElement.getNodeName();
                    String key = currentItemElement.getAttribute("name");
                    // The tag name picks the type. A "string" entry takes its text content; the
                    // others read the value attribute, e.g. <int name="n" value="3"/> becomes
                    // putInt("n", 3). Other tags are not re-added and, since the editor was
                    // cleared, are dropped on commit.
                    if (name.equals("string")) {
                        edit.putString(key, currentItemElement.getTextContent());
                    } else if (name.equals("boolean")) {
                        // Any value other than exactly "true" stores false.
                        edit.putBoolean(key, currentItemElement.getAttribute("value").equals("true"));
                    } else if (name.equals("int")) {
                        // A non-numeric value throws NumberFormatException, which skips the commit
                        // below, so the clear is not applied either.
                        edit.putInt(key, Integer.parseInt(currentItemElement.getAttribute("value")));
                    } else if (name.equals("float")) {
                        edit.putFloat(key, Float.parseFloat(currentItemElement.getAttribute("value")));
                    } else if (name.equals("long")) {
                        edit.putLong(key, Long.parseLong(currentItemElement.getAttribute("value")));
                    }
                }
                currentItemNode = currentItemNode.getNextSibling();
            }
            // All values are written in one commit; an exception anywhere earlier leaves the
            // stored preferences as they were.
            edit.commit();
        } catch (Exception exception) {
            exception.getMessage();
        }
    }

    // Deletes all files in a directory, or creates the directory if it does not exist.
    static void clearDirectory(String p_directory) {
        // Clears only the direct entries; File.delete fails on a non-empty subdirectory, and that
        // failure is ignored.
        File directory = new File(p_directory);
        if (directory.exists()) {
            File[] current_files = directory.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read, in which
            // case nothing is deleted.
            if (current_files == null) {
                return;
            }
            for (int i = 0; i < current_files.length; i ++) {
                current_files[i].delete();
            }
        } else {
            // mkdir creates only the last path element and fails silently if the parent is
            // missing.
            directory.mkdir();
        }
    }

    // Stores the given profile as the only and current profile if no profile list exists yet.
    public void registerProfile(String profileName)
    {
        // Runs only when no profile list exists yet; later calls do nothing, even with a different
        // name.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(host.context);
        if (!preferences.contains(PROFILE_NAMES_KEY)) {
            SharedPreferences.Editor editor = preferences.edit();
            JSONArray profileNames = new JSONArray();
            profileNames.put(profileName);
            editor.putString(PROFILE_NAMES_KEY, profileNames.toString());
            editor.putString(PROFILE_CURRENT_KEY, profileName);
            editor.commit();
        }
    }

    // Returns the stored profile names, or null if they cannot be read.
    private JSONArray getProfileNames() {
        JSONArray existingProfileNames = null;
        try {
            SharedPreferences savedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(host.context);
            // A missing key yields "[]" and so an empty array; null is returned only when the
            // stored string is not a JSON array.
            String savedProfileNames = savedPreferences
                    .getString(PROFILE_NAMES_KEY, "[]");
            existingProfileNames = new JSONArray(savedProfileNames);
        } catch (Exception e1) {
            e1.getMessage();
        }
        return existingProfileNames;
    }

    // Returns the stored preset profile names, or null if they cannot be read.
    private JSONArray getPresetProfiles() {
        JSONArray presetProfiles = null;
        try {
            SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
            String presetProfileString = savedPreferences.getString(PRESET_PROFILES_KEY, "[]");
            presetProfiles = new JSONArray(presetProfileString);
        } catch (Exception exception) {
            exception.getMessage();
        }
        return presetProfiles;
    }

    // Returns name and theme of the first stored profile, or null if there is none.
    public final JSONObject getFirstProfile() {
        JSONObject result = null;
        JSONArray existingProfileNames = getProfileNames();
        // Uses the first entry in stored order; a null or empty list returns null.
        if (existingProfileNames != null && existingProfileNames.length() > 0) {
            try {
                // The object is created before parsing, so a JSONException while reading the entry
                // returns a partly filled object instead of null.
                result = new JSONObject();
                // Expects "name@theme", e.g. "Main@Night" gives name "Main" and theme "Night".
                String[] nameAndTheme = existingProfileNames.getString(0).split("[@]");
                result.put("name", nameAndTheme[0]);
                result.put("theme", nameAndTheme[1]);
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return result;
    }

    // Profiles that are not stored as presets yet.
    private ArrayList<String> pendingProfiles = null;

    // Gets the first pending profile, or null if there is none.
    public final JSONObject getFirstPendingProfile()
    {
        JSONObject result = null;
        // Uses pendingProfiles, which exists only after start.
        if (pendingProfiles.size() > 0) {
            try {
                result = new JSONObject();
                String[] nameAndTheme = pendingProfiles.get(0).split("[@]");
                result.put("name", nameAndTheme[0]);
                result.put("theme", nameAndTheme[1]);
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return result;
    }

    // Checks if the specified profile name is in the list.
    private boolean containsProfileName(String profileName) {
        // Compares the full "name@theme" string: with ["Main@Night"] stored, "Main@Night" matches
        // but "Main@Day" does not.
        JSONArray existingProfileNames = getProfileNames();
        if (existingProfileNames != null) {
            for (int i = 0; i < existingProfileNames.length(); i++) {
                try {
                    if (existingProfileNames.getString(i).equals(profileName)) {
                        return true;
                    }
                } catch (JSONException e) {
                    // An unreadable entry is skipped and the search continues with the next one.
                    e.getMessage();
                }
            }
        }
        return false;
    }

    // Checks if a stored or pending profile has the given name (without theme).
    public final boolean profileExists(String profileName) {
        // Compares only the part before "@": with ["Main@Night"] stored, profileExists("Main") is
        // true for any theme.
        JSONArray existingProfileNames = getProfileNames();
        try {
            if (existingProfileNames != null) {
                for (int i = 0; i < existingProfileNames.length(); i++) {
                    String[] nameAndTheme = existingProfileNames.getString(i).split("[@]");
                    if (nameAndTheme[0].equals(profileName)) {
                        return true;
                    }
                }
            }
            // Pending profiles count as existing too, so a name waiting for preset registration
            // cannot be reused.
            for (int i = 0; i < pendingProfiles.size(); i++) {
                String[] nameAndTheme = pendingProfiles.get(i).split("[@]");
                if (nameAndTheme[0].equals(profileName)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * Exact "name@theme" match against the stored preset list; pending profiles are not counted.
     */
    public boolean isPresetProfile(String profileName) {
        return this.hasPresetProfile(profileName);
    }

    // Checks if the given profile is in the preset profile list.
    private boolean hasPresetProfile(String profileName) {
        try {
            SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
            // Reads the preference directly; malformed JSON ends in the catch and returns false.
            String listString = savedPreferences.getString(PRESET_PROFILES_KEY, "[]");
            final JSONArray localProfileNames = new JSONArray(listString);
            for (int i = 0; i < localProfileNames.length(); i++) {
                final String value = localProfileNames.getString(i);
                if (value.equals(profileName)) {
                    return true;
                }
            }
        } catch (JSONException e1) {
            e1.getMessage();
        }
        return false;
    }

    // Creates the AES cipher used for the backup archive in the given mode.
    private static Cipher createCipher(int mode) throws Throwable {
        // The key bytes come from the string in the platform default charset; AES accepts only
        // 16-, 24- or 32-byte keys, otherwise initialization throws.
        String mKey = "REPLACE_WITH_KEY";
        byte[] keyBytes = mKey.getBytes();
        Cipher cipher = null;
        Object keySpec;
        try {
            // Builds the key object reflectively from a class whose name decodeString yields,
            // passing the key bytes and the algorithm name "AES".
            Class keySpecClass = Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[29] + 1,
                    VireProfileManager.ENCODED_TABLE[44],
                    VireProfileManager.ENCODED_TABLE[14]));
            Object[] keySpecArgs = new Object[2];
            keySpecArgs[0] = keyBytes;
            keySpecArgs[1] = "AES";
            keySpec = keySpecClass.getDeclaredConstructor(byte[].class, String.class).newInstance(keySpecArgs);
        } catch (Throwable th) {
            throw th.getCause();
        }
        Object ivSpec;
        try {
            Class ivSpecClass = Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[50],
                    VireProfileManager.ENCODED_TABLE[207], VireProfileManager.ENCODED_TABLE[14]));
            // Every call builds the same 16 bytes, matching the AES block size CBC needs, so an
            // archive written by exportProfiles decrypts with restoreProfiles.
            Object[] ivSpecArgs = {new byte[]{8, 3, 2, 2, 1, 2, 4, 3, 8, 14, 10, 11, 2, 15, 14, 15}};
            ivSpec = ivSpecClass.getDeclaredConstructor(byte[].class).newInstance(ivSpecArgs);
        } catch (Throwable th2) {
            throw th2.getCause();
        }
        try {
            try {
                Class cipherClass = Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[12],
                        -VireProfileManager.ENCODED_TABLE[10],
                        VireProfileManager.ENCODED_TABLE[14]));
                Object[] getInstanceArgs = new Object[2];
                // Requests AES in CBC mode with PKCS5 padding from the provider named "BC"; if
                // that provider is not installed the failure surfaces as the cause rethrown below.
                getInstanceArgs[0] = "AES/CBC/PKCS5Padding";
                getInstanceArgs[1] = "BC";
                cipher = (Cipher) cipherClass.getMethod(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[35], 177, VireProfileManager.ENCODED_TABLE[128]), String.class, String.class).invoke(null, getInstanceArgs);
            } catch (Throwable th3) {
                throw th3.getCause();
            }
            try {
                Class cipherClass = Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[12], -VireProfileManager.ENCODED_TABLE[10], VireProfileManager.ENCODED_TABLE[14]));
                Object[] initArgs = new Object[3];
                // The mode (encrypt or decrypt) is boxed for the reflective call and unboxed to
                // match the int parameter.
                initArgs[0] = mode;
                initArgs[1] = keySpec;
                initArgs[2] = ivSpec;
                cipherClass.getMethod(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[7],
                        141, VireProfileManager.ENCODED_TABLE[117]),
                        int.class,
                        Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[116] - 1,
                                161,
                                VireProfileManager.ENCODED_TABLE[14]
                        )),
                        Class.forName(VireProfileManager.decodeString(37, 101, VireProfileManager.ENCODED_TABLE[14]))
                ).invoke(cipher, initArgs);
            } catch (Throwable t) {
                throw t.getCause();
            }
        } catch (GeneralSecurityException e4) {
            throw e4;
        }

        return cipher;
    }

    // Writes the files of the "app_saved_state" and "shared_prefs" subfolders into an encrypted zip archive.
    public static void exportProfiles(File sourceFolder, File destinationFile) throws Throwable {
        ZipOutputStream zipOutputStream = null;

        // The streams are stacked file ← cipher ← zip, so the whole zip byte stream is encrypted.
        // Closing the zip stream at the end also closes the cipher stream, which writes the final
        // padded block.
        Cipher c = createCipher(Cipher.ENCRYPT_MODE);
        CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(destinationFile), c);
        zipOutputStream = new ZipOutputStream(cos);
        // Only the "app_saved_state" and "shared_prefs" subfolders are archived, one level deep,
        // with entries named like "shared_prefs/app_preferences.xml" so restoreProfiles can
        // recreate the same relative paths.
        File[] fileArray = sourceFolder.listFiles();
        if (fileArray != null) {
            for (int i = 0; i < fileArray.length; i++) {
                if (fileArray[i].isDirectory()) {
                    if (fileArray[i].getName().equals("app_saved_state") || fileArray[i].getName().equals("shared_prefs")) {
                        File[] files = fileArray[i].listFiles();
                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                FileInputStream inputStream = new FileInputStream(files[j]);
                                // Each entry is opened before its bytes are written and closed
                                // right after.
                                zipOutputStream.putNextEntry(new ZipEntry(fileArray[i].getName() + "/" + files[j].getName()));
                                byte[] buffer = new byte[1024];
                                while (true) {
                                    int nRead = inputStream.read(buffer);
                                    // read returns -1 at end of file, so the loop ends on any
                                    // non-positive count.
                                    if (nRead <= 0) {
                                        break;
                                    }
                                    zipOutputStream.write(buffer, 0, nRead);
                                }
                                zipOutputStream.closeEntry();
                                inputStream.close();
                            }
                        }
                    }
                }
            }
        }
        zipOutputStream.close();
    }

    // Extracts an encrypted zip archive into the given directory.
    static void restoreProfiles(File zipArchive, File rootDirectory) throws Throwable {
        ZipInputStream zipInputStream = null;
        Cipher c = createCipher(Cipher.DECRYPT_MODE);
        // Mirrors exportProfiles: the file is decrypted first and the plaintext is read as a zip
        // stream.
        CipherInputStream cis = new CipherInputStream(new FileInputStream(zipArchive), c);
        zipInputStream = new ZipInputStream(cis);
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        while (true) {
            if (zipEntry == null) {
                break;
            }
            // The entry name is appended to the root path; parent folders are not created, so its
            // first path part such as "shared_prefs" must already exist under rootDirectory.
            File outputFile = new File(rootDirectory.getPath() + "/" + zipEntry.getName());
            // Skip entries that would be written outside the target directory.
            if (!outputFile.getCanonicalPath().startsWith(rootDirectory.getCanonicalPath() + File.separator)) {
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
                continue;
            }
            // An existing file with the same path is overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            while (true) {
                int nRead = zipInputStream.read(buffer);
                if (nRead <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, nRead);
            }
            zipInputStream.closeEntry();
            fileOutputStream.close();
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
    }

    // Add a profile name to the list of profile names.
    public final void addProfileName(String profileName) {
        SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
        SharedPreferences.Editor prefEditor = savedPreferences.edit();

        JSONArray profileNames = null;
        // Without the key the list starts empty; with a malformed value getProfileNames returns
        // null and the list also starts empty, replacing the old value.
        if (savedPreferences.contains(PROFILE_NAMES_KEY)) {
            profileNames = getProfileNames();
        }
        if (profileNames == null) {
            profileNames = new JSONArray();
        }
        // Appends without a duplicate check, so adding the same name twice stores it twice.
        profileNames.put(profileName);

        prefEditor.putString(PROFILE_NAMES_KEY, profileNames.toString()).commit();
    }

    // Adds the given name to the preset profiles and removes it from the pending ones.
    public void addPresetProfile(String name) {
        SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
        SharedPreferences.Editor prefEditor = savedPreferences.edit();

        JSONArray profileNames = null;
        if (savedPreferences.contains(PRESET_PROFILES_KEY)) {
            profileNames = getPresetProfiles();
        }
        if (profileNames == null) {
            profileNames = new JSONArray();
        }
        // Appends without a duplicate check, like addProfileName.
        profileNames.put(name);

        prefEditor.putString(PRESET_PROFILES_KEY, profileNames.toString()).commit();

        // The name leaves the pending list once it is stored as a preset; a name that was not
        // pending leaves the list unchanged.
        pendingProfiles.remove(name);
    }

    // Removes the specified profile name from the list of profile names.
    public final boolean removeProfileName(String profileName) {
        JSONArray profileNames = getProfileNames();
        SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
        // false is returned only when the stored list cannot be read; a name that is not in the
        // list still rewrites the list and returns true.
        if (profileNames != null) {
            ArrayList<String> newProfileNames = new ArrayList<String>();
            for (int i = 0; i < profileNames.length(); i++) {
                try {
                    newProfileNames.add(profileNames.getString(i));
                } catch (JSONException e1) {
                    e1.getMessage();
                }
            }
            // ArrayList.remove(Object) drops only the first matching entry, so duplicates beyond
            // the first stay.
            newProfileNames.remove(profileName);
            JSONArray newProfileNamesJSON = new JSONArray(newProfileNames);
            SharedPreferences.Editor editor = savedPreferences.edit();
            editor.putString(PROFILE_NAMES_KEY, newProfileNamesJSON.toString()).commit();
            return true;
        }
        return false;
    }

    // Deletes the saved state files of a profile.
    private void deleteProfileFiles(String profileName) throws Throwable {
        try {
            Context context = host.context;
            File filesDir;
            try {
                filesDir = (File) Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[94] - 1, VireProfileManager.ENCODED_TABLE[25], VireProfileManager.ENCODED_TABLE[7]))
                        .getMethod("getFilesDir", new Class[0])
                        .invoke(context, new Object[0]);
            }catch (Throwable th3) {
                throw th3.getCause();
            }
            if (filesDir == null) {
                return;
            }
            // The app_saved_state folder sits next to the files directory, reached through "..".
            String savedState = filesDir.getPath() + "/../app_saved_state";
            // Each profile may own three files, "<profile>.lua", ".lua.backup" and ".lua.temp";
            // delete just returns false for a missing file.
            File saveStateFile = new File(savedState, profileName + ".lua");
            File backupFile = new File(savedState, profileName + ".lua.backup");
            File tmpFile = new File(savedState, profileName + ".lua.temp");
            saveStateFile.delete();
            backupFile.delete();
            tmpFile.delete();
        } catch (Exception e4) {
            e4.getMessage();
        }
    }

    // Renames a profile; every other profile is removed from the list and its files are deleted.
    private void renameProfile(String oldProfile, String newProfile) throws Throwable {
        JSONArray profileNames = getProfileNames();
        SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
        if (profileNames!= null) {
            try {
                ArrayList<String> newProfileNames = new ArrayList<String>();
                for (int i = 0; i < profileNames.length(); i++) {
                    String profileName = profileNames.getString(i);

                    // Only oldProfile survives, under its new name. With ["Main", "Extra"],
                    // renameProfile("Main", "Main@4th Street") stores ["Main@4th Street"] and
                    // deletes the saved files of "Extra". If oldProfile is not in the list, the
                    // list becomes empty.
                    if (profileName.equals(oldProfile)) {
                        newProfileNames.add(newProfile);
                        continue;
                    }

                    // deleteProfileFiles swallows its own exceptions, so one failed deletion does
                    // not stop the loop.
                    deleteProfileFiles(profileName);
                }
                JSONArray newProfileNamesJSON = new JSONArray(newProfileNames);
                SharedPreferences.Editor editor = savedPreferences.edit();
                editor.putString(PROFILE_NAMES_KEY, newProfileNamesJSON.toString()).commit();
            } catch (JSONException e1) {
                e1.getMessage();
            }
        }
    }

    // Makes the given profile current and asks the engine to apply it.
    public final void applyProfile(String name, String theme, boolean hasRemoveFile, boolean overrideIsProfileCurrent) {
        String newProfileName = name + "@" + theme;
        SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
        // The stored current profile is read before it is overwritten below, so isProfileCurrent
        // reflects the state before this call.
        String currentProfileName = savedPreferences.getString(PROFILE_CURRENT_KEY, "");

        boolean isProfileCurrent = newProfileName.equals(currentProfileName);
        // Re-applying the current profile is skipped unless overrideIsProfileCurrent forces it, as
        // restoreBackup does.
        if (!overrideIsProfileCurrent && isProfileCurrent) {
            return;
        }

        // Shows a message naming the profile being applied.
        int messageId = R.string.applying_profile;
        try {
            AppHost currentActivity = ActivityTracker.currentActivity;
            currentActivity.runOnUiThread(new ToastShower(this, currentActivity, name, messageId, 0));
        } catch (NullPointerException e1) {
            e1.getMessage();
        }

        // The new current profile is committed before the event is sent, so getCurrentProfile
        // already returns it while the engine applies it.
        PreferenceManager.getDefaultSharedPreferences(host.context)
                .edit().putString(PROFILE_CURRENT_KEY, newProfileName).commit();

        // Uses the same preferences instance, so values committed earlier are visible here.
        boolean isHiddenStatusBar = savedPreferences.getBoolean(
                ENGINE_CONFIG_PREFIX + "hidden_status_bar", false);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("name", newProfileName);
            jsonObj.put("delete", hasRemoveFile);
            jsonObj.put("status_bar_hide", isHiddenStatusBar);
            // Is true only when a forced re-apply targets the profile that was already current.
            jsonObj.put("profile_current", isProfileCurrent);
        } catch(Exception e1) {
            e1.getMessage();
        }
        EventBus.sendTextEvent("vire.apply_profile", 42, jsonObj.toString());
    }

    // Copies a file.
    public static void copyFile(File sourceLocation, File targetLocation)
            throws IOException {
        // Copies in 1024-byte chunks; an existing target file is overwritten.
        InputStream in = new FileInputStream(sourceLocation);
        OutputStream out = new FileOutputStream(targetLocation);
        byte[] buff = new byte[1024];
        int len = 0;
        while ((len = in.read(buff)) > 0) {
            out.write(buff, 0, len);
        }
        in.close();
        out.close();
    }

    public String getProfileNamesJson() {
        SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
        // Returns null when the key is missing or unreadable, whereas getProfileNames returns an
        // empty array for a missing key.
        boolean hasProfile = savedPreferences.contains(PROFILE_NAMES_KEY);
        if(hasProfile) {
            JSONArray profileNames = getProfileNames();
            if (profileNames != null) {
                return profileNames.toString();
            }
        }

        return null;
    }

    // Exports all shared preferences except the profile lists as a JSON string.
    public String exportSettings() {
        // The result has the form {"settings": {"key": value, …}}, a single object keyed by
        // preference name.
        JSONObject targetFileObject = new JSONObject();

        JSONObject prefsObject = new JSONObject();
        SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(host.context);
        Map<String, ?> map = savedPreferences.getAll();
        for (String key : map.keySet()) {
            Object value = map.get(key);

            // Profile lists are not exported.
            if (key.equals(PROFILE_NAMES_KEY) | key.equals(PROFILE_CURRENT_KEY) | key.equals(PRESET_PROFILES_KEY)) {
                continue;
            }

            try {
                // Values of any other type, such as string sets, are skipped.
                if ((value instanceof String) || (value instanceof Integer) || (value instanceof Boolean) || (value instanceof Float)) {
                    prefsObject.put(key, value);
                } else if (value instanceof Long) {
                    // Long values are narrowed to int, keeping only the low 32 bits: 4294967297L
                    // becomes 1.
                    prefsObject.put(key, ((Long)value).intValue());
                }
            } catch(JSONException e1) {
                e1.getMessage();
            }
        }
        try {
            targetFileObject.put("settings", prefsObject);
        } catch(Exception e1) {
            e1.getMessage();
        }
        return targetFileObject.toString();
    }

    // Imports the given settings into the shared preferences and passes engine settings to the engine.
    // With 'custom' set, keys that are not OS-specific are stored with an engine config prefix.
    public void importSettings(
            String settingsJSON,
            boolean custom,
            boolean clearWallpaper) {
        JSONObject jsonObject = null;
        JSONArray settingsArray = null;
        try {
            // Expects {"settings": [{"key": …, "value": …, "restart": …}, …]}, an array of
            // objects, each naming one setting.
            jsonObject = new JSONObject(settingsJSON);
            settingsArray = jsonObject.getJSONArray("settings");
        } catch(JSONException e1) {
            e1.getMessage();
        }
        // A malformed document or a missing array returns before anything is written.
        if (settingsArray == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Read once here; it may be null, which the later steps check before using it.
        AppHost currentActivity = ActivityTracker.currentActivity;
        for (int i = 0; i < settingsArray.length(); i++) {
            JSONObject pair = null;
            String key = null;
            String strValue = null;
            Object value = null;
            boolean isRestartRequired = false;
            try {
                pair = settingsArray.getJSONObject(i);
                key = pair.getString("key");
                value = pair.get("value");
                // getString converts numbers and booleans to text, e.g. 3 becomes "3"; this text
                // is what the engine receives.
                strValue = pair.getString("value");
            } catch(Exception e1) {
                // Entries without key or value are skipped.
                continue;
            }
            try {
                // "restart" is optional and defaults to false when missing or not boolean.
                isRestartRequired = pair.getBoolean("restart");
            } catch (Exception e1) { }

            String prefKey = key;
            // With custom set, a key "fps" marked restart is stored as
            // "__engine_config_restart__fps", otherwise as "__engine_config__fps"; keys containing
            // the OS-specific prefix keep their name.
            if (custom && !key.contains(OS_SPECIFIC_PREFIX)) {
                prefKey = (isRestartRequired ? ENGINE_RESTART_PREFIX : ENGINE_CONFIG_PREFIX) + key;
            }

            // Called for every entry before the value is stored.
            AppHost.ensureReady();
            // The wallpaper value is not stored under prefKey. Instead its raw text, its resolved
            // config and an enabled flag are stored under OS-specific keys; the flag is false
            // while a reset is requested.
            if (key.equals("wallpaper")) {
                String wallpaperConfig =
                     WallpaperController.resolveEffect(strValue);
                prefEditor.putString(
                     OS_SPECIFIC_PREFIX + "wallpaper_key", strValue);

                if (prefEditor != null) {
                    prefEditor.putBoolean(OS_SPECIFIC_PREFIX +
                                          "wallpaper_config_enabled",
                                          (
                                          !WallpaperController.
                                          resetRequested)
                                          );
                }

                prefEditor.putString(OS_SPECIFIC_PREFIX + "wallpaper_config",
                                              wallpaperConfig
                                              );
                // Records the component of the live wallpaper set on the device, or "" when none
                // is set; without an activity the NullPointerException is caught and this step is
                // skipped.
                try {
                    AppHost activity = ActivityTracker.currentActivity;
                    WallpaperInfo wallpaperInfo = activity.
                                      wallpaperManager.getWallpaperInfo();
                    String currentWallpaper = "";
                    if (wallpaperInfo != null) {
                        ComponentName cn = wallpaperInfo.
                                           getComponent();
                        currentWallpaper = cn.flattenToString();
                    }
                    // Remembers the live wallpaper that is currently set on the device.
                    SharedPreferences.Editor wallpaperEditor = PreferenceManager.
                        getDefaultSharedPreferences(activity
                                                    .getApplicationContext()).edit();
                    wallpaperEditor.putString("android_current_wallpaper",
                                         currentWallpaper
                                         );
                    wallpaperEditor.commit();
                } catch (NullPointerException nptr) {
                }
            } else {
                try {
                    // Long values are narrowed to int and Double values to float, matching the
                    // types SharedPreferences can hold.
                    if(value instanceof String) {
                        prefEditor.putString(prefKey, (String)value);
                    } else if(value instanceof Integer) {
                        prefEditor.putInt(prefKey, (Integer)value);
                    } else if(value instanceof Long) {
                        prefEditor.putInt(prefKey, ((Long)value).intValue());
                    } else if(value instanceof Boolean) {
                        prefEditor.putBoolean(prefKey, (Boolean)value);
                    } else if(value instanceof Float || value instanceof Double) {
                        prefEditor.putFloat(prefKey, ((Number)value).floatValue());
                    }
                } catch(Exception e) {
                    e.getMessage();
                }
            }

            // Keys without the OS-specific prefix, including "wallpaper", go to the engine with
            // both engine prefixes stripped, e.g. "__engine_config__fps" becomes "fps".
            if (!key.contains(OS_SPECIFIC_PREFIX)) {
                String engineKey = key
                        .replace(ENGINE_CONFIG_PREFIX, "")
                        .replace(ENGINE_RESTART_PREFIX, "");
                if (currentActivity != null) {
                    currentActivity.settingsMap.put(engineKey, strValue);
                }
                VireJNI.eventConfigurationChange(
                        engineKey, strValue
                );
            } else if (key.equals(OS_SPECIFIC_PREFIX +"wallpaper_config_enabled") 
                       && (value instanceof Boolean)) {
               boolean wallpaperSet =	((Boolean)value).booleanValue();
               if (prefEditor != null) {
                   prefEditor.putBoolean(OS_SPECIFIC_PREFIX + 					"wallpaper_config_enabled", 					(!WallpaperController.resetRequested)? wallpaperSet : false); } }
        }
        // All entries are written in one commit after the loop.
        prefEditor.commit();

        // Notifies the engine only when the caller asks for it.
        if (clearWallpaper) {
            VireJNI.wallPaperUpdated();
        }

        if (currentActivity != null) {
            // Read after the commit, so it sees the flag written by this import.
            if (prefs.getBoolean(
                    OS_SPECIFIC_PREFIX + "wallpaper_config_enabled", false)) {
                // Whether or not the flag is set, the activity's wallpaper config is reset through
                // clearWallpaperConfig when a WallpaperController module is registered.
                WallpaperController wallpaperController = (WallpaperController)
                        ModuleRegistry.findModule("WallpaperController");
                if (wallpaperController != null) {
                    currentActivity.wallpaperConfig =
                            WallpaperController.clearWallpaperConfig();
                }
                return;
            } else {

                WallpaperController wallpaperController = (WallpaperController)
                        ModuleRegistry.findModule("WallpaperController");
                if (wallpaperController != null) {
                    currentActivity.wallpaperConfig =
                            WallpaperController.clearWallpaperConfig();
                }
            }
        }
    }

    // Called after the current profile has changed.
    public void onProfileChanged() {

    }

    // Gets the current profile name.
    public String getCurrentProfile() {
        SharedPreferences savedPreferences = PreferenceManager
                .getDefaultSharedPreferences(host.context);
        // Returns "" when no profile is stored; after start a non-empty value has the form
        // "name@theme".
        return savedPreferences.getString(PROFILE_CURRENT_KEY, "");
    }

    // Returns the profile name that was given the "4th Street" theme at startup, or "".
    public String getDefaultProfile() {
        return defaultProfile;
    }

    // Adds a profile to the list of pending profiles.
    public void addPendingProfile(String profileName) {
        // A profile already stored as a preset or already pending is not added again.
        if (!hasPresetProfile(profileName) && !pendingProfiles.contains(profileName)) {
            pendingProfiles.add(profileName);
        }
    }

    /**
     * host and pendingProfiles stay null until start is called.
     */
    public VireProfileManager() {
        super();
    }

    /**
     * The cast to the type parameter is erased, so the original throwable is thrown unwrapped even
     * if it is checked; the declared return type only lets callers write "throw
     * rethrowUnchecked(t)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable th) throws T {
        throw (T) th;
    }

    /**
     * decodeString reads consecutive entries as deltas between output bytes; other methods also
     * pass single entries as numeric arguments to it.
     */
    public static final byte[] ENCODED_TABLE = {31, -90, -41, -34, 16, -7, 17, 0, -3, -2, -51, 56, 15, 2, 9, -12, 12, 9, -67, 24, 47, 2, 9, -12, 22, -1, -6, 24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 72, 0, -8, 1, -50, 40, 21, 1, 18, -10, 18, -38, 29, 23, -35, 32, -8, 1, -6, 24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 24, 41, 10, -5, 0, 16, -6, 24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 72, 0, -8, 1, -50, 30, 48, -35, 20, 20, -14, 15, -5, 18, -12, 16, -28, 32, -8, 1, -6, 24, -18, -48, 72, -11, 1, 21, 0, -6, 14, 8, -72, 72, 0, -8, 1, -50, 22, 46, -2, 11, 6, -6, 14, -9, 8, -26, 20, 20, -14, 15, -5, 18, -12, 16, -28, 32, -8, 1, 8, -2, 14, 1, 18, -48, 50, 3, -1, 0, -3, 1, 22, -8, 9, 2, -34, 40, -5, 12, -6, 24, -18, -48, 72, -11, 1, 21, 0, -6, 14, 8, -72, 32, 29, 23, 1, 18, -40, 40, 8, 4, -16, 16, -8, 5, 16, -7, 17, 0, -3, -2, -51, 56, 15, 2, 9, -12, 12, 9, -67, 69, 0, -60, 22, 50, 3, -1, 0, -3, 1, 22, -8, 9, 2, -34, 40, -5, 12
        };

    // Decodes a string from ENCODED_TABLE.
    public static String decodeString(int length, int offset, int base) {
        // The output has length + 4 bytes. The first byte is base + 97, and each following byte k
        // adds table[offset + 4 + k] - 3 to the byte before it.
        int size = length + 4;
        byte[] table = VireProfileManager.ENCODED_TABLE;
        int tableIndex = offset + 4;
        int value = base + 97;
        int index = 0;
        byte[] buf = new byte[size];
        int last = size - 1;
        if (table == null) {
            value = value + last - 3;
        }
        while (true) {
            tableIndex++;
            // The cast keeps only the low 8 bits of the running value.
            buf[index] = (byte) value;
            if (index == last) {
                // This String constructor sets the high byte of each char to the given 0, so each
                // byte becomes the char with the same value from 0 to 255.
                return new String(buf, 0);
            }
            index++;
            value = value + table[tableIndex] - 3;
        }
    }

}
