// Stand-in for the platform's user context type, which can't be had here.
package com.ralnoro.services.user;

import java.util.List;

public interface UserContextInterface
{
    // The user's capability ids for the software component; with inherit, those held through groups too.
    List<String> getCapabilities( String softwareComponent, boolean inherit );
}
