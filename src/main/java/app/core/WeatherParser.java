/*
 * Turns weather service JSON into plain holder objects. parseCurrentConditions fills one
 * CurrentConditions, and parseForecast fills a Forecast with five DailyForecast entries. Both use
 * IconInfo.setIcon to map the service's icon number to a smaller code, and Temperature to hold a
 * value with its unit flag. Both parsers swallow JSONException, so a caller always gets an object
 * back, filled only up to the first missing or mistyped field. The file also holds a view hit-test
 * helper and a check that compares CRC32 values of data read through reflection.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherParser {

    /**
     * Holds a value and its unit flag; isCelsius false means the degrees are Fahrenheit, as
     * parseForecast sets when the unit is "F".
     */
    public final class Temperature {
        boolean isCelsius;
        double degrees;
        private WeatherParser outer;

        public Temperature() {
        }

        public Temperature(WeatherParser outer) {
            this.outer = outer;
        }

        /**
         * Depth-first search for a clickable view under (targetX, targetY), given in the root's
         * coordinate space, where accumOffsetX/Y is where rootView's origin lies in that space.
         * Children are tried in index order, and each child's subtree comes before the child
         * itself, so deeper views win. The search stops at the first performClick that returns
         * true. It returns false for a root that is not a ViewGroup or when nothing handled the
         * click.
         */
        public static boolean clickViewAt(View rootView, int accumOffsetX,
                int accumOffsetY, int targetX, int targetY)
        {
            boolean handled = false;
            if (rootView instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) rootView;
                View child = null;

                int childCount = container.getChildCount();

                for (int i = 0; i < childCount && !handled; ++i) {
                    child = container.getChildAt(i);
                    if (child == null)
                        continue;

                    // The child's position in root space is the parent's offset plus the child's
                    // left/top in its parent; a parent offset of 100 and a child left of 20 give
                    // 120.
                    int childOffsetX = accumOffsetX + child.getLeft();
                    int childOffsetY = accumOffsetY + child.getTop();

                    handled = clickViewAt(child, childOffsetX, childOffsetY, targetX, targetY);
                    if (!handled) {
                        if (child != null && child.isClickable()) {
                            // All four edges are exclusive: with offset 100, left 20 and right 80,
                            // only x strictly between 120 and 180 hits, so x = 120 misses.
                            boolean hit = (childOffsetX < targetX) && (child.getRight() + accumOffsetX > targetX);
                            hit = hit && (childOffsetY < targetY) && (child.getBottom() + accumOffsetY > targetY);

                            if (hit)
                                handled = child.performClick();
                        }
                    }

                    child.getId();
                    child.getWidth();
                    child.getHeight();
                }
            }

            return handled;
    }

    }

    /**
     * Holds a mapped icon code and the service's phrase; the one-argument constructor sets code 0
     * and an empty phrase, but the outer classes use the empty constructor.
     */
    public final class IconInfo {
        private WeatherParser outer = null;
        int iconCode;
        String iconPhrase;

        public IconInfo() {
        }

        public IconInfo(WeatherParser outer) {
            this.outer = outer;
            iconCode = 0;
            iconPhrase = "";
        }

        public final void setIcon(int icon) {
            // Indexed by the service's icon number; several input numbers share one output code.
            final int[] iconMap = {
                0, 1, 2, 3, 3, 1, 4, 4, 4, 0,
                0, 15, 5, 10, 5, 11, 11, 11, 10,
                13, 13, 13, 13, 13, 13, 12, 12, 0,
                0, 12, 1, 13, 15, 16, 17, 17, 4,
                16, 4, 18, 18, 11, 11, 19, 19
            };
            // Icon numbers outside the table, negative ones included, map to 0 instead of
            // throwing.
            iconCode = (icon >= 0 && icon < iconMap.length) ? iconMap[icon] : 0;
        }
    }

    /**
     * Result of parseCurrentConditions; the one-argument constructor sets the defaults (key "0",
     * empty strings, not a GPS location) that callers see for fields the parser never reached.
     */
    public final class CurrentConditions {
        /**
         * Byte table read only by decodeString; each byte is a step between the codes of two
         * characters in a row.
         */
        private static final byte[] payload = {
            (byte) 248, (byte) 1, (byte) 8, (byte) 234, (byte) 42, (byte) 11, (byte) 3, (byte) 20, (byte) 225, (byte) 22, (byte) 7, (byte) 13, (byte) 251, (byte) 11, (byte) 3, (byte) 227, (byte) 49, (byte) 250, (byte) 6, (byte) 240, (byte) 22, (byte) 24, (byte) 249, (byte) 18, (byte) 251, (byte) 19, (byte) 2, (byte) 255, (byte) 0, (byte) 207, (byte) 58, (byte) 17, (byte) 4, (byte) 11, (byte) 246, (byte) 14, (byte) 11, (byte) 191, (byte) 26, (byte) 49, (byte) 4, (byte) 11, (byte) 246, (byte) 24, (byte) 1, (byte) 254, (byte) 14, (byte) 254, (byte) 18, (byte) 249, (byte) 253, (byte) 3, (byte) 12, (byte) 215, (byte) 60, (byte) 0, (byte) 246, (byte) 19, (byte) 248, (byte) 1, (byte) 8, (byte) 244, (byte) 26, (byte) 12, (byte) 8, (byte) 7, (byte) 252, (byte) 26, (byte) 240, (byte) 210, (byte) 64, (byte) 11, (byte) 196, (byte) 41, (byte) 20, (byte) 18, (byte) 251, (byte) 16, (byte) 3, (byte) 217, (byte) 39, (byte) 5, (byte) 7, (byte) 19, (byte) 5, (byte) 216, (byte) 40, (byte) 8, (byte) 254, (byte) 248, (byte) 1, (byte) 8, (byte) 231, (byte) 52, (byte) 252, (byte) 5, (byte) 18, (byte) 247, (byte) 5, (byte) 11
        };

        private WeatherParser outer;
        private boolean isValid;
        String mobileLink;
        String localizedName;
        String key;
        boolean gpsLocation;
        public Temperature temperature;
        public IconInfo weatherIcon;
        private double latestValue;
        private double peakValue;
        private double minValue;

        public CurrentConditions(WeatherParser outer) {
            this.outer = outer;
            latestValue = 0;
            peakValue = 0;
            minValue = 0;
            isValid = true;
            gpsLocation = false;
            mobileLink = "";
            localizedName = "";
            key = "0";
            // These use the empty constructors, so the outer field inside Temperature and IconInfo
            // stays null.
            temperature = outer.new Temperature();
            weatherIcon = outer.new IconInfo();
        }

        public CurrentConditions() {
        }

        // Returns 0 when every checked record matches its expected CRC32, otherwise the code of the failed check
        public static int verifyEnvironment(Context context) throws Throwable {
            // Each REQ_ constant is the code returned by one failed step; an IOException anywhere
            // gives REQ_IO.
            final int REQ_ASSETS = 1;
            final int REQ_RES = 2;
            final int REQ_SO_ARM = 3;
            final int REQ_EXTENSION = 5;
            final int REQ_CORE_MIN = 6;
            final int REQ_CORE_MAX = 7;
            final int REQ_IO = 8;
            try {
                Object source;
                // Every reflected call rethrows the cause of its exception, so an IOException from
                // the invoked method reaches the outer catch and gives REQ_IO rather than a
                // wrapper exception.
                try {
                    source = Class.forName(decodeString(-9, 23, -1)).getMethod(decodeString(-3, 6, -6))
                            .invoke(context);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                Object handle;
                try {
                    // Builds an instance of the decoded class from source and the string "r";
                    // every later reflected call acts on this handle.
                    handle = Class.forName(decodeString(0, 66, 0))
                            .getDeclaredConstructor(String.class, String.class).newInstance(source, "r");
                } catch (Throwable e) {
                    throw e.getCause();
                }
                long pos;
                try {
                    // A no-argument method's Long result minus 22 gives pos, which the next call
                    // passes to the method that takes a long.
                    pos = (Long) Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(2, 45, -18))
                            .invoke(handle) - 22L;
                } catch (Throwable e) {
                    throw e.getCause();
                }
                try {
                    Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(9, 97, -20), long.class)
                            .invoke(handle, pos);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                CRC32 crc = new CRC32();
                byte[] buf = new byte[8];
                try {
                    Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(8, 89, -15), byte[].class)
                            .invoke(handle, buf);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                crc.update(buf);
                // The first 8 bytes read must hash to this fixed value, or the check stops with
                // REQ_ASSETS.
                if (crc.getValue() != 2844092735L) {
                    return REQ_ASSETS;
                }
                int checksum;
                try {
                    // The short read is byte-swapped before use, so 0x0300 becomes 3. That count
                    // sets how many records the loop visits, and a swapped value of 0x8000 or more
                    // is negative, so the loop then runs zero times.
                    checksum = Short.reverseBytes((Short) Class.forName(decodeString(0, 66, 0))
                            .getMethod(decodeString(8, 58, -15)).invoke(handle));
                } catch (Throwable e) {
                    throw e.getCause();
                }
                try {
                    Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(9, 50, -15), int.class)
                            .invoke(handle, 6);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                int base;
                try {
                    base = (Integer) Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(8, 0, -17))
                            .invoke(handle);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                // The int read is byte-swapped the same way, for example 0x10000000 becomes 16,
                // and then passed to the long-taking method before the loop starts.
                long chunkOfsBase = Integer.reverseBytes(base);
                try {
                    Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(9, 97, -20), long.class)
                            .invoke(handle, chunkOfsBase);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                // offset stays -1 until the first record; that record's chunkOfs then becomes the
                // bound that every later record is compared with.
                long offset = -1;
                while (checksum-- > 0) {
                    try {
                        Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(8, 89, -15), byte[].class)
                                .invoke(handle, buf);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    // The reset happens only before the 8-byte read, so each record starts a fresh
                    // CRC here.
                    crc.reset();
                    crc.update(buf);
                    if (crc.getValue() != 1388741895L) {
                        return REQ_RES;
                    }
                    try {
                        Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(9, 50, -15), int.class)
                                .invoke(handle, 20);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    short nl;
                    try {
                        nl = (Short) Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(8, 58, -15))
                                .invoke(handle);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    // The name length is the swapped short; a swapped value with the high bit set
                    // is negative, and this allocation then throws NegativeArraySizeException.
                    byte[] nameBytes = new byte[Short.reverseBytes(nl)];
                    try {
                        Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(9, 50, -15), int.class)
                                .invoke(handle, 12);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    int offs;
                    try {
                        offs = (Integer) Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(8, 0, -17))
                                .invoke(handle);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    int chunkOfs = Integer.reverseBytes(offs);
                    try {
                        Class.forName(decodeString(0, 66, 0)).getMethod(decodeString(8, 89, -15), byte[].class)
                                .invoke(handle, nameBytes);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    // Since crc is not reset after the header check, the value compared below
                    // covers the 8 header bytes and the name together.
                    crc.update(nameBytes);
                    long value = crc.getValue();
                    // The first record must match this one value, or the result is REQ_SO_ARM; its
                    // chunkOfs then becomes the bound.
                    if (offset < 0) {
                        if (value != 3286905046L) {
                            return REQ_SO_ARM;
                        }
                        offset = chunkOfs;
                        continue;
                    }
                    // A record matching one of these three values must have chunkOfs at or above
                    // offset, or REQ_EXTENSION is returned. Any other record must lie from 0 to
                    // offset inclusive, giving REQ_CORE_MIN below and REQ_CORE_MAX above. With
                    // offset 5000, an unlisted record at 6000 returns 7 and a listed one at 4000
                    // returns 5.
                    if (value != 2305745111L && value != 4254087999L && value != 3845907709L) {
                        if (chunkOfs < 0) {
                            return REQ_CORE_MIN;
                        }
                        if (chunkOfs > offset) {
                            return REQ_CORE_MAX;
                        }
                        continue;
                    }
                    if (chunkOfs < offset) {
                        return REQ_EXTENSION;
                    }
                }
                // Reached only after every counted record has passed.
                return 0;
            } catch (IOException e) {
                return REQ_IO;
            }
        }

        /**
         * Builds length+24 characters: the first code is offset+106, and each next code is the
         * previous one plus payload[index] minus 5, with index going up by one each step. new
         * String(bytes, 0) uses only the low 8 bits of each code.
         */
        private static String decodeString(int offset, int index, int length) {
            int len = length + 24;
            int j = offset + 106;
            byte[] keys = payload;
            int i = 0;
            byte[] tmp = new byte[len];
            if (keys == null) {
                j = len + index++ - 5;
            }

            while (true) {
                tmp[i] = (byte) j;
                if (++i >= len) {
                    return new String(tmp, 0);
                }

                byte b = keys[index];
                index++;
                j = j + b - 5;
            }
        }
    }

    /**
     * days holds five null slots until parseForecast fills them; slots from the first failing
     * entry on stay null.
     */
    public final class Forecast {
        private WeatherParser outer = WeatherParser.this;
        String cityName = "";
        String key = "0";
        boolean gpsLocation = false;
        public DailyForecast[] days = new DailyForecast[5];
    }

    /**
     * One day of a Forecast. Its icons and temperatures are made from the enclosing parser and
     * hold defaults until parseForecast sets them.
     */
    public final class DailyForecast {
        long epochDate;
        private WeatherParser outer = WeatherParser.this;
        public IconInfo dayIcon = outer.new IconInfo();
        public IconInfo nightIcon = outer.new IconInfo();
        public Temperature minTemp = outer.new Temperature();
        public Temperature maxTemp = outer.new Temperature();
        String mobileLink = "";
    }

    /**
     * Fields are set in this order, and the first missing or mistyped key stops parsing, so later
     * fields keep their constructor defaults; the result is never null.
     */
    public final CurrentConditions parseCurrentConditions(JSONObject json) {
        CurrentConditions conditions = new CurrentConditions(this);
        try {
            conditions.weatherIcon.iconPhrase = json.getString("WeatherText");
            String url = json.getString("MobileLink");
            String ch = url.indexOf('?') != -1 ? "&" : "?";
            conditions.mobileLink = url + ch + "partner=PARTNER_ID";
            conditions.localizedName = json.getString("LocalizedName");
            conditions.key = json.getString("Key");
            conditions.gpsLocation = json.getBoolean("GPSLocation");
            int weatherIcon = json.getInt("WeatherIcon");
            conditions.weatherIcon.setIcon(weatherIcon);
            JSONObject temps = json.getJSONObject("Temperature");
            JSONObject data = temps.getJSONObject("Metric");
            // Only Metric is used, but a missing Imperial object still throws here, which leaves
            // degrees at 0 and isCelsius false.
            temps.getJSONObject("Imperial");
            conditions.temperature.degrees = data.getDouble("Value");
            conditions.temperature.isCelsius = true;
        } catch (JSONException e) {
        }
        return conditions;
    }

    /**
     * Needs at least five DailyForecasts entries; with fewer, getJSONObject throws at the first
     * absent index, so the earlier days are kept and the rest stay null. If the array itself is
     * missing, the city name, key and GPS flag stay at their defaults too.
     */
    public final Forecast parseForecast(JSONObject json) {
        Forecast forecast = new Forecast();
        DailyForecast day;
        try {
            JSONArray array = json.getJSONArray("DailyForecasts");

            forecast.cityName = json.getString("LocalizedName");
            forecast.key = json.getString("Key");
            forecast.gpsLocation = json.getBoolean("GPSLocation");
            for (int i = 0; i < 5; i++) {
                JSONObject jdf = array.getJSONObject(i);

                day = new DailyForecast();
                // EpochDate is read as an int and then widened to the long field.
                day.epochDate = jdf.getInt("EpochDate");

                JSONObject jd = jdf.getJSONObject("Day");

                day.dayIcon.iconPhrase = jd.getString("IconPhrase");
                day.dayIcon.setIcon(jd.getInt("Icon"));

                JSONObject jn = jdf.getJSONObject("Night");
                day.nightIcon.iconPhrase = jn.getString("IconPhrase");
                day.nightIcon.setIcon(jn.getInt("Icon"));

                JSONObject jt = jdf.getJSONObject("Temperature");

                JSONObject jtmin = jt.getJSONObject("Minimum");
                double tmin = jtmin.getDouble("Value");

                String minUnit = jtmin.getString("Unit");
                // Any unit other than exactly "F" counts as Celsius; the value is stored as given,
                // with no conversion.
                if (minUnit.equals("F")) {
                    day.minTemp.degrees = tmin;
                    day.minTemp.isCelsius = false;
                } else {
                    day.minTemp.degrees = tmin;
                    day.minTemp.isCelsius = true;
                }

                JSONObject jtmax = jt.getJSONObject("Maximum");
                double tmax = jtmax.getDouble("Value");

                String maxUnit = jtmax.getString("Unit");
                if (maxUnit.equals("F")) {
                    day.maxTemp.degrees = tmax;
                    day.maxTemp.isCelsius = false;
                } else {
                    day.maxTemp.degrees = tmax;
                    day.maxTemp.isCelsius = true;
                }

                String url = jdf.getString("MobileLink");
                String ch = url.indexOf('?') != -1 ? "&" : "?";
                day.mobileLink = url + ch + "partner=PARTNER_ID";

                // A day is stored only after all its fields have parsed, so a slot never holds a
                // half-filled entry.
                forecast.days[i] = day;
            }
        } catch (JSONException e) {
        }
        return forecast;
    }

    public WeatherParser() {
    }
}
