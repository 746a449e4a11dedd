// Stand-in for the platform's sign-in service, which is not rebuilt here: signs every request in
// as the user named by the init-param userid, with the capabilities given by the init-params
// capabilities and inheritedCapabilities ("Component=cap1,cap2;Other=cap3").
package com.ralnoro.services.user;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

public class SignInFilter implements Filter
{
    private UserDetails user;
    private UserContextInterface userContext;

    public void init( FilterConfig config )
    {
        user = User.withUsername( config.getInitParameter( "userid" ) ).password( "" ).authorities( new String[0] ).build();
        userContext = new LocalUserContext( parseCapabilities( config.getInitParameter( "capabilities" ) ),
                parseCapabilities( config.getInitParameter( "inheritedCapabilities" ) ) );
    }

    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        ((HttpServletRequest)request).getSession().setAttribute( "sasUserContext_s", userContext );
        SecurityContextHolder.getContext().setAuthentication( new UsernamePasswordAuthenticationToken( user, null, user.getAuthorities() ) );
        try
        {
            chain.doFilter( request, response );
        }
        finally
        {
            SecurityContextHolder.clearContext();
        }
    }

    public void destroy()
    {
    }

    private static Map<String,List<String>> parseCapabilities( String text )
    {
        Map<String,List<String>> capabilities = new HashMap<String,List<String>>();
        if ( text == null )
        {
            return capabilities;
        }
        for ( String component : text.split( ";" ) )
        {
            int index = component.indexOf( '=' );
            if ( index > 0 )
            {
                capabilities.put( component.substring( 0, index ).trim(), Arrays.asList( component.substring( index + 1 ).trim().split( "\\s*,\\s*" ) ) );
            }
        }
        return capabilities;
    }
}
