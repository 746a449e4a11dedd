package com.ralnoro.flex.servlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;

/**
 * The map is static and shared by all request threads; ConcurrentHashMap rejects null keys and
 * values.
 */
public class CrossDomainProxyServlet extends HttpServlet
{
    // The internal url that stands behind each external url.
    public static final Map<String,String> internalURIs = new ConcurrentHashMap<String,String>();
}
