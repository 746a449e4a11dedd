// Stand-in for the platform's url generator type, which can't be had here.
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface
{
    String getRootExternalUrl( String softwareComponent );

    String getRootInternalUrl( String softwareComponent );
}
