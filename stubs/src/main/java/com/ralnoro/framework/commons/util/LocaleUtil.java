// Stand-in for the platform's LocaleUtil, which can't be had here.
package com.ralnoro.framework.commons.util;

import java.util.Locale;

public class LocaleUtil
{
    // Parses "en", "en_US" or "en-US" into a Locale.
    public static Locale getLocaleFromString( String localeString )
    {
        String[] parts = localeString.trim().split( "[_-]", 3 );
        return new Locale( parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "" );
    }
}
