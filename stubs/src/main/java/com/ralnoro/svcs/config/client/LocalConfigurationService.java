// Stand-in for the platform's configuration server: the settings of each software component come from the bean's config.
package com.ralnoro.svcs.config.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LocalConfigurationService implements ConfigurationServiceInterface
{
    private Map<String,Properties> settings = new HashMap<String,Properties>();

    public void setSettings( Map<String,Properties> settings )
    {
        this.settings = settings;
    }

    public Properties getSettings( String name )
    {
        return settings.get( name );
    }

    public boolean isRegistered( String softwareComponent )
    {
        return settings.containsKey( softwareComponent );
    }
}
