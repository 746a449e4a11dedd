// Stand-in for the platform's licence server, which is not rebuilt here: it always refuses.
package com.ralnoro.svcs.validation.client;

public class RefusingSystemValidationService implements SystemValidationServiceInterface
{
    public SASSite getSiteInformation()
    {
        throw new IllegalStateException( "No licence server is reachable: the site information is refused." );
    }
}
