// Stand-in for the platform's configuration service type, which can't be had here.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public interface ConfigurationServiceInterface
{
    Properties getSettings( String name );

    boolean isRegistered( String softwareComponent );
}
