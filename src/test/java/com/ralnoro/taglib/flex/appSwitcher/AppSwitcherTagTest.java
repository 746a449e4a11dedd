/*
 * Tests AppSwitcherTag through WebAppFixture. A plain request should be forwarded to the bootstrap
 * page, with appId, basePath, dojoPath and title as query parameters. A request with
 * launchedFromAppSwitcher=true gets the switcher's scripts written into the page instead, and an
 * application tag run afterwards on the same fixture picks up the switcher's app id. The dojoPath
 * tests send the path as a request parameter and read it back from the forward through forwarded.
 */
package com.ralnoro.taglib.flex.appSwitcher;

import static com.ralnoro.taglib.flex.WebAppFixture.application;
import static com.ralnoro.taglib.flex.WebAppFixture.flashvars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.taglib.flex.ApplicationTag;
import com.ralnoro.taglib.flex.WebAppFixture;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AppSwitcherTagTest
{
    @Test
    public void forwardsToTheBootstrapPageUntilLaunchedFromTheSwitcher() throws Exception
    {
        WebAppFixture webApp = new WebAppFixture();
        // Without launchedFromAppSwitcher the tag forwards. dojoPath defaults to
        // dojoApplicationSwitcher/dojoAS.js, URL-encoded in the forward with / as %2F.
        webApp.run( switcher() );
        assertEquals( "/AppSwitcherBootstrap.jsp?appId=sampleApp&basePath=&dojoPath=dojoApplicationSwitcher%2FdojoAS.js&title=Sample",
                webApp.response.getForwardedUrl() );

        webApp = new WebAppFixture();
        webApp.request.setParameter( "launchedFromAppSwitcher", "true" );
        String page = webApp.run( switcher() );
        // Launched from the switcher there is no forward, and the page gets the script tags.
        assertNull( webApp.response.getForwardedUrl() );
        assertTrue( page.contains( "location: '/scripts/sas'}]" ) );
        assertTrue( page.contains( "<script src='/scripts/dojoApplicationSwitcher/dojoAS.js' type='text/javascript'></script>" ) );
        assertTrue( page.contains( "appSwitcher.updateTitle('sampleApp','Sample');" ) );

        // The application that follows runs inside the switcher.
        ApplicationTag application = application( "SampleApp" );
        application.setBrowserUnloadWarningEnabled( true );
        // Same fixture as the switcher run, so this run shares its request and response. The
        // unload warning the tag enables is expected to be dropped inside the switcher.
        Map<String,String> flashvars = flashvars( webApp.run( application ) );
        assertEquals( "sampleApp", flashvars.get( "appSwitcherAppId" ) );
        assertEquals( "true", flashvars.get( "hubAppInfoServiceAvailable" ) );
        assertFalse( flashvars.containsKey( "browserUnloadWarningEnabled" ) );
    }

    @Test
    public void aDojoPathThatClimbsAboveTheScriptsFolderIsIgnored() throws Exception
    {
        // Dot segments that lead out of the scripts folder, plain or percent-encoded, give the
        // default path; a '..' that stays inside, as in lib/../custom, is kept as given.
        assertEquals( "dojoApplicationSwitcher/dojoAS.js", forwardedDojoPath( "../../WEB-INF/web.xml" ) );
        assertEquals( "dojoApplicationSwitcher/dojoAS.js", forwardedDojoPath( "lib/%2e%2e/%2E%2E/secret.js" ) );
        assertEquals( "lib/../custom/dojo.js", forwardedDojoPath( "lib/../custom/dojo.js" ) );
    }

    @Test
    public void aDojoPathWithQuerySeparatorsStaysOneParameterOfTheForward() throws Exception
    {
        // The '&' and '=' in the value must be encoded in the forward, so dojoPath stays whole and
        // title and appId keep the tag's values.
        Map<String,String> forwarded = forwarded( "custom/dojo.js&title=Injected&appId=evil" );
        assertEquals( "custom/dojo.js&title=Injected&appId=evil", forwarded.get( "dojoPath" ) );
        assertEquals( "Sample", forwarded.get( "title" ) );
        assertEquals( "sampleApp", forwarded.get( "appId" ) );
    }

    private static String forwardedDojoPath( String dojoPath ) throws Exception
    {
        return forwarded( dojoPath ).get( "dojoPath" );
    }

    // The parameters of the forward as the bootstrap page reads them: the first of each name, decoded.
    private static Map<String,String> forwarded( String dojoPath ) throws Exception
    {
        WebAppFixture webApp = new WebAppFixture();
        webApp.request.setParameter( "dojoPath", dojoPath );
        webApp.run( switcher() );
        String url = webApp.response.getForwardedUrl();
        Map<String,String> parameters = new HashMap<String,String>();
        // Everything after the first '?' is split at '&'; putIfAbsent keeps the first value of a
        // name, so a repeated name placed later does not replace it.
        for ( String pair : url.substring( url.indexOf( '?' ) + 1 ).split( "&" ) )
        {
            int index = pair.indexOf( '=' );
            parameters.putIfAbsent( pair.substring( 0, index ), URLDecoder.decode( pair.substring( index + 1 ), "UTF-8" ) );
        }
        return parameters;
    }

    private static AppSwitcherTag switcher()
    {
        AppSwitcherTag tag = new AppSwitcherTag();
        tag.setAppId( "sampleApp" );
        tag.setTitle( "Sample" );
        return tag;
    }
}
