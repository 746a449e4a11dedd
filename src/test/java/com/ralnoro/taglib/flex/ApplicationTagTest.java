/*
 * Drives ApplicationTag through WebAppFixture, which signs in a user and loads the web app's
 * Spring beans, and checks the page the tag writes. The tests cover the flashvar, parameter and
 * attribute tags nested in it. Most assertions read the flashvars string handed to the swf, parsed
 * by WebAppFixture.flashvars. Values are compared in their URL-encoded form unless decoded here. A
 * new fixture is made for each case that changes the request or the beans, because a fixture's
 * request, response and beans would otherwise carry the earlier case's settings and output.
 */
package com.ralnoro.taglib.flex;

import static com.ralnoro.taglib.flex.WebAppFixture.application;
import static com.ralnoro.taglib.flex.WebAppFixture.flashvars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.flex.servlet.CrossDomainProxyServlet;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.prefs.client.SASPreferences;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Test;

public class ApplicationTagTest
{
    @Test
    public void embedsTheSwfWithTheFlashvarsThePlatformGives() throws Exception
    {
        WebAppFixture webApp = new WebAppFixture();
        String page = webApp.run( application( "SampleApp" ) );
        Map<String,String> flashvars = flashvars( page );

        // Only prefixes of the embed call are checked, so the rest of it, such as the element id
        // after flashContent, may change freely.
        assertTrue( page.contains( "swfobject.embedSWF(\"SampleApp.swf?cacheControl=100\", \"flashContent" ) );
        assertTrue( page.contains( "/scripts/swfobject.js" ) );
        assertTrue( page.contains( "<link rel=\"shortcut icon\" href=\"/images/favicon.ico\"/>" ) );
        assertTrue( page.contains( "This application needs Adobe Flash Player 11.1.0 or later." ) );
        // The page itself must not be cached by the browser.
        assertEquals( "no-cache,no-store,must-revalidate", webApp.response.getHeader( "Cache-Control" ) );
        assertEquals( "jdoe", flashvars.get( "userid" ) );
        // Flashvars stay URL-encoded, so the space in the user name shows as '+'.
        assertEquals( "Jane+Doe", flashvars.get( "username" ) );
        // Open and Edit come from the sign-in filter's capabilities parameter and Share from its
        // inheritedCapabilities parameter, all in the application component's one array.
        assertEquals( "{\"Flex Sample App\":[\"Open\",\"Edit\",\"Share\"]}", URLDecoder.decode( flashvars.get( "SASCapabilities" ), "UTF-8" ) );
        assertEquals( "en", flashvars.get( "locale" ) );
        assertEquals( "false", flashvars.get( "localeIsRTL" ) );
        // The timeoutURL servlet-context init parameter, URL-encoded: /index.jsp becomes
        // %2Findex.jsp.
        assertEquals( "%2Findex.jsp", flashvars.get( "timeoutURL" ) );
        assertEquals( "120", flashvars.get( "timeoutWarningDuration" ) );
        assertEquals( "Ocean", flashvars.get( "theme" ) );
        assertEquals( "Default", flashvars.get( "globalDefaultTheme" ) );
        assertEquals( "#FF9900", flashvars.get( "focusColor" ) );
        assertEquals( "http%3A%2F%2Flocalhost%3A8080%2Fthemes", flashvars.get( "themesURI" ) );
        // internalURIs is a static map shared by the whole JVM, so an entry left by an earlier
        // test can also satisfy this check.
        assertTrue( CrossDomainProxyServlet.internalURIs.containsKey( "http://localhost:8080/themes" ) );
        // Ocean inherits its splash screen from Default.
        assertEquals( "http://localhost:8080/themes/4.2/ApplicationThemes/Default/splash.swf", flashvars.get( "externalSplashScreenURL" ) );
        // The normal splash comes with this color; the back-links test expects #FFFFFF with the
        // transition splash.
        assertEquals( "#002049", flashvars.get( "splashBGColor" ) );
        assertEquals( "http%3A%2F%2Flocalhost%3A8080%2Fhelp", flashvars.get( "webdocBaseURL" ) );
        assertEquals( "1.0", flashvars.get( "buildInfo_appVersion" ) );
        // The licence server refuses: no site is made up.
        assertFalse( flashvars.containsKey( "siteName" ) || flashvars.containsKey( "siteNumber" ) || flashvars.containsKey( "siteExpireDate" ) );
    }

    @Test
    public void nestedTagsReachTheirApplication() throws Exception
    {
        // As in WebAppFixture.run, each child is started and ended after the application's
        // doStartTag and before its doEndTag.
        String page = new WebAppFixture().run( application( "SampleApp" ),
                nested( new FlashvarTag(), "startView", "home" ), nested( new ParameterTag(), "menu", "false" ),
                nested( new AttributeTag(), "styleclass", "flexApp" ) );

        assertEquals( "home", flashvars( page ).get( "startView" ) );
        // A parameter appears twice: in the script's params object and as a <param> element.
        assertTrue( page.contains( "params.menu = \"false\";" ) );
        assertTrue( page.contains( "<param name=\"menu\" value=\"false\" />" ) );
        assertTrue( page.contains( "attributes.styleclass = \"flexApp\";" ) );
    }

