/*
 * Wraps SharedPreferences behind one cached instance per file name, and adds static helpers that
 * read and write an Activity's own preferences. getInstance maps the name "_common" to the app's
 * default preferences and any other name to a private file, then keeps the result in a static map
 * so later calls with the same name reuse it. Typed getters read directly from the store. Plain
 * put methods commit on the calling thread, while the ...Asyn variants use apply() on API 9+ or
 * run commit() in an AsyncTask. Every generic write goes through putSharedObject, which picks the
 * editor call by the value's runtime type and turns null into a removal.
 */
package com.cyvitro.girlsecret.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PreferenceManager
{
    /**
     * Chosen once in the constructor and never reassigned; every instance method reads or edits
     * this one store.
     */
    private final SharedPreferences mPreferences;
    /**
     * Cache of instances keyed by file name. Only the synchronized getInstance touches it, so two
     * threads asking for the same name get the same object. Entries are never removed.
     */
    private static Map<String, PreferenceManager> sInstanceMap = new HashMap<String, PreferenceManager>();

    private PreferenceManager(Context context, String name)
    {
        // The reserved name "_common" selects the default preferences file rather than a file
        // literally called _common, so getInstance(context) and getInstance(context, "_common")
        // return the same cached instance.
        if (name.equals("_common"))
        {
            this.mPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        }
        else
        {
            this.mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    public static PreferenceManager getInstance(Context context)
    {
        return getInstance(context, "_common");
    }

    public synchronized static PreferenceManager getInstance(Context context, String name)
    {
        // Blank names, as judged by StringUtil.isEmptyOrWhitespace, throw before the cache is
        // consulted, so no blank key ever enters sInstanceMap.
        if (StringUtil.isEmptyOrWhitespace(name))
        {
            throw new IllegalArgumentException("name is null.");
        }
        PreferenceManager pm = null;
        if (sInstanceMap.containsKey(name))
        {
            pm = sInstanceMap.get(name);
        }
        // Reached both when the name is absent and when its entry is null. Only the application
        // context is passed on, and the constructor keeps nothing but the SharedPreferences it
        // gets from it.
        if (pm == null)
        {
            pm = new PreferenceManager(context.getApplicationContext(), name);
            sInstanceMap.put(name, pm);
        }
        return pm;
    }

    /**
     * The SharedPreferences behind this name; utils.Pref reads and writes through it.
     */
    SharedPreferences getPreferences()
    {
        return mPreferences;
    }

    /**
     * Stores one value of any supported type (null removes the key) and commits.
     */
    void putSharedValue(String key, Object value)
    {
        Editor editor = mPreferences.edit();
        putSharedObject(editor, key, value);
        // commit() blocks until the write is persisted. Use the ...Asyn methods when the caller
        // should not wait.
        editor.commit();
    }

    public String getSharedString(String key, String defValue)
    {
        return mPreferences.getString(key, defValue);
    }

    public void putSharedString(String key, String value)
    {
        mPreferences.edit().putString(key, value).commit();
    }

    public void putSharedStringAsyn(String key, String value)
    {
        // Boxes the value and hands it to the shared asynchronous path. The int, long and boolean
        // Asyn methods below do the same.
        putSharedValueAsyn(key, value);
    }

    public int getSharedInt(String key, int defValue)
    {
        return mPreferences.getInt(key, defValue);
    }

    public void putSharedInt(String key, int value)
    {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void putSharedIntAsyn(String key, int value)
    {
        putSharedValueAsyn(key, value);
    }

    public long getSharedLong(String key, long defValue)
    {
        return mPreferences.getLong(key, defValue);
    }

    public void putSharedLong(String key, long value)
    {
        mPreferences.edit().putLong(key, value).commit();
    }

    public void putSharedLongAsyn(String key, long value)
    {
        putSharedValueAsyn(key, value);
    }

    public boolean getSharedBoolean(String key, boolean defValue)
    {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putSharedBoolean(String key, boolean value)
    {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void putSharedBooleanAsyn(String key, boolean value)
    {
        putSharedValueAsyn(key, value);
    }

    public void putSharedStringSet(String key, Set<String> values)
    {
        Editor editor = mPreferences.edit();
        // Goes through putSharedObject, so the set is stored natively on API 11+ and as one
        // comma-joined string below that. A null set removes the key.
        putSharedObject(editor, key, values);
        editor.commit();
    }

    public void putSharedStringSetAsyn(String key, Set<String> values)
    {
        putSharedValueAsyn(key, values);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Set<String> getSharedStringSet(String key, Set<String> defValues)
    {
        Set<String> set = null;
        // On API 11+ the platform stores string sets natively. On older platforms putSharedObject
        // wrote the set as one string joined with ",", and it is split back here with the same
        // separator. In that branch a missing key yields null rather than defValues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            set = mPreferences.getStringSet(key, defValues);
        }
        else
        {
            String storeValue = getSharedString(key, null);
            if (storeValue != null)
            {
                set = StringUtil.string2Set(storeValue, ",", false);
            }
        }
        return set;
    }

    @TargetApi(9)
    private void putSharedValueAsyn(final String key, final Object value)
    {
        // apply() exists from API 9. It updates the in-memory map at once and writes to disk in
        // the background. Older platforms instead run the same edit with commit() on an AsyncTask,
        // so the caller is not blocked either way.
        if (applySupported())
        {
            Editor editor = mPreferences.edit();
            putSharedObject(editor, key, value);
            editor.apply();
        }
        else
        {
            // key and value are captured as finals. In this path the edit is not even started
            // until doInBackground runs, so a read made right after the call can still return the
            // old value.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... params)
                {
                    Editor editor = mPreferences.edit();
                    putSharedObject(editor, key, value);
                    editor.commit();
                    return null;
                }
            };
            task.execute();
        }
    }

    @TargetApi(11)
    private void putSharedObject(Editor editor, String key, Object value)
    {
        // Null means remove. Boxed String, Boolean, Integer, Long and Float map to the matching
        // editor call. Any other type, such as Double, matches no branch, so nothing is written
        // for that key although the caller still commits.
        if (value == null)
        {
            editor.remove(key);
        }
        else if (value instanceof String)
        {
            editor.putString(key, (String) value);
        }
        else if (value instanceof Boolean)
        {
            editor.putBoolean(key, (Boolean) value);
        }
        else if (value instanceof Integer)
        {
            editor.putInt(key, (Integer) value);
        }
        else if (value instanceof Long)
        {
            editor.putLong(key, (Long) value);
        }
        else if (value instanceof Float)
        {
            editor.putFloat(key, (Float) value);
        }
        else if (value instanceof Set<?>)
        {
            // The element type is not checked; the cast assumes every element is a String.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                editor.putStringSet(key, (Set<String>) value);
            }
            else
            {
                Set<String> set = new HashSet<String>((Set<String>) value);
                // Pre-Honeycomb fallback: the whole set becomes one comma-separated string under
                // the same key, which getSharedStringSet splits again on read.
                editor.putString(key, StringUtil.join((Set<String>) value, ","));
            }
        }
    }

    public void removeShare(String... keys)
    {
        // All keys are removed in one editor and one commit. An empty keys array still commits an
        // empty edit.
        Editor editor = mPreferences.edit();
        for (String key : keys)
        {
            editor.remove(key);
        }
        editor.commit();
    }

    public static void remove(Activity ac, String... keys)
    {
        // The static helpers from here on use the Activity's own private preferences
        // (getPreferences(0)). That file is separate from every file reached through getInstance,
        // so keys written here are not visible through an instance and vice versa.
        Editor editor = ac.getPreferences(0).edit();
        for (String key : keys)
        {
            editor.remove(key);
        }
        editor.commit();
    }

    @TargetApi(9)
    public static void removeAsyn(final Activity ac, final String key)
    {
        // Same apply-or-AsyncTask choice as putSharedValueAsyn, here removing a single key from
        // the Activity's preferences.
        if (applySupported())
        {
            ac.getPreferences(0).edit().remove(key).apply();
        }
        else
        {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... params)
                {
                    ac.getPreferences(0).edit().remove(key).commit();
                    return null;
                }
            };
            task.execute();
        }
    }

    public static boolean getBoolean(Activity ac, String key, boolean defValue)
    {
        return ac.getPreferences(0).getBoolean(key, defValue);
    }

    public static void putBoolean(Activity ac, String key, boolean value)
    {
        SharedPreferences sp = ac.getPreferences(0);
        sp.edit().putBoolean(key, value).commit();
    }

    @TargetApi(9)
    public static void putBooleanAsyn(final Activity ac, final String key, final boolean value)
    {
        if (applySupported())
        {
            SharedPreferences sp = ac.getPreferences(0);
            sp.edit().putBoolean(key, value).apply();
        }
        else
        {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... params)
                {
                    SharedPreferences sp = ac.getPreferences(0);
                    sp.edit().putBoolean(key, value).commit();
                    return null;
                }
            };
            task.execute();
        }
    }

    public static long getLong(Activity ac, String key, long defValue)
    {
        return ac.getPreferences(0).getLong(key, defValue);
    }

    @TargetApi(9)
    public static void putLongAsyn(final Activity ac, final String key, final long value)
    {
        if (applySupported())
        {
            ac.getPreferences(0).edit().putLong(key, value).apply();
        }
        else
        {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... params)
                {
                    SharedPreferences sp = ac.getPreferences(0);
                    sp.edit().putLong(key, value).commit();
                    return null;
                }
            };
            task.execute();
        }
    }

    public static int getInt(Activity ac, String key, int defValue)
    {
        return ac.getPreferences(0).getInt(key, defValue);
    }

    public static void putInt(Activity ac, String key, int value)
    {
        SharedPreferences sp = ac.getPreferences(0);
        sp.edit().putInt(key, value).commit();
    }

    @TargetApi(9)
    public static void putIntAsyn(final Activity ac, final String key, final int value)
    {
        if (applySupported())
        {
            SharedPreferences sp = ac.getPreferences(0);
            sp.edit().putInt(key, value).apply();
        }
        else
        {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... params)
                {
                    SharedPreferences sp = ac.getPreferences(0);
                    sp.edit().putInt(key, value).commit();
                    return null;
                }
            };
            task.execute();
        }
    }

    public static String getString(Activity ac, String key, String defValue)
    {
        return ac.getPreferences(0).getString(key, defValue);
    }

    @TargetApi(9)
    public static void putStringAsyn(final Activity ac, final String key, final String value)
    {
        if (applySupported())
        {
            SharedPreferences sp = ac.getPreferences(0);
            sp.edit().putString(key, value).apply();
        }
        else
        {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... params)
                {
                    SharedPreferences sp = ac.getPreferences(0);
                    sp.edit().putString(key, value).commit();
                    return null;
                }
            };
            task.execute();
        }
    }

    /**
     * True from API 9 (Gingerbread), where Editor.apply() exists. If reading the version constants
     * throws NoClassDefFoundError, the answer stays false and callers take the AsyncTask path.
     */
    public static boolean applySupported()
    {
        boolean isSupport = false;
        try
        {
            isSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }
        catch (NoClassDefFoundError noClassDefFoundError)
        {

        }
        return isSupport;
    }
}
