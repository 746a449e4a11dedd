// Stand-in for the platform's ServletUtil, which can't be had here.
package com.ralnoro.svcs.webapp.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil
{
    // The web app's timeoutURL context-param (a path starting with /) below the request's context path.
    public static String getTimeoutUrl( HttpServletRequest request )
    {
        String timeoutURL = request.getServletContext().getInitParameter( "timeoutURL" );
        return ( timeoutURL != null ) ? request.getContextPath() + timeoutURL : null;
    }
}
