// Stand-in for the platform's identity server: the display name of each user id comes from the bean's config.
package com.ralnoro.svcs.identity.client;

import java.util.HashMap;
import java.util.Map;

public class IdentityInformationService
{
    private Map<String,String> displayNames = new HashMap<String,String>();

    public void setDisplayNames( Map<String,String> displayNames )
    {
        this.displayNames = displayNames;
    }

    public User getUser( String userid )
    {
        return new User( displayNames.get( userid ) );
    }
}
