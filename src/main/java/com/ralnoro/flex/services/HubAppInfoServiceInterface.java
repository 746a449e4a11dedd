package com.ralnoro.flex.services;

// The service that gives the application switcher the information of the hub's applications.
public interface HubAppInfoServiceInterface
{
}
