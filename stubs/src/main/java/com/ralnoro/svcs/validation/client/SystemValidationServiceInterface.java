// Stand-in for the platform's licensed-site service type, which can't be had here.
package com.ralnoro.svcs.validation.client;

public interface SystemValidationServiceInterface
{
    SASSite getSiteInformation();
}
