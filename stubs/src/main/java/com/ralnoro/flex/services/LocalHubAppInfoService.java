// Stand-in for the hub's application info service, which is not rebuilt here.
package com.ralnoro.flex.services;

public class LocalHubAppInfoService implements HubAppInfoServiceInterface
{
}
