package com.ralnoro.taglib.flex;

import java.util.Locale;
import java.util.ResourceBundle;

public class RB
{
    // The tag library's message bundle (messages.properties beside this class).
    private static final String BUNDLE_NAME = "com.ralnoro.taglib.flex.messages";

    public static String getStringResource( String prefix, String key, Locale locale )
    {
        // The key is prefix and key joined with no separator; a missing bundle or key throws
        // MissingResourceException.
        return ResourceBundle.getBundle( BUNDLE_NAME, locale ).getString( prefix + key );
    }
}
