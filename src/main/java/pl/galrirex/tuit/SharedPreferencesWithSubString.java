/*
 * Wraps the default SharedPreferences of the given context; reads pass straight through, except
 * getString, which drops one leading "!" from the stored text. Writes go through edit(), so values
 * are stored unchanged.
 */
package pl.galrirex.tuit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesWithSubString
{
    Context context;
    public SharedPreferences preferences;

    public SharedPreferencesWithSubString(Context context)
    {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String name, String defValue)
    {
        String value = preferences.getString(name, defValue);

        // Example: a stored "!abc" is returned as "abc" and "!!x" as "!x"; a null default stays
        // null.
        if (value != null && value.startsWith("!"))
            value = value.substring(1);

        return value;
    }

    public SharedPreferences.Editor edit()
    {
        return preferences.edit();
    }

    public int getInt(String name, int defValue)
    {
        return preferences.getInt(name, defValue);
    }

    public boolean getBoolean(String name, boolean defValue)
    {
        return preferences.getBoolean(name, defValue);
    }
}
