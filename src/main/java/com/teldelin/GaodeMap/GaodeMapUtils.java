/*
 * Loads a bundled POI code table from the app assets into a map of key to code, and builds a
 * "|"-joined string of the distinct first segments of those keys. init must run with a Context
 * before getInstance returns anything but null, and each init call replaces the shared instance
 * and rereads the asset. The lookups then only read the data filled in during construction.
 */
package com.teldelin.GaodeMap;

import android.content.Context;

import com.teldelin.TeldelinUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GaodeMapUtils {

    private static GaodeMapUtils sInstance;
    private Map<String, String> mPoiCodes;
    private String mCategory;

    public static GaodeMapUtils getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        sInstance = new GaodeMapUtils(context);
    }

    private GaodeMapUtils(final Context context) {
        initPoiCodes(context);
    }

    /**
     * Reads the whole asset into one string; readLine strips line breaks, so the lines are joined
     * with no separator. Any exception is printed and swallowed: a read failure leaves mPoiCodes
     * null, a JSON parse failure leaves it empty, and mCategory stays null in both cases.
     */
    private void initPoiCodes(Context context) {
        BufferedReader br = null;
        try {
            InputStream is = context.getAssets().open("poi_code.json");
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            mPoiCodes = new HashMap<>();
            JSONObject json = new JSONObject(sb.toString());
            Iterator<String> keys = json.keys();

            Set<String> categories = new HashSet<>();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.getString(key);
                mPoiCodes.put(key, value);
                // The category is the text before the first ';', so a key such as
                // "Food;Restaurant" adds "Food". The HashSet drops repeats, and it makes the
                // category order in mCategory unspecified.
                categories.add(key.split(";")[0]);
            }
            sb = new StringBuilder();
            for (String category : categories) {
                sb.append(category).append("|");
            }
            // Cuts the trailing "|". For an empty JSON object the builder is empty, so
            // substring(0, -1) throws, the exception is caught, and mCategory stays null.
            mCategory = sb.substring(0, sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TeldelinUtils.closeQuietly(br);
        }
    }

    public Map<String, String> getPoiCodes() {
        return mPoiCodes;
    }

    /**
     * Unknown keys give an empty string, not null.
     */
    public String getPoiCode(String typeDes) {
        if (mPoiCodes.containsKey(typeDes)) {
            return mPoiCodes.get(typeDes);
        }
        return "";
    }

    public String getCategory() {
        return mCategory;
    }

}
