/*
 * Tests FlexServicesConfigServlet against the web app's files under src/main/webapp. A GET to
 * contextPath/flex/services-config should return the client configuration, with the context path
 * placed in the AMF endpoint uri. The second test checks caching: output built for one context
 * path is served again for another until a request sends alwaysRegenerate=true or the servlet is
 * initialised with RegenerateFlexServicesConfig. The servlet helper builds and inits a new
 * servlet, and get drives one request through service and returns the body.
 */
package com.ralnoro.flex.servlet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class FlexServicesConfigServletTest
{
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own context rooted
     * at the webapp folder.
     */
    private final MockServletContext servletContext = new MockServletContext( "file:src/main/webapp", new DefaultResourceLoader() );

    @Test
    public void getReturnsTheClientConfigurationOfTheWebApp() throws Exception
    {
        String config = get( servlet( new MockServletConfig( servletContext ) ), "/flexapp", null );

        // The body must begin with exactly this newline and indentation before <services>, so any
        // change to the servlet's leading text fails this check.
        assertTrue( config.startsWith( "\n     ServerConfig.xml =\n<services>" ) );
        assertTrue( config.contains( "<destination id=\"sampleDestination\">" ) );
        assertTrue( config.contains( "<channel id=\"my-amf\" type=\"mx.messaging.channels.AMFChannel\">" ) );
        assertTrue( config.contains( "<endpoint uri=\"http://{server.name}:{server.port}/flexapp/messagebroker/amf\"/>" ) );
    }

    @Test
    public void theConfigurationIsKeptUntilItIsToldToRegenerate() throws Exception
    {
        FlexServicesConfigServlet servlet = servlet( new MockServletConfig( servletContext ) );
        get( servlet, "/first", "true" );

        // Without the parameter, /second still gets the /first endpoint from the cache; with
        // alwaysRegenerate=true it is rebuilt for /second.
        assertTrue( get( servlet, "/second", null ).contains( "/first/messagebroker/amf" ) );
        assertTrue( get( servlet, "/second", "true" ).contains( "/second/messagebroker/amf" ) );

        MockServletConfig alwaysRegenerate = new MockServletConfig( servletContext );
        alwaysRegenerate.addInitParameter( "RegenerateFlexServicesConfig", "true" );
        // A new servlet with the init parameter rebuilds even on a request without
        // alwaysRegenerate.
        assertTrue( get( servlet( alwaysRegenerate ), "/third", null ).contains( "/third/messagebroker/amf" ) );
    }

    private static FlexServicesConfigServlet servlet( MockServletConfig config ) throws Exception
    {
        FlexServicesConfigServlet servlet = new FlexServicesConfigServlet();
        servlet.init( config );
        return servlet;
    }

    private String get( FlexServicesConfigServlet servlet, String contextPath, String alwaysRegenerate ) throws Exception
    {
        // The URI carries the context path too, and setContextPath makes getContextPath return it.
        MockHttpServletRequest request = new MockHttpServletRequest( servletContext, "GET", contextPath + "/flex/services-config" );
        request.setContextPath( contextPath );
        // null sends no alwaysRegenerate parameter at all.
        if ( alwaysRegenerate != null )
        {
            request.setParameter( "alwaysRegenerate", alwaysRegenerate );
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service( request, response );
        return response.getContentAsString();
    }
}
