// Stand-in for the platform's identity user, which can't be had here.
package com.ralnoro.svcs.identity.client;

public class User
{
    private final String displayName;

    public User( String displayName )
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
