/*
 * Builds one request's worth of web app around the real Spring configuration in src/main/webapp.
 * The constructor refreshes the XmlWebApplicationContext and registers it as the root context. It
 * also points the themes and theme designer at local folders and sets the sign-in filter's user
 * and capabilities. run passes the request through SignInFilter and, inside its chain, drives the
 * tag and its children through the JSP tag lifecycle, then returns the response body. Tests may
 * change the public fields before run; the fields are reused, so a second run on the same fixture
 * writes into the same response.
 */
package com.ralnoro.taglib.flex;

import com.ralnoro.services.user.SignInFilter;
import com.ralnoro.svcs.config.client.LocalUrlGenerator;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

// The web app as the container joins it for one request: its own Spring context, the sign-in filter and a page context.
public class WebAppFixture
{
    public final MockServletContext servletContext = new MockServletContext( "file:src/main/webapp", new DefaultResourceLoader() );
    /**
     * Loaded in the constructor from /WEB-INF/applicationContext.xml, resolved through the servlet
     * context.
     */
    public final XmlWebApplicationContext platform = new XmlWebApplicationContext();
    public final MockHttpServletRequest request = new MockHttpServletRequest( servletContext, "GET", "/index.jsp" );
    public final MockHttpServletResponse response = new MockHttpServletResponse();
    public final MockPageContext pageContext = new MockPageContext( servletContext, request, response );
    public final MockFilterConfig signIn = new MockFilterConfig( servletContext );

    public WebAppFixture()
    {
        servletContext.addInitParameter( "application-name", "Flex Sample App" );
        servletContext.addInitParameter( "timeoutURL", "/index.jsp" );
        platform.setServletContext( servletContext );
        platform.setConfigLocation( "/WEB-INF/applicationContext.xml" );
        // Must follow setServletContext and setConfigLocation, because refresh loads the beans
        // from that location through the servlet context.
        platform.refresh();
        // Registered so that code looking up the root web application context in the servlet
        // context finds these beans.
        servletContext.setAttribute( WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, platform );
        // The themes are read from the web app's folders rather than over http.
        Map<String,String> internalUrls = new HashMap<String,String>();
        // Keys are ApplicationTag's component names and values are file: URIs of the web app
        // folders.
        internalUrls.put( ApplicationTag.FLEX_THEMES_SOFTWARE_COMPONENT, new File( "src/main/webapp/themes" ).toURI().toString() );
        internalUrls.put( ApplicationTag.FLEX_THEME_DESIGNER_SOFTWARE_COMPONENT, new File( "src/main/webapp/themeDesigner" ).toURI().toString() );
        platform.getBean( "svcs.urlGenerator", LocalUrlGenerator.class ).setInternalUrls( internalUrls );
        signIn.addInitParameter( "userid", "jdoe" );
        // As the tests expect, entries are separated by ';' and ids by ','; Other's id holds a
        // quote and a backslash to exercise JSON escaping.
        signIn.addInitParameter( "capabilities", "Flex Sample App=Open,Edit;Other=Say \"hi\" C:\\" );
        signIn.addInitParameter( "inheritedCapabilities", "Flex Sample App=Share" );
        request.addHeader( "User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0" );
    }

    // Runs a tag with its nested tags for the signed-in request, as the container does; returns what the page holds.
    public String run( Tag tag, Tag... nested ) throws Exception
    {
        // A new filter on each run, initialised from the shared signIn config.
        SignInFilter filter = new SignInFilter();
        filter.init( signIn );
        filter.doFilter( request, response, ( req, res ) -> {
            try
            {
                // The tag runs inside the filter chain, after the filter has handled the request.
                tag.setPageContext( pageContext );
                tag.doStartTag();
                for ( Tag child : nested )
                {
                    child.setPageContext( pageContext );
                    // Each child gets the tag as parent and is fully started and ended before the
                    // parent's doEndTag.
                    child.setParent( tag );
                    child.doStartTag();
                    child.doEndTag();
                }
                tag.doEndTag();
                ((TryCatchFinally)tag).doFinally();
            }
            catch ( JspException e )
            {
                // The chain lambda may throw only IOException or ServletException, so the checked
                // JspException is wrapped.
                throw new ServletException( e );
            }
        } );
        // The page context's writer is flushed so that tag output it still holds reaches the
        // response before the body is read.
        pageContext.getOut().flush();
        return response.getContentAsString();
    }

    // The flashvars that the page hands to the swf.
    public static Map<String,String> flashvars( String page )
    {
        // The greedy group stops at the last quote-semicolon on the same line, and only the first
        // match is read; a page without this line gives an empty map.
        Matcher matcher = Pattern.compile( "params.flashvars = \"(.*)\";" ).matcher( page );
        Map<String,String> flashvars = new LinkedHashMap<String,String>();
        if ( matcher.find() )
        {
            // Every pair must contain '='. The split at the first '=' keeps any later '=' in the
            // value, and values stay URL-encoded. A repeated name keeps its last value.
            for ( String pair : matcher.group( 1 ).split( "&" ) )
            {
                int index = pair.indexOf( '=' );
                flashvars.put( pair.substring( 0, index ), pair.substring( index + 1 ) );
            }
        }
        return flashvars;
    }

    public static ApplicationTag application( String swf )
    {
        ApplicationTag tag = new ApplicationTag();
        tag.setSwf( swf );
        return tag;
    }
}
