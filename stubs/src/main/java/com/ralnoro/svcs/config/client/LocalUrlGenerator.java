// Stand-in for the platform's url generator: the root urls of each software component come from the bean's config.
package com.ralnoro.svcs.config.client;

import java.util.HashMap;
import java.util.Map;

public class LocalUrlGenerator implements UrlGeneratorInterface
{
    private Map<String,String> externalUrls = new HashMap<String,String>();
    private Map<String,String> internalUrls = new HashMap<String,String>();

    public void setExternalUrls( Map<String,String> externalUrls )
    {
        this.externalUrls = externalUrls;
    }

    public void setInternalUrls( Map<String,String> internalUrls )
    {
        this.internalUrls = internalUrls;
    }

    public String getRootExternalUrl( String softwareComponent )
    {
        return externalUrls.get( softwareComponent );
    }

    public String getRootInternalUrl( String softwareComponent )
    {
        return internalUrls.get( softwareComponent );
    }
}
