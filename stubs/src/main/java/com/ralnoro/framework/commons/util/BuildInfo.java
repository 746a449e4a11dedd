// Stand-in for the platform's BuildInfo, which can't be had here: reads buildinfo.properties from the classpath.
package com.ralnoro.framework.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildInfo
{
    private final Properties properties = new Properties();

    public BuildInfo()
    {
        InputStream input = BuildInfo.class.getResourceAsStream( "/buildinfo.properties" );
        if ( input == null )
        {
            throw new IllegalStateException( "No buildinfo.properties on the classpath." );
        }
        try
        {
            try
            {
                properties.load( input );
            }
            finally
            {
                input.close();
            }
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Cannot read buildinfo.properties.", e );
        }
    }

    public String getApplicationDataValue( String key )
    {
        return properties.getProperty( key );
    }

    public String getHotfix()
    {
        return properties.getProperty( "hotfix" );
    }

    public String getBuildId()
    {
        return properties.getProperty( "build_id" );
    }

    public String getBranch()
    {
        return properties.getProperty( "branch" );
    }
}
