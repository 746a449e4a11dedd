// Stand-in for the platform's user context: the capabilities a user holds, given per software component.
package com.ralnoro.services.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalUserContext implements UserContextInterface
{
    private final Map<String,List<String>> capabilities;
    private final Map<String,List<String>> inheritedCapabilities;

    public LocalUserContext( Map<String,List<String>> capabilities, Map<String,List<String>> inheritedCapabilities )
    {
        this.capabilities = capabilities;
        this.inheritedCapabilities = inheritedCapabilities;
    }

    public List<String> getCapabilities( String softwareComponent, boolean inherit )
    {
        List<String> result = new ArrayList<String>();
        if ( capabilities.containsKey( softwareComponent ) )
        {
            result.addAll( capabilities.get( softwareComponent ) );
        }
        if ( inherit && inheritedCapabilities.containsKey( softwareComponent ) )
        {
            result.addAll( inheritedCapabilities.get( softwareComponent ) );
        }
        return result;
    }
}