    @Test
    public void nestedTagsOutsideAnApplicationFailAndQuoteFalseWritesTheValueAsIs() throws Exception
    {
        // nested never calls setParent, so each tag has no enclosing application and its doEndTag
        // must throw JspException.
        for ( TagSupport tag : new TagSupport[] { new FlashvarTag(), new ParameterTag(), new AttributeTag() } )
        {
            try
            {
                nested( tag, "a", "b" ).doEndTag();
                fail( tag.getClass().getSimpleName() + " outside application" );
            }
            catch ( JspException expected )
            {
            }
        }
        ParameterTag parameter = nested( new ParameterTag(), "scale", "scaleMode" );
        // With quote off the value is written as a script expression, so scaleMode appears without
        // quotes.
        parameter.setQuote( false );
        AttributeTag attribute = nested( new AttributeTag(), "data", "dataObject" );
        attribute.setQuote( false );
        String page = new WebAppFixture().run( application( "SampleApp" ), parameter, attribute );

        assertTrue( page.contains( "params.scale = scaleMode;" ) );
        assertTrue( page.contains( "attributes.data = dataObject;" ) );
    }

    @Test
    public void theFlashvarsAttributeIsParsedAndTagGivenFlashvarsAreNeverOverwritten() throws Exception
    {
        ApplicationTag tag = application( "SampleApp" );
        // a=1 gives 1 and a bare b gives an empty value; username and theme, which the tag
        // otherwise fills from the user and the preferences, keep the values given here.
        tag.setFlashvars( "a=1&b&username=Given&theme=Mine" );
        // A nested flashvar for userid also wins over the signed-in user's id.
        Map<String,String> flashvars = flashvars( new WebAppFixture().run( tag, nested( new FlashvarTag(), "userid", "someone" ) ) );

        assertEquals( "1", flashvars.get( "a" ) );
        assertEquals( "", flashvars.get( "b" ) );
        assertEquals( "Given", flashvars.get( "username" ) );
        assertEquals( "Mine", flashvars.get( "theme" ) );
        assertEquals( "someone", flashvars.get( "userid" ) );
    }

    @Test
    public void aTagGivenGlobalDefaultThemeIsTheThemeWhenTheUserHasNone() throws Exception
    {
        WebAppFixture webApp = new WebAppFixture();
        // Empty preferences leave the user without a theme, so the globalDefaultTheme given in the
        // flashvars attribute decides.
        webApp.platform.getBean( "preferences", SASPreferences.class ).setPreferences( new HashMap<String,String>() );
        ApplicationTag tag = application( "SampleApp" );
        tag.setFlashvars( "globalDefaultTheme=Ocean" );
        Map<String,String> flashvars = flashvars( webApp.run( tag ) );

        assertEquals( "Ocean", flashvars.get( "theme" ) );
        assertEquals( "http://localhost:8080/themes/4.2/ApplicationThemes/Default/splash.swf", flashvars.get( "externalSplashScreenURL" ) );
    }

    @Test
    public void timeoutWarningIsOffByPolicyOrGivenInSeconds() throws Exception
    {
        WebAppFixture webApp = new WebAppFixture();
        // The test relies on getSettings returning the bean's own Properties, so a change made
        // here is seen by the tag in this fixture.
        Properties settings = webApp.platform.getBean( "svcs.configurationService", ConfigurationServiceInterface.class ).getSettings( "Flex Sample App" );
        settings.setProperty( ApplicationTag.APP_SESSION_TIMEOUT_WARNING_INTERVAL, "5" );
        // An interval of 5 comes out as 300, that is 5 times 60.
        assertEquals( "300", flashvars( webApp.run( application( "SampleApp" ) ) ).get( "timeoutWarningDuration" ) );

        webApp = new WebAppFixture();
        webApp.platform.getBean( "svcs.configurationService", ConfigurationServiceInterface.class ).getSettings( "Flex Sample App" )
                .setProperty( ApplicationTag.POLICY_DISPLAY_SESSION_TIMEOUT_WARNING, "false" );
        // With the display policy set to false the duration is 0, which turns the warning off.
        assertEquals( "0", flashvars( webApp.run( application( "SampleApp" ) ) ).get( "timeoutWarningDuration" ) );
    }

    @Test
    public void rightToLeftFollowsTheSupportedLocales() throws Exception
    {
        WebAppFixture webApp = new WebAppFixture();
        // addPreferredLocale puts he_IL ahead of the request's default locale, so it is the one
        // the tag should choose and mark right-to-left.
        webApp.request.addPreferredLocale( new Locale( "he", "IL" ) );
        Map<String,String> flashvars = flashvars( webApp.run( application( "SampleApp" ) ) );

        assertEquals( "he_IL", flashvars.get( "locale" ) );
        assertEquals( "true", flashvars.get( "localeIsRTL" ) );
    }

