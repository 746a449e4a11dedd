// Stand-in for the platform's preferences service: the preferences come from the bean's config.
package com.ralnoro.svcs.prefs.client;

import java.util.HashMap;
import java.util.Map;

public class SASPreferences
{
    private Map<String,String> preferences = new HashMap<String,String>();

    public void setPreferences( Map<String,String> preferences )
    {
        this.preferences = preferences;
    }

    public String getPreference( String key, String defaultValue )
    {
        String value = preferences.get( key );
        return ( value != null ) ? value : defaultValue;
    }
}
