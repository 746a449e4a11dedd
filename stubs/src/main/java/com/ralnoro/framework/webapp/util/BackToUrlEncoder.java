// Stand-in for the platform's BackToUrlEncoder, which can't be had here:
// reads the back-to links from the backToLabel, backToUrl and backToDescr query parameters.
package com.ralnoro.framework.webapp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class BackToUrlEncoder
{
    public List<String> decodeBackToLabels( String queryString )
    {
        return decodeParameter( queryString, "backToLabel" );
    }

    public List<String> decodeBackToUrls( String queryString )
    {
        return decodeParameter( queryString, "backToUrl" );
    }

    public List<String> decodeBackToDescrs( String queryString )
    {
        return decodeParameter( queryString, "backToDescr" );
    }

    // The decoded values of the named parameter, in the order they stand in the query.
    private static List<String> decodeParameter( String queryString, String name )
    {
        List<String> values = new ArrayList<String>();
        if ( queryString == null || queryString.length() == 0 )
        {
            return values;
        }
        try
        {
            for ( String pair : queryString.split( "&" ) )
            {
                int index = pair.indexOf( '=' );
                if ( index > 0 && URLDecoder.decode( pair.substring( 0, index ), "UTF-8" ).equals( name ) )
                {
                    values.add( URLDecoder.decode( pair.substring( index + 1 ), "UTF-8" ) );
                }
            }
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new IllegalStateException( e );
        }
        return values;
    }
}