    @Test
    public void backLinksComeFromTheRequestParametersOrTheEncodedQueryAndSwitchToTheTransitionSplash() throws Exception
    {
        WebAppFixture webApp = new WebAppFixture();
        // The back-link lists as request parameters; the URL comes back encoded (/ as %2F), while
        // the label Home needs no encoding.
        webApp.request.setParameter( "saspfs_request_backlabel_list", "Home" );
        webApp.request.setParameter( "saspfs_request_backurl_list", "/" );
        ApplicationTag tag = application( "SampleApp" );
        tag.setBackLinksEnabled( true );
        Map<String,String> flashvars = flashvars( webApp.run( tag ) );

        assertEquals( "Home", flashvars.get( "backLinksLabel" ) );
        assertEquals( "%2F", flashvars.get( "backLinksURL" ) );
        // Back links switch the splash to the transition one, with a white background.
        assertEquals( "http://localhost:8080/themes/4.2/ApplicationThemes/Default/transitionSplash.swf", flashvars.get( "externalSplashScreenURL" ) );
        assertEquals( "#FFFFFF", flashvars.get( "splashBGColor" ) );

        webApp = new WebAppFixture();
        // Without the list parameters the links are read from the query string; Home%20page
        // decodes to a space and is re-encoded as Home+page in the flashvars.
        webApp.request.setQueryString( "backToLabel=Home%20page&backToUrl=%2Fstart&backToDescr=Start" );
        tag = application( "SampleApp" );
        tag.setBackLinksEnabled( true );
        flashvars = flashvars( webApp.run( tag ) );

        assertEquals( "Home+page", flashvars.get( "backLinksLabel" ) );
        assertEquals( "%2Fstart", flashvars.get( "backLinksURL" ) );
        assertEquals( "Start", flashvars.get( "backLinksDescription" ) );
    }

    @Test
    public void enhancedContextMenuAddsTheReloadLinkUnlessAccessibilityIsActive() throws Exception
    {
        WebAppFixture webApp = new WebAppFixture();
        // The reload link keeps the current request parameters and appends
        // accessibilityActive=true.
        webApp.request.setParameter( "view", "main" );
        ApplicationTag tag = application( "SampleApp" );
        tag.setEnhancedContextMenuEnabled( true );
        String page = webApp.run( tag );

        assertTrue( page.contains( "<div id=\"reload\"><a href=\"/index.jsp?view=main&accessibilityActive=true\"> Reload this page with accessibility support</a></div>" ) );
        assertTrue( page.contains( "params.wmode = \"opaque\";" ) );
        assertTrue( page.contains( "new RightClick(\"SampleApp\"" ) );
        assertEquals( "opaque", flashvars( page ).get( "wmode" ) );
        assertEquals( "true", flashvars( page ).get( "mouseWheelHandlerEnabled" ) );

        webApp = new WebAppFixture();
        // With accessibility active, the reload link and every wmode setting are left out, and the
        // flag is passed on as a flashvar.
        webApp.request.setParameter( "accessibilityActive", "true" );
        tag = application( "SampleApp" );
        tag.setEnhancedContextMenuEnabled( true );
        page = webApp.run( tag );

        assertFalse( page.contains( "id=\"reload\"" ) );
        assertFalse( page.contains( "wmode" ) );
        assertEquals( "true", flashvars( page ).get( "accessibilityActive" ) );
    }

    @Test
    public void capabilitiesKeepTheComponentOrderAndAreEscaped() throws Exception
    {
        ApplicationTag tag = application( "SampleApp" );
        // The extra components, given as a comma-separated list, follow the application's own
        // component in the JSON. Other holds one capability with a quote and a backslash from the
        // fixture, and Missing has none, so it gets [].
        tag.setAdditionalCapabilitiesSoftwareComponent( "Other,Missing" );
        String capabilities = flashvars( new WebAppFixture().run( tag ) ).get( "SASCapabilities" );

        // After URL decoding, the quotes and the backslash in Other's capability are JSON-escaped
        // by CapabilitiesUtil: a quote as \" and a backslash as \\.
        assertEquals( "{\"Flex Sample App\":[\"Open\",\"Edit\",\"Share\"],\"Other\":[\"Say \\\"hi\\\" C:\\\\\"],\"Missing\":[]}",
                URLDecoder.decode( capabilities, "UTF-8" ) );
    }

    /**
     * Reflection lets one helper serve all three tag classes, which share no declared type with
     * setName and setValue; getMethod throws NoSuchMethodException for a class that lacks them.
     */
    private static <T extends TagSupport> T nested( T tag, String name, String value ) throws Exception
    {
        tag.getClass().getMethod( "setName", String.class ).invoke( tag, name );
        tag.getClass().getMethod( "setValue", String.class ).invoke( tag, value );
        return tag;
    }
}
