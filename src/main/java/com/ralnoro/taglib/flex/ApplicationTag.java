/*
 * Renders a Flex application into a JSP page as HTML and JavaScript that embed its SWF through
 * swfobject, with a noscript object fallback. doStartTag parses the flashvars attribute into a
 * map. doEndTag sets response headers and calls getFlashvarsString, which fills that map from the
 * request, session, security context, Spring beans, DAV content and the themes XML. It then writes
 * styles, scripts, the content div and the fallback markup. Per-use maps and flags are reset by
 * doFinally, while theme URLs and the parsed themes document sit in static fields shared by every
 * instance in the JVM.
 */
package com.ralnoro.taglib.flex;

import com.ralnoro.flex.capabilities.CapabilitiesUtil;
import com.ralnoro.flex.services.HubAppInfoServiceInterface;
import com.ralnoro.flex.servlet.CrossDomainProxyServlet;
import com.ralnoro.framework.commons.util.BuildInfo;
import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.framework.webapp.util.BackToUrlEncoder;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.dav.client.ContentDTO;
import com.ralnoro.svcs.dav.client.DAVContentServiceInterface;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.prefs.client.SASPreferences;
import com.ralnoro.svcs.validation.client.SASSite;
import com.ralnoro.svcs.validation.client.SystemValidationServiceInterface;
import com.ralnoro.svcs.webapp.util.ServletUtil;
import com.ralnoro.taglib.flex.appSwitcher.AppSwitcherTag;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * JSP body tag handler; implementing TryCatchFinally makes the container call doCatch when the tag
 * throws and doFinally after every use, which is where per-use state is cleared before a pooled
 * instance is reused.
 */
public class ApplicationTag extends BodyTagSupport implements TryCatchFinally
												
{

	private static final long serialVersionUID = 7310760674824120896L;
	
	// Resource Bundle Globals
	private static final String RB_KEY = "ApplicationTag.";
	
	/**
	 * Default required player version; with versionMinor and versionRevision it forms the string
	 * handed to swfobject and to the no-Flash messages, "11.1.0" when no version attribute is set.
	 */
	public static final int FLASH_PLAYER_MAJOR_VERSION = 11;
	public static final int FLASH_PLAYER_MINOR_VERSION = 1;
	
	/**
	 * Used as a path segment when locating the standard themes, for example "<internal
	 * root>/4.2/Themes.xml", and in the splash asset URL; a non-null version argument to
	 * parseThemeXML also marks the lookup whose parsed document is cached statically.
	 */
	public static final String THEMES_VERSION = "4.2";
	
	/**
	 * Attribute names read from ApplicationTheme elements in the themes XML; parseThemeXML reads
	 * these unless a transition splash was requested.
	 */
	public static final String SPLASH_ASSET = "splashAsset";
	public static final String SPLASH_BG_COLOR = "splashBGColor";
	
	/**
	 * Alternative splash attributes, chosen when useTransitionSplashScreen is set, a back link was
	 * found, or the useTransitionSplash request parameter is "true".
	 */
	public static final String TRANSITION_SPLASH_ASSET = "transitionSplashAsset";
	public static final String TRANSITION_SPLASH_BG_COLOR = "transitionSplashBGColor";
	
	/**
	 * Request parameter read in getFlashvarsString; only the value "true", compared ignoring case,
	 * turns on the transition splash.
	 */
	public static final String USE_TRANSITION_SPLASH_REQUEST_PARM = "useTransitionSplash";

	// Flash Variables Supported By Tag
	public static final String ACCESSIBILITY_ACTIVE_FLASHVAR = "accessibilityActive";
	/**
	 * When present after flashvar assembly, the browser unload warning script is not written and
	 * the hub app info bean is looked up; it can come from the tag or from a request-scope
	 * attribute set by AppSwitcherTag.
	 */
	public static final String APP_SWITCHER_APPID_FLASHVAR = "appSwitcherAppId";
	public static final String APPLICATION_NAME_FLASHVAR = "applicationName";
    public static final String BACK_LINKS_LABEL_FLASHVAR = "backLinksLabel";						
    public static final String BACK_LINKS_URL_FLASHVAR = "backLinksURL";
    public static final String BACK_LINKS_DESCRIPTION_FLASHVAR = "backLinksDescription";
    public static final String BROWSER_UNLOAD_WARNING_ENABLED_FLASHVAR = "browserUnloadWarningEnabled";
    public static final String CONTEXT_PATH_FLASHVAR = "contextPath";
    public static final String CUSTOM_THEMES_URI_FLASHVAR = "customThemesURI";
    public static final String ENHANCED_CONTEXTMENU_FLASHVAR = "enhancedContextMenu";
    public static final String EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR = "externalSplashScreenURL";
    public static final String FOCUS_ALPHA_FLASHVAR = "focusAlpha";
    public static final String FOCUS_COLOR_FLASHVAR = "focusColor";
    public static final String FOCUS_OVERRIDE_FLASHVAR = "focusOverride";
    public static final String FOCUS_THICKNESS_FLASHVAR = "focusThickness";
    public static final String GLOBAL_DEFAULT_THEME_FLASHVAR = "globalDefaultTheme";
    /**
     * Set to "true" only when the vaHubAppInfoService bean is obtained; never written as "false".
     */
    public static final String HUB_APP_INFO_SERVICE_AVAILABLE = "hubAppInfoServiceAvailable";
    public static final String INVERT_COLORS_FLASHVAR = "invertColors";
    public static final String LOCALE_FLASHVAR = "locale";
    public static final String LOCALE_IS_RTL_FLASHVAR = "localeIsRTL";
    /**
     * Filled from the session's max inactive interval, which the servlet API gives in seconds.
     */
    public static final String MAX_INACTIVE_INTERVAL_FLASHVAR = "timeoutMaxInactiveInterval";
    public static final String MOUSE_WHEEL_HANDLER_ENABLED_FLASHVAR = "mouseWheelHandlerEnabled";
    /**
     * Passed as milliseconds since the epoch, and only when that value is greater than zero.
     */
    public static final String SITE_EXPIRE_DATE_FLASHVAR = "siteExpireDate";
    public static final String SITE_NAME_FLASHVAR = "siteName";
    public static final String SITE_NUMBER_FLASHVAR = "siteNumber";
    public static final String SPLASH_BG_COLOR_FLASHVAR = "splashBGColor";
    public static final String THEMES_URI_FLASHVAR = "themesURI";
    public static final String THEME_FLASHVAR = "theme";
    public static final String TIMEOUT_URL_FLASHVAR = "timeoutURL";
    /**
     * Seconds before timeout at which the client warns; "0" when the timeout warning policy is
     * "false", otherwise the configured interval in minutes times 60.
     */
    public static final String TIMEOUT_WARNING_DURATION_FLASHVAR = "timeoutWarningDuration";
    public static final String USERNAME_FLASHVAR = "username";
    public static final String USERID_FLASHVAR = "userid";
	public static final String WEBDOC_BASE_URL_FLASHVAR = "webdocBaseURL";
	public static final String WMODE_FLASHVAR = "wmode";

	public static final String BUILD_INFO_CLASSVAR = "buildinfo";

	/**
	 * Keys filled by addBuildInfoFlashVar; the build id is also copied to cacheControl and
	 * appended to the SWF URL so a new build produces a new URL.
	 */
	public static final String BUILD_INFO_HOTFIX_LEVEL = "buildInfo_appHotFixLevel";
	public static final String BUILD_INFO_APP_VERSION = "buildInfo_appVersion";
	public static final String BUILD_INFO_BUILD_ID = "buildInfo_buildId"; 
	public static final String BUILD_INFO_BUILD_BRANCH = "buildInfo_buildBranch";

	
	// Appended to the swf url (set from the build id) to avoid stale cached swf files.
	public static final String CACHE_CONTROL_FLASHVAR = "cacheControl";
	
	// The software component whose urls host the Flex application themes.
	public static final String FLEX_THEMES_SOFTWARE_COMPONENT = "Flex Application Themes";
	
	/**
	 * Software component whose root URLs, with "/CustomThemeDavServlet" appended, serve the custom
	 * themes.
	 */
	public static final String FLEX_THEME_DESIGNER_SOFTWARE_COMPONENT = "Theme Designer for Flex";

	// The name of the webdoc metadata softwareComponent.
	public static final String WEB_DOC_SOFTWARE_COMPONENT_NO_VERSION = "Help Viewer for Midtier App";
	@Deprecated
	public static final String WEB_DOC_SOFTWARE_COMPONENT_9_3 = "Help Viewer for Midtier App 9.3";
	@Deprecated
	public static final String WEB_DOC_SOFTWARE_COMPONENT = "Help Viewer Meta Config 9.2";
	
	/**
	 * Application setting keys read from the configuration service; a policy value of "false" wins
	 * over the interval.
	 */
	public static final String POLICY_DISPLAY_SESSION_TIMEOUT_WARNING = "Policy.DisplaySessionTimeoutWarning"; 
	public static final String APP_SESSION_TIMEOUT_WARNING_INTERVAL = "App.SessionTimeoutWarningInterval";
	
	// User preferences keys used in flex client apps
	public static final String FLEX_THEME_DEFAULT_PREFERENCE = "Flex.Theme.Default";
	/**
	 * Preference keys read through SASPreferences; each is consulted only when the matching
	 * flashvar is still unset.
	 */
	public static final String INVERT_COLORS_PREFERENCE = "Flex.Application.InvertColors";
	public static final String FOCUS_ALPHA_PREFERENCE = "Flex.Application.FocusAlpha";
	public static final String FOCUS_COLOR_PREFERENCE = "Flex.Application.FocusColor";
	public static final String FOCUS_OVERRIDE_PREFERENCE = "Flex.Application.FocusOverride";
	public static final String FOCUS_THICKNESS_PREFERENCE = "Flex.Application.FocusThickness";
	
	// The default div id used for the web page.
	public static final String DIV_ID_DEFAULT =  "flashContent";
	
	// The div id of the wrapper around the content div.
	// This wrapper is only needed when the enhanced context menu is used.
	public static final String DIV_ID_CONTEXT = "flashContentWrapper";
	
	// The number appended to the above div ids so that multiple instances of the tag can be used (increments across JVM).
	// It is also appended to the names of the generated script variables and functions.
	private static final AtomicInteger flashContentIdNum = new AtomicInteger(0);

    // attributes of tag
    private Map<String,String> attributes;
    /**
     * Extra swfobject params; each value is written verbatim as a JavaScript expression, so string
     * values must carry their own quotes, for example wmode as "\"opaque\"", which
     * writeNoScriptParameters strips again for the noscript markup.
     */
    private Map<String,String> parameters; 
    /**
     * Collects every flashvar by name; a later appendFlashvars with the same name replaces the
     * earlier value, and being a HashMap its iteration order, and so the order in the final
     * string, is unspecified.
     */
    private Map<String,String> flashvarsMap; // we prefer map over string
    
    // custom themes globals
    private static String customThemesInternalURI; //the internal phyiscal mapping of FlexCustomThemes on the dav server
    /**
     * Static caches shared by all instances: looked up once from the URL generator and kept for
     * the life of the class, unless a lookup returned null, in which case the next call tries
     * again.
     */
    private static String customThemesExternalURI; //the external visible URL path which users can use to browse and download custom themes from
    
    // themes globals
    private static String themesInternalURI; 
    /**
     * Same caching rule as the custom theme URIs; the external value is what the client receives,
     * the internal one is where the themes XML is read from.
     */
    private static String themesExternalURI; 

    /**
     * Stop flags for the theme search; isSplashBGColorFound is also set by setBgColor, so an
     * explicit bgColor keeps the theme's splash colour from replacing it.
     */
    private boolean isSplashAssetFound = false;
    private boolean isSplashBGColorFound = false;
    
    /**
     * Name of the theme being looked up in the themes XML; parseThemeXML moves it along the
     * inheritsFrom chain and sets it to null when the chain ends.
     */
    private String currentThemePointer = null;
    
    // Flex application Themes documents.
    // The contents of this object never changes.
    // No need to look this up for every instance of Flex application in application (4.2+)
    private static Document flexThemesDocument = null;
    
    /**
     * True once a back link label is known; besides back links it selects the transition splash
     * attributes.
     */
    private boolean isBackLinkFound = false;
    
    /**
     * Recomputed from the request at the start of every getFlashvarsString call.
     */
    private boolean useTransitionSplashRequestParm = false;
    
	//  Other non-flashvars fields
    private int versionMajor;
    private int versionMinor;
    private int versionRevision;
    private String height;
    private String width;
    private String bgColor;
    /**
     * Must be set before doEndTag runs, since doEndTag calls endsWith on it; a null value ends
     * rendering through the logged exception.
     */
    private String swf;
    /**
     * Prefix joined directly to the SWF file name with no separator, so a non-empty value needs
     * its own trailing slash.
     */
    private String baseSwfPath;
    /**
     * When empty, doEndTag uses the request context path instead.
     */
    private String basePath;
    /**
     * Used as the HTML id and name of the embedded object and in generated scripts; doEndTag falls
     * back to swf when it is null or empty.
     */
    private String application;
    private String expressInstallSwf;
    private String flashvars;
    private Boolean backLinksEnabled;
    private Boolean browserUnloadWarningEnabled;
    private Boolean writeGlobalStyles;
    private Boolean writeFavicon;
    private Boolean writeNoCacheHeaders;
    private Boolean enhancedContextMenuEnabled;
    private Boolean useTransitionSplashScreen;
    /**
     * Comma-separated software components whose capabilities are added to the main application's.
     */
    private String additionalCapabilitiesSoftwareComponent;
    
    public String getAdditionalCapabilitiesSoftwareComponent() {
		return additionalCapabilitiesSoftwareComponent;
	}

	public void setAdditionalCapabilitiesSoftwareComponent(
			String additionalCapabilitiesSoftwareComponent) {
		this.additionalCapabilitiesSoftwareComponent = additionalCapabilitiesSoftwareComponent;
	}

	/**
	 * Splits on commas without trimming, so "A, B" yields "A" and " B"; null yields an empty list,
	 * and an empty string yields one empty element. The returned list is fixed-size.
	 */
	private List<String> getAdditionalCapabilitiesSoftwareComponents(){
	    if (getAdditionalCapabilitiesSoftwareComponent() == null){
	        return new ArrayList<String>();
	    }
	    else {
            String[] softwareComponents = getAdditionalCapabilitiesSoftwareComponent().split("[,]");
	        return Arrays.asList(softwareComponents);
	    }
	}
    
    /**
     * Decided in doEndTag from the user agent before getFlashvarsString runs, which is what lets
     * getFlashvarsString pass mouseWheelHandlerEnabled to the client.
     */
    private boolean isMouseWheelHandlerEnabled;
    
	/**
	 * Starts with default attribute values and empty per-use collections.
	 */
	public ApplicationTag(){
    	
 		super();
 		
     	initialize(true);

	}
	
    /**
     * With includeAttributes true, resets attribute-backed fields to defaults as well
     * (construction and release); with false, only the per-use maps and flags are renewed
     * (doFinally), so attribute values survive reuse. Static caches are never touched.
     */
    protected void initialize(boolean includeAttributes){

    	if (includeAttributes){
         	// Defaults give a required player version of "11.1.0".
         	versionMajor = FLASH_PLAYER_MAJOR_VERSION;
         	versionMinor = FLASH_PLAYER_MINOR_VERSION;
         	versionRevision = 0;
    
         	// Note that height and width are percentage strings by default, 
         	// Not simple integers.
        
             height = "100%";
             width = "100%";
             
             // default background color - views should always set it to their theme
             bgColor = "#002049";
             
             swf = null;
             baseSwfPath = "";
             basePath = "";
             application = null;
             // Resolved against the page path in doEndTag, so the default points to
             // expressInstall.swf under that path.
             expressInstallSwf = "expressInstall.swf";
             flashvars = null;
             backLinksEnabled = Boolean.FALSE;
             browserUnloadWarningEnabled = Boolean.FALSE;
             writeGlobalStyles = Boolean.TRUE;
             writeFavicon = Boolean.TRUE;
             writeNoCacheHeaders = Boolean.TRUE;
             enhancedContextMenuEnabled = Boolean.FALSE;
             additionalCapabilitiesSoftwareComponent = null;
             useTransitionSplashScreen = Boolean.FALSE;
    	}
         	
     	// Fresh maps each use, so flashvars, parameters and attributes from an earlier render
     	// never leak into the next one.
     	flashvarsMap = new HashMap<String,String>();
    	attributes = new HashMap<String,String>();
        parameters = new HashMap<String, String>();
        
        isSplashAssetFound = false;
        isSplashBGColorFound = false;
        
        isBackLinkFound = false;
        
        currentThemePointer = null;

        isMouseWheelHandlerEnabled = false;
    }
	
    //Set to true to use the theme's transition splash asset and background color instead of the default splash ones.
    public void setUseTransitionSplashScreen(boolean enabled) {
        // The Boolean fields set here are unboxed directly in doEndTag conditions.
        this.useTransitionSplashScreen = enabled ? Boolean.TRUE : Boolean.FALSE;
    }
    //Set to true to enable the enhanced right-click context menu and the accessible reload link.
    public void setEnhancedContextMenuEnabled(boolean enabled) {
        this.enhancedContextMenuEnabled = enabled ? Boolean.TRUE : Boolean.FALSE;
    }
    //Set to true to write out the favicon link on the page (default).
    public void setWriteFavicon(boolean enabled) {
        this.writeFavicon = enabled ? Boolean.TRUE : Boolean.FALSE;
    }
    //Set to true to write out the global styles for your site; this includes the default background color and the styles for the reload link used with the context menu.
    public void setWriteGlobalStyles(boolean enabled){
        this.writeGlobalStyles = enabled ? Boolean.TRUE : Boolean.FALSE;
    }  
    //Set to true to write out cache control headers.  By default this is true.
    public void setWriteNoCacheHeaders(boolean enabled) {
        this.writeNoCacheHeaders = enabled ? Boolean.TRUE : Boolean.FALSE;
    }
    //This is an ampersand delimited list of name=value pairs added to the flashvars
    public void setFlashvars(String flashvars) {
        // Raw "name=value&name=value" string; it is split into flashvarsMap only in doStartTag, so
        // it must be set before the tag starts.
        this.flashvars = flashvars;
    }
    //appends an individual key/value pair to the list of existing flashvar key/value pairs
    public void appendFlashvars(String name, String value) {
        // Replaces any value already stored under the name; callers in getFlashvarsString check
        // containsKey first where a tag-supplied value must win.
        flashvarsMap.put(name, value);
    }
    
    public void addParameter(String name, String value) {
    	// The value must be a JavaScript expression, since writeParameters emits it without
    	// quoting.
    	parameters.put(name, value);
    }
    
    public void addAttribute(String name, String value){
    	// Written raw into the swfobject attributes object, like parameters, but not into the
    	// noscript fallback.
    	attributes.put(name, value);
    }
    
    //set the application major version
    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
    }

    //set the application minor version
    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }
    
    // set the application version revision
    public void setVersionRevision(int versionRevision) {
        this.versionRevision = versionRevision;
    }

    //set the application height
    public void setHeight(String height) {
        this.height = height;
    }

    //set the application width
    public void setWidth(String width) {
        this.width = width;
    }

    //set the application background color
    public void setBgColor(String bgColor) {
    	this.bgColor = bgColor;
    	// Marks the splash background as found, so parseThemeXML neither adds splashBGColor nor
    	// changes the page background colour.
    	isSplashBGColorFound = true;
    }

    //set the name of the flex application swf build artifact
    public void setSwf(String swf) {
        // May be given with or without the ".swf" extension; doEndTag adds it when missing.
        this.swf = swf;
    }

    public void setBaseSwfPath(String baseSwfPath) {
        this.baseSwfPath = baseSwfPath;
	}
    
    public void setBasePath(String basePath) {
        this.basePath = basePath;
	}

    //set the attribute for the html applicationId
    public void setApplication(String application) {
    	this.application = application;
    }
    
    public void setBrowserUnloadWarningEnabled(boolean enabled) {
    	this.browserUnloadWarningEnabled = enabled ? Boolean.TRUE : Boolean.FALSE;
    }

    //Set to true to allow the flex client application to offer a back links button (optional).
    public void setBackLinksEnabled(boolean enabled) {
    	this.backLinksEnabled = enabled ? Boolean.TRUE : Boolean.FALSE;
    }
    
    //name of the express install swf file; by default this is expressInstall.swf
    public void setExpressInstallSwf(String expressInstallSwf) {
    	this.expressInstallSwf = expressInstallSwf;
    }
        
    //parse the flashvars attribute into the flashvars map.
    public int doStartTag() throws JspException {
    	    	
        String parms, name, value;
        int index;
        
        // Splits on "&" and each piece at its first "=": "a=1&b=x=y&c" gives a="1", b="x=y" and
        // c="". Values are not decoded, a repeated name keeps its last value, and an empty piece
        // from "&&" stores an empty name.
        if((flashvars != null) && (flashvars.length() > 0))
        {
            String[] params = flashvars.split("&");
            
            for(int i = 0; i < params.length; i++)
            {
                parms = params[i];
                index = parms.indexOf("=");
                name = "";
                value = "";

                if(index == -1)
                {
                    name = parms;
                }
                else
                {
                    name = parms.substring(0, index);
                    value = parms.substring(index+1);
                }
                // set the new flashvars
                flashvarsMap.put(name, value);
            }
        }
        
    	// Lets BodyTagSupport decide body evaluation; this tag produces all its markup in
    	// doEndTag.
    	return super.doStartTag();
    }

    private boolean isRightClickSupportEnabled(){
    	// Read each time it is called, so every check in doEndTag reflects the same request.
    	HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    	String accessibilityActiveParm = req.getParameter(ACCESSIBILITY_ACTIVE_FLASHVAR);
    	// True only when the enhanced menu is enabled and accessibilityActive is not exactly
    	// "true"; the accessible reload link adds accessibilityActive=true, so following it turns
    	// the right-click support off.
    	if ((enhancedContextMenuEnabled == true) &&
    		(("true".equals(accessibilityActiveParm) == false))){
    		return true;
    	}
    	return false;
    }
    
    //do tag processing, like including the javascript dependencies, 
    //as well as the swf and its dependent scripts.
    public int doEndTag() throws JspException  {
       
    	Logger logger = Logger.getLogger(ApplicationTag.class.getName());
    	
        try
        {
        	JspWriter         out  = pageContext.getOut();
    		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
            // basePath wins over the context path; the result prefixes the script, favicon and
            // express install URLs.
            String path = basePath;	// use spring property to explicitly set SAP URL context path
            // Stops caching of the generated page; the Expires date of 0 is the epoch, already in
            // the past.
            if(writeNoCacheHeaders)
            {
            	logger.debug("no-cache/no-store headers set on response.");
        		// Separate individual directives by commas with no whitespace between them.
        		res.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
        		res.setHeader("Pragma", "no-cache");
        		res.setDateHeader("Expires", 0);
            }
            // ----------------------------

            // Ask IE to use its latest document mode.
            res.setHeader("X-UA-Compatible", "IE=Edge, requiresActiveX=true");
            
            
            if (path.equalsIgnoreCase("")) {
            	path = req.getContextPath();
            }
            
            String userAgent = req.getHeader("USER-AGENT");
            userAgent = (userAgent == null) ? "" : userAgent.toLowerCase();
            // The user agent is lowercased first, so "Chrome" and "Firefox" match regardless of
            // case. The handler is wanted only when right-click support is on or the wmode
            // parameter is the quoted JavaScript string "\"opaque\"", compared with its quotes.
            if (((userAgent.indexOf("firefox") > -1) || (userAgent.indexOf("chrome") > -1) || (userAgent.indexOf("safari") > -1)) && 
                    (
                    		isRightClickSupportEnabled() ||         	
                            ((parameters != null) && ("\"opaque\"".equalsIgnoreCase(parameters.get("wmode")))))){
            	isMouseWheelHandlerEnabled = true;
            }
            // Must run after the mouse-wheel decision, which it passes on as a flashvar, and
            // before the styles and params are written, because the theme lookup may replace
            // bgColor with the theme's splash colour.
            String flashvarsString = getFlashvarsString();
            // For example 11, 1 and 0 give "11.1.0".
            String version = versionMajor + "." + versionMinor + "." + versionRevision;
            String appString = this.application;
            if((appString == null) || (appString.length() == 0))
            {
                appString = this.swf;
            }
            String swfString = swf;
            // "Main" becomes "Main.swf", and with a build id flashvar it becomes
            // "Main.swf?cacheControl=<build id>".
            if(!(swfString.endsWith(".swf")))
            {
            	swfString += ".swf";
            }
        	if(flashvarsMap.containsKey(ApplicationTag.CACHE_CONTROL_FLASHVAR)){
        		swfString += "?cacheControl=" + flashvarsMap.get(ApplicationTag.CACHE_CONTROL_FLASHVAR);
        	}
            logger.debug("version set to:" + version);
            logger.debug("appString set to:" + appString);
            logger.debug("swfString set to:" + swfString);
            logger.debug("path set to:" + path);
                                   
            // 'flashContent' is the default name for the div in which the SWF is added.
            // A number is appended so that several instances of the tag get distinct div ids.
            String divId = DIV_ID_DEFAULT;
            // The shared counter makes ids unique across all tags in the JVM; the first tag gets
            // divId "flashContent0" because the pre-increment value is used, while the wrapper div
            // and the RightClick variable use the incremented number, 1 in that case.
            int nextIdNum = flashContentIdNum.incrementAndGet();
            divId += (nextIdNum - 1);
            
            // The body background uses bgColor as it stands after getFlashvarsString, so a theme
            // splash colour found there shows here.
            if(writeGlobalStyles)
            {
                logger.debug("Writing global css styles.");
                
                out.println(" <style type=\"text/css\" media=\"screen\">");
                out.println("  html, body { height:100%; }");
                out.println("  body { margin:0; padding:0; overflow:auto; text-align:center; background-color: " + bgColor + "}");
                out.flush();
                // Moves the reload link off screen even when focused, so it is hidden visually but
                // stays in the document for keyboard and screen reader use.
                if(isRightClickSupportEnabled()){
                	 out.println("  #reload a {position:absolute;left:-10000px; top:auto; width:1px; height:1px; overflow:hidden;}");
                	 out.println("  #reload a:focus {position:absolute;left:-10000px; top:auto; width:1px; height:1px; overflow:hidden;}");
                }
                out.println(" </style>");
            }
            out.println(" <script type=\"text/javascript\">");
            
    		// if swfobject.js isn't already loaded, then do so now ...
    		out.println(" \tif(typeof swfobject=='undefined')");
    		out.println(" \t{");
    		out.println("\t  document.write('<scr' + 'ipt type=\"text/javascript\" src=\"" + path + "/scripts/swfobject.js\"></scr' + 'ipt>');");
    		out.println("\t}");

    		out.println(" </script>");
            
            
            out.println(" <script type=\"text/javascript\">");
            // A page-wide variable; with several tags on one page the last one written wins.
            out.println("    var sasFlexApplicationName='" + appString + "';");
            out.println(" </script>");
            
            // Forwards wheel events to the embedded object: Firefox gets DOMMouseScroll, others
            // mousewheel. The delta is normalised to one step, so wheelDelta 120 or detail -3
            // gives -1 and the opposite sign gives 1; the SWF must expose mouseWheelHandler for
            // the call to succeed.
            if(isMouseWheelHandlerEnabled){
            	out.println(" <script type=\"text/javascript\">");
                out.println(" \tif(window.addEventListener)");
                out.println(" \t{");
                if (userAgent.indexOf("firefox") > -1){
                	out.println(" \t\twindow.addEventListener( 'DOMMouseScroll', sas_mouseWheelHandler_" + divId + ", true );");
                }
                else{
                	out.println(" \t\twindow.addEventListener( 'mousewheel', sas_mouseWheelHandler_" + divId + ", true );");
                }
                out.println(" \t}");
                out.println("");
                out.println(" \tfunction sas_mouseWheelHandler_" + divId + "(event)");
                out.println(" \t{");
                out.println(" \t\tvar app = document.getElementById('" + appString + "')");
                out.println(" \t\tif (app)");
                out.println(" \t\t{");
                out.println(" \t\t\tvar calcDelta = (event.detail<0 || event.wheelDelta>0) ? -1 : 1;");
                out.println(" \t\t\tvar o = {delta: calcDelta, ctrlKey: event.ctrlKey, altKey: event.altKey, shiftKey: event.shiftKey};");
                out.println(" \t\t\tapp.mouseWheelHandler(o);");
                out.println(" \t\t}");
                out.println(" \t}");
                out.println(" </script>");
            	out.println("");
            }
       
            // flashvarsMap is already complete here, so an app switcher id that came from the
            // request-scope attribute also suppresses the unload warning.
            if((browserUnloadWarningEnabled) && (!flashvarsMap.containsKey(ApplicationTag.APP_SWITCHER_APPID_FLASHVAR))){
            	out.println(" <script type=\"text/javascript\">");
            	out.println(" \tif( window.attachEvent != null) // IE way");
            	out.println(" \t{");
            	out.println(" \t\twindow.attachEvent('onbeforeunload', on_before_unload);");
            	out.println(" \t}");
                out.println(" \telse if(window.addEventListener)");
                out.println(" \t{");
            	out.println(" \t\twindow.addEventListener( 'beforeunload', on_before_unload, true );");
            	out.println(" \t}");
            	out.println("");
            	// Lets other page scripts turn the warning off, for example before a deliberate
            	// navigation, through sas_setDisplayWarning.
            	out.println(" \tvar sas_displayWarning = true;");
            	out.println(" \tfunction sas_setDisplayWarning(value)");
            	out.println(" \t{");
            	out.println(" \t\tsas_displayWarning = value;");
            	out.println(" \t}");
            	out.println("");
            	out.println(" \tfunction on_before_unload(event)");
            	out.println(" \t{");
            	
            	// Ask the flex application for the warning text to show on unload.
            	out.println(" \t\tvar warningString = document.getElementById('" + appString + "').browserUnloadWarningEnabled();");
            	out.println(" \t\tif (sas_displayWarning && warningString != null)");
            	out.println(" \t\t{");
	            out.println(" \t\t\tevent.returnValue = warningString;");
            	out.println(" \t\t\treturn warningString;");
            	out.println(" \t\t}");
            	out.println(" \t\telse");
            	out.println(" \t\t{");
            	out.println(" \t\t\treturn;");
            	out.println(" \t\t}");
            	out.println(" \t}");
            	out.println(" </script>");
            }
            
            // Loads rightClick.js once; it must be defined before the RightClick instance created
            // near the end of doEndTag.
            if(isRightClickSupportEnabled()){
            	out.println(" <script type=\"text/javascript\">");
            	out.println(" \tif(typeof RightClick=='undefined')");
            	out.println(" \t{");
            	out.println("\t  document.write('<scr' + 'ipt type=\"text/javascript\" src=\"" + path + "/scripts/rightClick.js\"></scr' + 'ipt>');");
            	out.println("\t}");
            	out.println(" </script>");
            }
             
    		if (writeFavicon) {
    			logger.debug("Writing favicon.ico.");
    			out.println("<link rel=\"shortcut icon\" href=\"" + path + "/images/favicon.ico\"/>");
    		}
    		
    		String wrapper = "";
    		if (isRightClickSupportEnabled()){
    			// Builds the reload link URL from the current request: the first value of each
    			// parameter is kept and accessibilityActive is forced to "true". With "?a=1" the
    			// link ends in "a=1&accessibilityActive=true"; with no parameters it is just
    			// "accessibilityActive=true".
    			String uri = req.getRequestURI();
    			Map<String,String[]> params = req.getParameterMap();
    			String q = "";
    			if (params.isEmpty() == false){
    				Iterator<String> it = params.keySet().iterator();
    				while (it.hasNext()){
    					String key = it.next();
    					String[] values = params.get(key);
    					String valueString = values[0];
    					if (ACCESSIBILITY_ACTIVE_FLASHVAR.equals(key)){
    						valueString = "true";
    					}
    					// Keys and values are URL-encoded in UTF-8 and joined with "&", the
    					// separator added only after the first pair.
    					q = ((q.equals("")) ? "" : q + "&") + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(valueString, "UTF-8");
    				}	// end of while loop for each parameter
    				
        			if (q.indexOf(ACCESSIBILITY_ACTIVE_FLASHVAR) == -1){
        				q += "&" + ACCESSIBILITY_ACTIVE_FLASHVAR + "=true";
        			}
    			}	// end of if (params.isEmpty() == false)
    			else{
    				q = ACCESSIBILITY_ACTIVE_FLASHVAR + "=true";
    			}
    			
    			String url = uri + "?" + q;
    			out.println("<div id=\"reload\"><a href=\"" + url + "\"> " + RB.getStringResource(RB_KEY, "reloadAccessiblePage.txt", req.getLocale()) + "</a></div>");
    			// The wrapper div is opened inside IE conditional comments, so other browsers
    			// never see it; it is closed by the matching conditional block after the content
    			// div.
    			wrapper = DIV_ID_CONTEXT;
    			wrapper += nextIdNum;
    		  	out.println("\t<!--[if IE]>");
    	    	out.println("<div id=\"" + wrapper + "\" style=\"height:100%;width:100%\">");
    	    	out.println("\t<![endif]-->");
    		}
    		
    		// Starts hidden; swfobject replaces this div with the SWF, and showDiv_ makes its
    		// fallback text visible and left aligned.
    		out.println("<div id=\"" + divId + "\" style=\"display:none\">");
            out.println("\t<p style=\"color:#ffffff\">");
            // The looked-up message is formatted with the required version as its only argument.
            out.println(MessageFormat.format(RB.getStringResource(RB_KEY, "noFlash.fmt.txt", req.getLocale()), version));
            out.println("\t</p>");
    		out.println("\t<script type=\"text/javascript\"> ");
    		out.println("\tdocument.write(\"<a href='http://www.adobe.com/go/getflashplayer' target='_top'>" + RB.getStringResource(RB_KEY, "getFlash.txt", req.getLocale()) + "</a>\" ); ");
    		out.println("\t</script>");
    		out.println("</div>");
            
            // Closes the wrapper opened above under the same condition, keeping the markup
            // balanced.
            if (isRightClickSupportEnabled()){
      		  	out.println("\t<!--[if IE]>");
    	    	out.println("</div>");
    	    	out.println("\t<![endif]-->");
            }
    	   
            out.println(" <script type=\"text/javascript\">");
            // Function names carry the div id so several tags on one page define distinct
            // functions.
            out.println("\tfunction showDiv_" + divId + "() {");
    		out.println("\t\tvar div = document.getElementById(\"" + divId + "\")");
    		out.println("\t\tif (div != null){");
    		out.println("\t\t\tdiv.style.display='block';");
    		out.println("\t\t\tdiv.style.textAlign='left';");
    		out.println("\t\t}");
    		out.println("\t}");
    	   
            out.println("\tfunction embedSWF_" + divId + "() {");
            out.println("\t\tvar params = {};");
            // Inserted inside a double-quoted JavaScript string; several values in it were
            // URL-encoded when added.
            out.println("\t\tparams.flashvars = \"" + flashvarsString + "\";");
            out.println("\t\tparams.quality = \"high\";");
            out.println("\t\tparams.bgcolor = \"" + bgColor + "\";");
            out.println("\t\tparams.allowscriptaccess = \"sameDomain\";");
            out.println("\t\tparams.allowfullscreen = \"true\";");
            // Defaults wmode to opaque in the same case where getFlashvarsString adds the wmode
            // flashvar, unless a wmode parameter was given.
            if (isRightClickSupportEnabled() && (parameters == null || parameters.get("wmode")== null)){
                out.println("\t\tparams.wmode = \"opaque\";");
            }
            
    		// Written after the defaults, so a parameter with the same name, such as quality,
    		// overrides them.
    		writeParameters(out);
    		
    		out.println("\t\tvar attributes = {};");
             out.println("\t\tattributes.id = \"" + appString + "\";"); 
             out.println("\t\tattributes.name = \"" + appString + "\";");
             out.println("\t\tattributes.align = \"middle\";");
         	// Written after id, name and align, so an added attribute of the same name replaces
         	// them.
         	writeAttributes(out);
             
             // Arguments in swfobject order: SWF URL, target div, width, height, required version,
             // express install URL, flashvars object (false here, as flashvars travel in params),
             // params and attributes.
             out.println("\t\tswfobject.embedSWF(\"" + baseSwfPath + swfString + "\", \"" + divId + "\",\"" + width + "\",\"" + height + "\",\"" + version 
                     + "\",\"" + path + "/" + expressInstallSwf + "\",false, params, attributes, showDiv_" + divId + "());");
   	
        	out.println("\t}");
        	out.println("\tembedSWF_" + divId + "();");
        	out.println(" </script>");
            
            if(isRightClickSupportEnabled()){
            	out.println(" <script type=\"text/javascript\">");
                // Numbered with the incremented counter value, the same number used for the
                // wrapper id it is given.
                out.println("    var rc" + nextIdNum + " = new RightClick(\"" + appString + "\",\"" + wrapper + "\");");
            	out.println(" \trc" + nextIdNum + ".initialize();");
            	out.println(" </script>");
            }
            
            out.println("");
            
           // Fallback when scripting is off: an outer object with a classid for IE and a typed
           // inner object for other browsers, each separated by conditional comments, both
           // receiving the same params with quotes stripped from parameter values.
           out.println(" <noscript>");  
           out.println("   <object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" width=\"" + width + "\" height=\"" + height + "\" id=\"" + appString + "\">");  
           out.println("\t<param name=\"movie\" value=\"" + baseSwfPath + swfString + "\" />"); 
           out.println("\t<param name=\"quality\" value=\"high\" />");   
           out.println("\t<param name=\"bgcolor\" value=\"" + bgColor + "\" />"); 
           out.println("\t<param name=\"allowScriptAccess\" value=\"sameDomain\" />"); 
           out.println("\t<param name=\"allowFullScreen\" value=\"true\" />");
           out.println("\t<param name=\"flashvars\" value=\"" + flashvarsString + "\" />");
            writeNoScriptParameters(out, parameters);
           out.println("\t<!--[if !IE]>-->"); 
           out.println("\t<object type=\"application/x-shockwave-flash\" data=\"" + baseSwfPath + swfString + "\" width=\"" + width + "\" height=\"" + height + "\">"); 
           out.println("\t   <param name=\"quality\" value=\"high\" />"); 
           out.println("\t   <param name=\"bgcolor\" value=\"" + bgColor + "\" />"); 
           out.println("\t   <param name=\"allowScriptAccess\" value=\"sameDomain\" />");
           out.println("\t   <param name=\"allowFullScreen\" value=\"true\" />");
           out.println("\t   <param name=\"flashvars\" value=\"" + flashvarsString + "\" />"); 
            writeNoScriptParameters(out, parameters);
           out.println("\t<!--<![endif]-->"); 
           out.println("\t<!--[if gte IE 6]>-->");
           out.println("\t<p style=\"color:#ffffff\">");
           out.println(MessageFormat.format(RB.getStringResource(RB_KEY, "noScript.fmt.txt", req.getLocale()), version));
           out.println("\t</p>");
           out.println("\t<!--<![endif]-->");
           out.println("\t   <a href=\"http://www.adobe.com/go/getflashplayer\"  target=\"_top\">"); 
           out.println(RB.getStringResource(RB_KEY, "getFlash.txt", req.getLocale()));
           out.println("\t   </a>"); 
           out.println("\t<!--[if !IE]>-->");
           out.println("\t</object>");
           out.println("\t<!--<![endif]-->");
           out.println("  </object>");
           out.println(" </noscript>");
       	}
       
       	catch(Exception e){
       		// Any failure is logged and swallowed, leaving whatever was already written, and the
       		// page continues to render.
       		logger.error(e.getMessage(), e);
		}
       	       
        return super.doEndTag();
   }
       
    /**
     * Strips one pair of surrounding double quotes: "\"opaque\"" becomes opaque, while an
     * expression such as true is written unchanged.
     */
    private void writeNoScriptParameters(JspWriter writer, Map<String,String>parameters) throws Exception{
    	if((parameters != null) && (parameters.isEmpty() == false)){
	    	Iterator<String> i = parameters.keySet().iterator();
	    	while(i.hasNext()){
	    		String key = i.next();
	    		String value = parameters.get(key);
				if (value.startsWith("\"") && value.endsWith("\""))
				{
					value = value.substring(1, value.length() - 1);
				}
	    		writer.println("\t<param name=\"" + key + "\" value=\"" + value + "\" />");
	    	}
    	}
    }
    
	/**
	 * Each value is emitted as a JavaScript expression without quoting, so "\"window\"" produces
	 * params.wmode = "window";.
	 */
	private void writeParameters(JspWriter writer) throws Exception {
		if(parameters.isEmpty() == false){
			Iterator<String> i = parameters.keySet().iterator();
			while(i.hasNext()){
				String key = i.next();
				writer.println("\t\tparams." + key + " = " + parameters.get(key) + ";");
			}
		}
	}
	
	/**
	 * Same rule as writeParameters, applied to the swfobject attributes object.
	 */
	private void writeAttributes(JspWriter writer) throws Exception{
		if(attributes.isEmpty() == false){
			Iterator<String> i = attributes.keySet().iterator();
			while(i.hasNext()){
				String key = i.next();
				writer.println("\t\tattributes." + key + " = " + attributes.get(key) + ";");
			}
		}
	}
    
	// Builds the flashvars string passed to the flex application.
	// Flashvars already set on the tag are never overwritten by looked up values.
	protected String getFlashvarsString(){
        // Builds the flashvars in stages: request and tag settings, build info, back links, locale
        // and session values, user id and capabilities, then service lookups and the theme splash
        // search, and finally joins the map. Most stages only fill names still missing;
        // mouseWheelHandlerEnabled, the build info keys and cacheControl replace existing values.
        Logger logger = Logger.getLogger(ApplicationTag.class.getName());
        
        ServletRequest req = pageContext.getRequest();
        HttpSession session = pageContext.getSession();

        boolean customThemesEnabled = false;
		
		// Read once and used for both the accessibilityActive and wmode flashvars.
		String accessibilityActiveParm = req.getParameter(ACCESSIBILITY_ACTIVE_FLASHVAR);
		

		useTransitionSplashRequestParm = ((req.getParameter(USE_TRANSITION_SPLASH_REQUEST_PARM) != null) && (req.getParameter(USE_TRANSITION_SPLASH_REQUEST_PARM).equalsIgnoreCase("true")));
			
		// Picks up the app switcher id that AppSwitcherTag stores in request scope, unless the tag
		// already supplied one.
		if ((flashvarsMap.containsKey(APP_SWITCHER_APPID_FLASHVAR) == false) && (pageContext.getAttribute(AppSwitcherTag.APPLICATION_SWITCHER_APPID, PageContext.REQUEST_SCOPE) != null)) {
        	appendFlashvars(APP_SWITCHER_APPID_FLASHVAR, (String) pageContext.getAttribute(AppSwitcherTag.APPLICATION_SWITCHER_APPID, PageContext.REQUEST_SCOPE));
			logger.debug("AppSwitcher appId found as page context attribute REQUEST_SCOPE:" + pageContext.getAttribute(AppSwitcherTag.APPLICATION_SWITCHER_APPID, PageContext.REQUEST_SCOPE));
        }
		
        if (flashvarsMap.containsKey(ENHANCED_CONTEXTMENU_FLASHVAR) == false){
        	appendFlashvars(ENHANCED_CONTEXTMENU_FLASHVAR, ((this.enhancedContextMenuEnabled == true) ? "true" : "false"));
        }
        
        if (flashvarsMap.containsKey(ACCESSIBILITY_ACTIVE_FLASHVAR) == false) {
        	appendFlashvars(ACCESSIBILITY_ACTIVE_FLASHVAR, (("true".equals(accessibilityActiveParm)) ? "true" : "false"));
        }
        if (flashvarsMap.containsKey(WMODE_FLASHVAR) == false) {
        	// Adds wmode=opaque only when the enhanced menu applies (not in accessible mode) and
        	// no wmode parameter was given, matching the param default written in doEndTag.
        	if ( "true".equals(accessibilityActiveParm) == false && enhancedContextMenuEnabled == true && (parameters.get(WMODE_FLASHVAR) == null)){
        		appendFlashvars(WMODE_FLASHVAR, "opaque");
        	}
        }
        
        if (isMouseWheelHandlerEnabled == true){
        	// Always overwrite any similar passed in param.
        	appendFlashvars(MOUSE_WHEEL_HANDLER_ENABLED_FLASHVAR, "true");
        }
        
          
        // Advertises the unload warning only when the script in doEndTag will also be written,
        // that is when no app switcher id is present.
        if((flashvarsMap.containsKey(BROWSER_UNLOAD_WARNING_ENABLED_FLASHVAR) == false) && browserUnloadWarningEnabled && (flashvarsMap.containsKey(APP_SWITCHER_APPID_FLASHVAR) == false) )
        {
        	appendFlashvars(BROWSER_UNLOAD_WARNING_ENABLED_FLASHVAR, "true");
        }

        // Must run before the cacheControl step, which copies the build id it stores.
        addBuildInfoFlashVar();

        if (flashvarsMap.containsKey(ApplicationTag.BUILD_INFO_BUILD_ID)){
        	appendFlashvars(ApplicationTag.CACHE_CONTROL_FLASHVAR, flashvarsMap.get(ApplicationTag.BUILD_INFO_BUILD_ID));	
        }
            
        //Set up back links, if any, from the request parameters or the encoded back-to query string.

        if(backLinksEnabled)
        {
        	// Back links come first from the saspfs_request_* request parameters, then, only when
        	// no label was found, from the back-to values decoded from the query string. A label
        	// from either source sets isBackLinkFound; a URL or description alone does not.
        	if(!flashvarsMap.containsKey(BACK_LINKS_LABEL_FLASHVAR))
        	{
        		String backLabel = req.getParameter("saspfs_request_backlabel_list");
        		if(backLabel != null)
        		{
        			if (backLabel.length() > 0){
        				appendFlashvars(BACK_LINKS_LABEL_FLASHVAR, encodeFlashvarValue(backLabel));
        				isBackLinkFound = true;
        			}
        		}
        	}
        	else{
				isBackLinkFound = true;
        	}
        	
        	if(!flashvarsMap.containsKey(BACK_LINKS_URL_FLASHVAR))
        	{
        		String backURL = req.getParameter("saspfs_request_backurl_list");
        		if(backURL != null)
        		{
        			if(backURL.length() > 0){
        				appendFlashvars(BACK_LINKS_URL_FLASHVAR, encodeFlashvarValue(backURL));
        			}
        		}
        	}
        	        	
        	if(!flashvarsMap.containsKey(BACK_LINKS_DESCRIPTION_FLASHVAR))
        	{
        		String backDescription = req.getParameter("saspfs_request_backdescription_list");
        		if(backDescription != null)
        		{
        			if (backDescription.length() > 0)
        				appendFlashvars(BACK_LINKS_DESCRIPTION_FLASHVAR, encodeFlashvarValue(backDescription));
        		}
        	}
	
			// Only the first decoded label, URL and description are used, each URL-encoded before
			// storing.
			if (isBackLinkFound == false){
			    BackToUrlEncoder backToUrlEncoder = new BackToUrlEncoder(); 
			    if(req instanceof HttpServletRequest)
			    {
			      String queryString = ((HttpServletRequest)req).getQueryString();  
			      
			      if (flashvarsMap.containsKey(BACK_LINKS_LABEL_FLASHVAR) == false){
				      List<String> backLabels = backToUrlEncoder.decodeBackToLabels(queryString); 
				      if((backLabels != null) && (backLabels.size() > 0)){
				    	  appendFlashvars(BACK_LINKS_LABEL_FLASHVAR, encodeFlashvarValue(backLabels.get(0)));
				    	  isBackLinkFound = true;
			          }
			      }
			      
			      if (flashvarsMap.containsKey(BACK_LINKS_URL_FLASHVAR) == false){
				      List<String> backURLs = backToUrlEncoder.decodeBackToUrls(queryString); 
				      if((backURLs != null) && (backURLs.size() > 0)){
				    	  appendFlashvars(BACK_LINKS_URL_FLASHVAR, encodeFlashvarValue(backURLs.get(0)));
				      }
			      }
			      
			      if (flashvarsMap.containsKey(BACK_LINKS_DESCRIPTION_FLASHVAR) == false){
				      List<String> backDescriptions = backToUrlEncoder.decodeBackToDescrs(queryString);
				      if((backDescriptions != null) && (backDescriptions.size() > 0)){
				    	  appendFlashvars(BACK_LINKS_DESCRIPTION_FLASHVAR, encodeFlashvarValue(backDescriptions.get(0)));
				      }
			      }
			      
			    }
			}
        }
        
        // Inject locale into the flashvars as well as the session.
        // A locale request parameter takes precedence for the session attribute.

        if(!flashvarsMap.containsKey(LOCALE_FLASHVAR)){
            // Without a locale flashvar, the request's preferred locale is used, for example
            // "en_US", and also stored in the session.
            Locale locale = req.getLocale();
            // Now set the locale flash var
            appendFlashvars(LOCALE_FLASHVAR, locale.toString());
            session.setAttribute("sas_flex_session_locale", locale);
         }
        else{
        	// An explicit non-empty locale flashvar is passed as the language argument of a new
        	// Locale for the session attribute.
        	if (flashvarsMap.get(LOCALE_FLASHVAR).length() > 0){
        		session.setAttribute("sas_flex_session_locale", new Locale(flashvarsMap.get(LOCALE_FLASHVAR)));
        	}
        }
        
        // Get the locale parameter from the requested URL.
		String reqLocale = req.getParameter(LOCALE_FLASHVAR);
		// A locale request parameter overrides the session attribute only; the locale flashvar
		// keeps whatever was set above.
		if ((reqLocale != null) && (reqLocale.length() > 0)){
			session.setAttribute("sas_flex_session_locale", new Locale(reqLocale));
		}
        
        // send the contextPath off
		if(!flashvarsMap.containsKey(CONTEXT_PATH_FLASHVAR)){
        	// Assumes an HTTP request, as the cast shows.
        	appendFlashvars(CONTEXT_PATH_FLASHVAR, ((HttpServletRequest)req).getContextPath());
        }
		
        if(!flashvarsMap.containsKey(MAX_INACTIVE_INTERVAL_FLASHVAR)){
            // In seconds; a zero or negative interval, which the servlet API uses for no timeout,
            // is passed through as is.
            appendFlashvars(MAX_INACTIVE_INTERVAL_FLASHVAR, Integer.toString(session.getMaxInactiveInterval()));
        }
        
        
        if (flashvarsMap.containsKey(TIMEOUT_URL_FLASHVAR) == false){
	        try{
		        // Any failure while getting the timeout URL only loses this flashvar.
		        String timeoutURL = ServletUtil.getTimeoutUrl((HttpServletRequest)req);
		        if ((timeoutURL != null) && (timeoutURL.length() > 0)){
		        	appendFlashvars(TIMEOUT_URL_FLASHVAR, URLEncoder.encode(timeoutURL, "UTF-8"));
			    }
	        }
	        catch(Exception e){
	        	logger.error("Exception in ApplicationTag tag handler while retrieving timeoutURL.", e);
	        }
        }
        
        // Determine the user id of the authenticated user.
		SecurityContext sc = SecurityContextHolder.getContext();	
		
		String userid = null;
		
		// A user id is found only when the principal is a UserDetails; it is also used later for
		// the display name lookup and its fallback.
		if ((sc != null) && (sc.getAuthentication() != null) && (sc.getAuthentication().getPrincipal() instanceof UserDetails))
        {
            UserDetails userDetails = (UserDetails)sc.getAuthentication().getPrincipal();
            userid = userDetails.getUsername();
            
            if((flashvarsMap.containsKey(USERID_FLASHVAR) == false) && 
            		(userid != null) && (userid.length() > 0)){
                try
                {
                	appendFlashvars(USERID_FLASHVAR, URLEncoder.encode(userid, "UTF-8"));
                }
                catch(UnsupportedEncodingException e)
                {
                	logger.error("UnsupportedEncodingException for userid.", e);
                }
            }
        }
		
		// Determine and encode the capabilities of the user for flex client applications.

		if (sc != null){
			// The session user context is read under one attribute name and then a second; without
			// either, capabilities are skipped with an info message.
			UserContextInterface userContext = (UserContextInterface) session.getAttribute("sasUserContext_s");
			if(userContext == null)
		    {	
		    	userContext = (UserContextInterface) session.getAttribute("sasRemote.UserContext_s");
		    }
			if(userContext != null){
				ArrayList<String> capabilitiesSoftwareComponentsList  = new ArrayList<String>();
				// The capability components are the "application-name" init parameter followed by
				// the additional ones: "App" with "X,Y" gives App, X, Y.
				String mainSoftwareComponent = session.getServletContext().getInitParameter("application-name");
				List<String>additionalSoftwareComponents = this.getAdditionalCapabilitiesSoftwareComponents();
				if (mainSoftwareComponent != null){
					capabilitiesSoftwareComponentsList.add(mainSoftwareComponent);	
				}
				if (additionalSoftwareComponents != null){
					capabilitiesSoftwareComponentsList.addAll(additionalSoftwareComponents);
				}
				boolean inheritCapabilities = true;
				CapabilitiesUtil capabilitiesUtil = new CapabilitiesUtil(userContext, capabilitiesSoftwareComponentsList.toArray(new String[capabilitiesSoftwareComponentsList.size()]), inheritCapabilities);
		        try 
		        {
		              String capabilitiesJSON = capabilitiesUtil.getCapabilitiesAsJSON();
		              // The capabilities are sent as URL-encoded JSON under the name
		              // SASCapabilities; a lookup failure only loses this flashvar.
		              appendFlashvars("SASCapabilities", URLEncoder.encode(capabilitiesJSON, "UTF-8"));
		         }
		        catch (Exception e)
		        {
		          logger.error("Error looking up user capabililties.", e);
		        }
			}
			else{
				logger.info("Unable to determine user capabililties.");
			}
		}

        // Now set up service providers if they're available
        
        boolean themesURISet = flashvarsMap.containsKey(THEMES_URI_FLASHVAR);
        // Snapshot of which flashvars the tag already has; the service stages below consult and
        // update these flags rather than the map.
        boolean themeNameSet = flashvarsMap.containsKey(THEME_FLASHVAR);
        boolean webdocBaseURLSet = flashvarsMap.containsKey(WEBDOC_BASE_URL_FLASHVAR);
        boolean customThemesURISet = flashvarsMap.containsKey(CUSTOM_THEMES_URI_FLASHVAR);
        boolean globalDefaultThemeSet = flashvarsMap.containsKey(GLOBAL_DEFAULT_THEME_FLASHVAR);
        boolean invertColorsSet = flashvarsMap.containsKey(INVERT_COLORS_FLASHVAR);
        boolean focusAlphaSet = flashvarsMap.containsKey(FOCUS_ALPHA_FLASHVAR);
        boolean focusColorSet = flashvarsMap.containsKey(FOCUS_COLOR_FLASHVAR);
        boolean focusOverrideSet = flashvarsMap.containsKey(FOCUS_OVERRIDE_FLASHVAR);
        boolean focusThicknessSet = flashvarsMap.containsKey(FOCUS_THICKNESS_FLASHVAR);
        boolean siteExpireDateSet = flashvarsMap.containsKey(SITE_EXPIRE_DATE_FLASHVAR);
        boolean siteNameSet = flashvarsMap.containsKey(SITE_NAME_FLASHVAR);
        boolean siteNumberSet = flashvarsMap.containsKey(SITE_NUMBER_FLASHVAR);
        boolean userNameSet = flashvarsMap.containsKey(USERNAME_FLASHVAR);
        
        // Don't 'get' the services if the flashvars already exist
        if (((themesURISet == false) || (webdocBaseURLSet == false)) ||
        	(themeNameSet == false) || 
            (customThemesURISet == false)  || 
            (globalDefaultThemeSet == false) || 
            (invertColorsSet == false) ||
            (focusAlphaSet == false) || 
            (focusColorSet == false) ||
            (focusOverrideSet == false) ||
            (focusThicknessSet == false) ||
            (siteExpireDateSet == false) || 
            (siteNameSet == false) || 
            (siteNumberSet == false) ||
            (userNameSet == false)){
    	
          	// Service beans are looked up only when at least one of those flashvars is missing;
          	// each bean is fetched in its own try so one failure leaves the others usable, and any
          	// that is not obtained stays null.
          	SystemValidationServiceInterface systemValidationService = null;
            UrlGeneratorInterface urlGeneratorService = null;
            SASPreferences preferences = null;
        	DAVContentServiceInterface davContentService = null;
        	ConfigurationServiceInterface configurationService = null;
        	IdentityInformationService identityInformationService = null;

            // Initialize context for the spring environment
        	ApplicationContext ac = null;
            try
            {
                 ac = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
            }
            catch (Exception e)
            {           
                 logger.error("Exception getting the Spring ApplicationContext", e);
            }
        
            if (ac != null)
            {
            	// The display name from the identity service is preferred; failing that, the
            	// finally block falls back to the user id. A null user id makes the fallback fail,
            	// which is only logged.
            	if (userNameSet == false){
                    try
                    {
                         identityInformationService = ac.getBean("identityInformationService", IdentityInformationService.class);
           	            if (null == identityInformationService)
           	                throw new IllegalStateException("Cannot obtain IdentityInformationService from Spring's ApplicationContext.");
                         if (identityInformationService != null && userid != null){
                        	 User user = identityInformationService.getUser(userid);
                        	 if (user.getDisplayName() != null  && (user.getDisplayName().length() > 0)){
                                appendFlashvars(USERNAME_FLASHVAR, URLEncoder.encode(user.getDisplayName(), "UTF-8"));
                                userNameSet = true;
                        	 }
                         }
                    }
                    catch(Exception e)
                    {
                        logger.error(e.getMessage(), e);
                     }
                    finally
                    {
                    	// Fall back to the userid if no display name could be determined.
                    	if (userNameSet == false){
                    		try{
                    			appendFlashvars(USERNAME_FLASHVAR, URLEncoder.encode(userid, "UTF-8"));
                    			userNameSet = true;
                    		}
                    		catch(Exception sub_e){
                                logger.error(sub_e.getMessage(), sub_e);	                        
                    		}
                    	}
	                }
            	}
            	
            	// Only checked when an app switcher id is present; a failed lookup is logged at
            	// info level and the flag is simply left out.
            	if (flashvarsMap.containsKey(APP_SWITCHER_APPID_FLASHVAR)) {
            		HubAppInfoServiceInterface hubAppInfoService = null;
            		try{
   			 			hubAppInfoService  = ac.getBean("vaHubAppInfoService", HubAppInfoServiceInterface.class);
   			 			if( hubAppInfoService != null){
   			 				appendFlashvars(HUB_APP_INFO_SERVICE_AVAILABLE, (Boolean.TRUE).toString());
   			 			}
            		}
            		catch(Exception e){
            			logger.info("AppSwitcher is enabled but HubAppInfoService is unavailable.");
            		}
            	}
            	
            	try
                {
                     // Site name is passed only when non-empty and the expire date only when
                     // positive, while the site number is always passed once site information
                     // exists.
                     systemValidationService  = (SystemValidationServiceInterface)ac.getBean("systemValidationService", SystemValidationServiceInterface.class);
    	             if (null == systemValidationService)
                       throw new IllegalStateException("Cannot obtain SystemValidationServiceInterface from Spring's ApplicationContext.");
            
                     if(systemValidationService != null)
	                 {            
	                     SASSite site = systemValidationService.getSiteInformation();
	                     if(site != null)
	                     {
	                   	  if(siteExpireDateSet == false){
		                         long siteExpireDate = site.getExpireDate().getTime();
		                         if(siteExpireDate > 0)
		                         {
		                       	  appendFlashvars(SITE_EXPIRE_DATE_FLASHVAR, String.valueOf(siteExpireDate));
		                         }
		                     }
	                     
	 	                     if(siteNameSet == false){
		                         String siteName = site.getName();
		                         if((siteName != null) && (siteName.length() > 0))
		                         {
		                       	  appendFlashvars(SITE_NAME_FLASHVAR, siteName);
		                         }
	 	                     }
	 	                     
		 	                 if(siteNumberSet == false){
	                           int siteNumber = site.getNumber();
	                           appendFlashvars(SITE_NUMBER_FLASHVAR, String.valueOf(siteNumber));
	 	                     }
	                     }
	                     
	                 }
                }
                catch(Exception e)
                {
                      logger.error(e.getMessage(), e);
                }

            	try
            	{
            		urlGeneratorService = ac.getBean("svcs.urlGenerator", UrlGeneratorInterface.class);
    	            if (null == urlGeneratorService)
    	                throw new IllegalStateException("Cannot obtain UrlGeneratorInterface from Spring's ApplicationContext.");
                    
            	}
            	catch(Exception e)
            	{
            	    logger.error(e.getMessage(), e);
            	}
           	    
                try
                {
                	configurationService = ac.getBean("svcs.configurationService", ConfigurationServiceInterface.class);
    	            if (null == configurationService)
    	                throw new IllegalStateException("Cannot obtain ConfigurationServiceInterface from Spring's ApplicationContext.");
                }
                catch(Exception e)
                {
                    logger.error(e.getMessage(), e);
                }

                // Now get session timeout warning, if needed
                if (configurationService != null){
                	// pull the app properties and get below items
	                try
	                {
	                	// Settings are read for the application named by the "application-name"
	                	// init parameter; without that name no timeout warning flashvar is
	                	// produced.
	                	Properties appSettings = null;
	                	String appName = session.getServletContext().getInitParameter("application-name");
	                	if (appName != null){
	                		appSettings = configurationService.getSettings(appName);
	                	}
	                	if (appSettings != null){
	                		String isTimeoutWarning = appSettings.getProperty(ApplicationTag.POLICY_DISPLAY_SESSION_TIMEOUT_WARNING);								
	    					if ((isTimeoutWarning != null) && (isTimeoutWarning.equalsIgnoreCase("false"))){
	    						// We just set it if it's not set (which might happen if this tag is used in more than one layout on the page)
	    						if (flashvarsMap.containsKey(TIMEOUT_WARNING_DURATION_FLASHVAR) == false){
	    							appendFlashvars(TIMEOUT_WARNING_DURATION_FLASHVAR, "0");
	    						}
	    					}
	    					else{
		                		// Minutes become seconds: "5" gives "300"; a value that is not an
		                		// integer throws, and the catch below only logs it.
		                		String timeoutWarningDuration = appSettings.getProperty(ApplicationTag.APP_SESSION_TIMEOUT_WARNING_INTERVAL);
		                		// just set if it's not set 
		    					if ((timeoutWarningDuration != null) && (flashvarsMap.containsKey(TIMEOUT_WARNING_DURATION_FLASHVAR) == false)){
		    						// covert from minutes to seconds before setting ... 
									int duration = (Integer.valueOf(timeoutWarningDuration).intValue()) * 60;
			            			appendFlashvars(TIMEOUT_WARNING_DURATION_FLASHVAR, Integer.toString(duration));
		    					}
	    					}
	                	}
	                }
	                catch(Exception e){
	                    logger.error(e.getMessage(), e);	                        
	                }
            	}

                // Tell the client whether the user's locale is a right-to-left one
	           if (flashvarsMap.containsKey(LOCALE_IS_RTL_FLASHVAR) == false){    
	        	   // Always sets localeIsRTL to true or false when the flashvar is missing;
	        	   // isRTLEnabled returns false when the settings cannot be read.
	        	   if (isRTLEnabled(req.getLocale(), configurationService, logger) == true){
	        		   appendFlashvars(LOCALE_IS_RTL_FLASHVAR, Boolean.TRUE.toString());
                   }
	        	   else{
	        		   appendFlashvars(LOCALE_IS_RTL_FLASHVAR, Boolean.FALSE.toString());
	        	   }
	               logger.debug("localeIsRTL flashVar set to:" + flashvarsMap.get(LOCALE_IS_RTL_FLASHVAR));
	           }
	        
            try
            {
            	// Each preference fills its flashvar only when still unset and sets the matching
            	// flag, so later stages see the value as present.
            	preferences = ac.getBean("preferences", SASPreferences.class);
	            if (null == preferences)
	                throw new IllegalStateException("Cannot obtain SASPreferences from Spring's ApplicationContext.");
	            if (preferences != null)
	            {
	            	// Now set any values the Flex client needs if those flashvars haven't been set by the tag
	            	if (themeNameSet == false){
	                    String theme = preferences.getPreference(FLEX_THEME_DEFAULT_PREFERENCE, null);
	             		if ((theme != null) && (theme.length() > 0)){
	             			logger.debug("theme flashVar set from preferences:" + theme);
	                   		appendFlashvars(THEME_FLASHVAR, theme);
	                   		themeNameSet = true;
	            		}
	            	}
	            	
	            	if (invertColorsSet == false){
	                    String invertColors = preferences.getPreference(INVERT_COLORS_PREFERENCE, null);
	             		// invertColors is passed only when the preference is "true" ignoring case;
	             		// the focus preferences are passed as any non-null value.
	             		if ((invertColors != null) && (invertColors.equalsIgnoreCase("true"))){
	             			logger.debug("inverColors flashVar set from preferences:" + invertColors);
	                   		appendFlashvars(INVERT_COLORS_FLASHVAR, invertColors);
	                   		invertColorsSet = true;
	            		}
	            	}
	            	if (focusAlphaSet == false){
	                    String focusAlpha = preferences.getPreference(FOCUS_ALPHA_PREFERENCE, null);
	             		if (focusAlpha  != null){
	             			logger.debug("focusAlpha flashVar set from preferences:" + focusAlpha);
	                   		appendFlashvars(FOCUS_ALPHA_FLASHVAR, focusAlpha);
	                   		focusAlphaSet = true;
	            		}
	            	}
	            	if (focusColorSet == false){
	                    String focusColor = preferences.getPreference(FOCUS_COLOR_PREFERENCE, null);
	             		if (focusColor != null){
	             			logger.debug("focusColor flashVar set from preferences:" + focusColor);
	                   		appendFlashvars(FOCUS_COLOR_FLASHVAR, focusColor);
	                   		focusColorSet = true;
	            		}
	            	}
	            	if (focusOverrideSet == false){
	                    String focusOverride = preferences.getPreference(FOCUS_OVERRIDE_PREFERENCE, null);
	             		if (focusOverride != null){
	             			logger.debug("focusOverride flashVar set from preferences:" + focusOverride);
	                   		appendFlashvars(FOCUS_OVERRIDE_FLASHVAR, focusOverride);
	                   		focusOverrideSet = true;
	            		}
	            	}
	            	if (focusThicknessSet == false){
	                    String focusThickness = preferences.getPreference(FOCUS_THICKNESS_PREFERENCE, null);
	             		if (focusThickness != null){
	             			logger.debug("focusThickness flashVar set from preferences:" + focusThickness);
	                   		appendFlashvars(FOCUS_THICKNESS_FLASHVAR, focusThickness);
	                   		focusThicknessSet = true;
	            		}
	            	}

	            }
            }
            catch(Exception e)
            {
                logger.error(e.getMessage(), e);
            }
            
            try
            {
            	davContentService = ac.getBean("davContentService", DAVContentServiceInterface.class);
    	        if (null == davContentService)
    	            throw new IllegalStateException("Cannot obtain DAVContentService from Spring's ApplicationContext.");
    	               
            }
            catch(Exception e)
            {
                logger.error(e.getMessage(), e);
            }
            
	     }
	     else
	     {
	         logger.error("Spring ApplicationContext is null. Some required properties will not be passed into the Flash application.");
	     }
	       
	     // Look up and pass along the theme url and custom themes url if they exist and are not empty
       
         if (urlGeneratorService != null)
         { 
        	 // On the first internal lookup, when external and internal roots differ and the
        	 // external one is not yet mapped, the pair is registered in
        	 // CrossDomainProxyServlet.internalURIs. An empty external root is logged as an error
        	 // and the themesURI flashvar is left out.
        	 if (themesURISet == false)
	         {
                 try
                 {	 
                      // Use the statically cached values if present; otherwise look them up
                      if(themesExternalURI == null)
                      {
	                      themesExternalURI  = urlGeneratorService.getRootExternalUrl(ApplicationTag.FLEX_THEMES_SOFTWARE_COMPONENT);
	                      logger.debug("setting static themesExternalURI from urlGeneratorService " + themesExternalURI + ". This should only happen once per JVM instance.");
                      }
                      
                      if(themesInternalURI == null)
                      {
	                      themesInternalURI  = urlGeneratorService.getRootInternalUrl(ApplicationTag.FLEX_THEMES_SOFTWARE_COMPONENT);
	                      logger.debug("setting static themesInternalURI from urlGeneratorService " + themesInternalURI + ". This should only happen once per JVM instance.");
	                      
	                      if((themesExternalURI != null) && (themesInternalURI != null) && (themesExternalURI.length() > 0) && (themesInternalURI.length() > 0))
	                      {
	                          if(!themesExternalURI.equals(themesInternalURI))
	                          {
	                        	  if (!(CrossDomainProxyServlet.internalURIs.containsKey((themesExternalURI))))
	                        	  {
	                        		  CrossDomainProxyServlet.internalURIs.put(themesExternalURI, themesInternalURI);
	                        		  logger.debug("CrossDomainProxyServlet.internalURIs.put("+themesExternalURI+","+themesInternalURI+")");
	                        	  }
	                          }
	                      }          
                      }
                      logger.debug("themesExternalURI=" + themesExternalURI);
                      logger.debug("themesInternalURI=" + themesInternalURI);
                      if((themesExternalURI != null) && (themesExternalURI.length() > 0))
                      {
                    	  appendFlashvars(THEMES_URI_FLASHVAR, URLEncoder.encode(themesExternalURI, "UTF-8"));
                    	  themesURISet = true;
                      }
                      else
                      {
                    	  throw new IllegalStateException("Could not determine themesURI URL from metadata.");
                      }                                                                                                                                  
                   } 
	                 catch (Exception e)
                   {
                       logger.error(e.getMessage(), e);
	                 }
	              }
          
               // The help base URL is looked up only when its component is registered with the
               // configuration service; any failure there leaves it null and is logged below.
               if(webdocBaseURLSet == false)
               {
	               String webdocBaseURL = null;
	               try
	               {
	            	   if ((webdocBaseURL == null)  && (configurationService.isRegistered(ApplicationTag.WEB_DOC_SOFTWARE_COMPONENT_NO_VERSION))){
	            		   webdocBaseURL = urlGeneratorService.getRootExternalUrl(ApplicationTag.WEB_DOC_SOFTWARE_COMPONENT_NO_VERSION);
	            		   logger.debug("webdocBaseURL=" + webdocBaseURL);	            		   
	            	   }
	               }
	               catch(Exception e)
	               {
	                   // Ignore - a missing webdocBaseURL is reported below
	               }
	               
                     try
                     {              
                    	 if ((webdocBaseURL == null) || (webdocBaseURL.length() <= 0)){
                             throw new IllegalStateException("Could not determine webdocBaseURL from metadata."); 
                    	 }    
                         appendFlashvars(WEBDOC_BASE_URL_FLASHVAR, URLEncoder.encode(webdocBaseURL,"UTF-8"));
                         webdocBaseURLSet = true;
                     }
                     catch (Exception e)
                     {
	                     logger.error(e.getMessage(), e);
                     }
                 }

               if (davContentService != null)
               {
            	   // Starts from any tag-supplied global default, so the theme fallback below can
            	   // use it even when no DAV lookup happens.
            	   String globalDefaultTheme = flashvarsMap.get(GLOBAL_DEFAULT_THEME_FLASHVAR);
                   if(globalDefaultThemeSet == false)
                   {
                      try
                      {
                          ContentDTO contentDTO = new ContentDTO();
                          contentDTO.setPath("FlexCustomThemes/");
                          contentDTO.setFileName("GlobalDefaultTheme");
                          // The global default theme is the text of the DAV item
                          // GlobalDefaultTheme under FlexCustomThemes, decoded with the platform
                          // default charset; an empty file is ignored.
                          if(davContentService.contentExists(contentDTO) == true)
                          {
                             ContentDTO resultDTO = davContentService.getItem(contentDTO);
                             globalDefaultTheme = new String(resultDTO.getContents());
                             if((globalDefaultTheme != null) && (globalDefaultTheme.length() > 0)){
	                             appendFlashvars(GLOBAL_DEFAULT_THEME_FLASHVAR, globalDefaultTheme);
	                             globalDefaultThemeSet = true;
                             }
                          }
                      }
                      catch (Exception e)
                      {
                          logger.error(e.getMessage(), e);
                      }
                   }
                   
                   // With no theme from the tag or preferences, the global default theme becomes
                   // the theme.
                   if ((themeNameSet == false) && (globalDefaultThemeSet == true)){
                	   appendFlashvars(THEME_FLASHVAR, globalDefaultTheme);
                	   themeNameSet = true;
                   }
                   
                   if(customThemesURISet == false)
                   {
                      try
                      {
                          ContentDTO contentDTO = new ContentDTO();
                          contentDTO.setPath("FlexCustomThemes/");
                          contentDTO.setFileName("Enabled");
                          // Custom themes count as enabled only when the DAV item Enabled exists
                          // under FlexCustomThemes, checked on each call; this local flag decides
                          // whether parseThemeXML searches the custom themes first.
                          customThemesEnabled = davContentService.contentExists(contentDTO);
                          if(customThemesEnabled == true)
                          {	  
                        	  logger.debug("Custom Themes are enabled from DAV");      
                              if(customThemesExternalURI == null)
                              {
                            	  logger.debug("customThemesExternalURI looked up from urlGeneratorService.");
                            	  // The custom theme roots are the Theme Designer component's root
                            	  // URLs with "/CustomThemeDavServlet" appended, cached statically
                            	  // like the standard theme roots.
                            	  customThemesExternalURI = urlGeneratorService.getRootExternalUrl(ApplicationTag.FLEX_THEME_DESIGNER_SOFTWARE_COMPONENT);
                            	  if (customThemesExternalURI != null){
                            		  customThemesExternalURI += "/CustomThemeDavServlet";
                            		  logger.debug("setting static customThemesExternalURI from urlGeneratorService " + customThemesExternalURI + ". This should only happen once per JVM instance.");
                            	  }
                              }

                              if(customThemesInternalURI == null)
                              {
                            	  logger.debug("customThemesInternalURI looked up from urlGeneratorService.");
                            	  customThemesInternalURI  = urlGeneratorService.getRootInternalUrl(ApplicationTag.FLEX_THEME_DESIGNER_SOFTWARE_COMPONENT);
                            	  if (customThemesInternalURI != null){
                                	  customThemesInternalURI += "/CustomThemeDavServlet";
                                	  logger.debug("setting static customThemesInternalURI from urlGeneratorService " + customThemesInternalURI + ". This should only happen once per JVM instance.");
                                	  if((customThemesExternalURI != null) && (customThemesInternalURI != null) && (customThemesExternalURI.length() > 0) && (customThemesInternalURI.length() > 0))
                                	  {
                                		  if(!customThemesExternalURI.equals(customThemesInternalURI))
                                		  {
                                			  if (!(CrossDomainProxyServlet.internalURIs.containsKey((customThemesExternalURI))))
                                        	  {
                                        		  CrossDomainProxyServlet.internalURIs.put(customThemesExternalURI, customThemesInternalURI);
                                        		  logger.debug("CrossDomainProxyServlet.internalURIs.put("+customThemesExternalURI+","+customThemesInternalURI+")");
                                        	  }
                                		  }
                                	  }
                                  }
                              }
                              logger.debug("customThemesExternalURI=" + customThemesExternalURI);
                              logger.debug("customThemesInternalURI=" + customThemesInternalURI);
                              if((customThemesExternalURI != null) && (customThemesExternalURI.length() > 0))
                              {
                            	  appendFlashvars(CUSTOM_THEMES_URI_FLASHVAR, URLEncoder.encode(customThemesExternalURI,"UTF-8"));
                            	 
                                 customThemesURISet = true;
                              }
                              else
                              {
                            	  logger.warn("customThemesURI flashVar not set though custom themes are enabled."); 
                              }

                          }
                      }
                      catch (Exception e)
                      {
                          logger.error(e.getMessage(), e);
                      }
                   }
               }
            }
           
           }                                                                                                             
           

           // The splash search runs only when a theme is known; an externalSplashScreenURL already
           // present counts as a found asset.
           if(themeNameSet)
           {
           	  this.isSplashAssetFound = flashvarsMap.containsKey(ApplicationTag.EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR); 
              currentThemePointer = flashvarsMap.get(THEME_FLASHVAR);
               
               
              // first check to see if a custom theme is in use and look up its splash assets
              if(customThemesEnabled == true)
              {
                   // Custom themes are searched first; if their chain ends, currentThemePointer
                   // becomes null and the standard search is skipped, but if the theme name is not
                   // found there the pointer is unchanged and the standard themes are searched
                   // from the same name.
                   parseThemeXML(ApplicationTag.customThemesExternalURI, ApplicationTag.customThemesInternalURI, null);
              }
               
              // then fill in splash assets from the standard themes if the slots are still empty
              
               if (currentThemePointer != null)
               {
                    parseThemeXML(ApplicationTag.themesExternalURI, ApplicationTag.themesInternalURI, ApplicationTag.THEMES_VERSION);
               }
           }
      
           // Joins entries as name=value separated by "&", for example theme=X&locale=en_US, in
           // map order; values are appended exactly as stored.
           Iterator<String> names = flashvarsMap.keySet().iterator();
           StringBuffer sb = new StringBuffer();
           while(names.hasNext())
           {
               String name = names.next();
               String value = flashvarsMap.get(name);
               sb.append(name);
               sb.append("=");
               sb.append(value);
               if(names.hasNext())
                   sb.append("&");
           }
           
           return sb.toString();
  
        }
    
    /**
     * Returns at once when both splash values are already known or the internal root is missing;
     * otherwise it fills the missing ones from the named theme and its ancestors. Every failure is
     * logged as a warning and leaves the flashvars as they were.
     */
    private void parseThemeXML(String externalURI, String internalURI, String version)
    {
        Logger logger = Logger.getLogger(ApplicationTag.class.getName());
        
		if (((isSplashAssetFound == true) && (isSplashBGColorFound == true))){
			return;
		}
        
    	if (internalURI == null || internalURI.length() <= 0){
    		return;
    	}
    	
        try
        {	        
            boolean doneSearchingThemesXML = false;
            
            // If there is an existing cached Theme XML doc, use it.
            // We are currently ONLY caching 4.2+ Theme XML
        	URL themesURL = null;
            Document themeDoc = null;
            
            // Only the versioned standard themes document is cached; custom themes are fetched and
            // parsed on every call because their content can change.
            if (version != null){
            	themeDoc = flexThemesDocument;
            }
            
            if (themeDoc == null){
	            if (version != null){
                    // Versioned lookups read "<internal root>/4.2/Themes.xml", custom ones
                    // "<internal root>/Themes.xml".
                    themesURL = new URL(internalURI + "/" + ApplicationTag.THEMES_VERSION + "/Themes.xml");
	                logger.debug("opening internal inputStream for themes to " + themesURL + ". This should only happen once per JVM instance.");
	            }
	            else{
	                themesURL = new URL(internalURI + "/Themes.xml");
	                logger.debug("opening internal inputStream for custom themes to " + themesURL + ".");
	            }
	            
	      	    logger.debug("parsing theme XML: internalURI=" + internalURI + ", version=" + version + "." + "This should only happen once per JVM instance.");
	            
	            InputStream themesIS = themesURL.openStream();
	            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	            // Do not resolve external entities in the themes document
	            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            builderFactory.setExpandEntityReferences(false);
	            DocumentBuilder parser = builderFactory.newDocumentBuilder();
	            try {
	            	themeDoc = parser.parse(themesIS);
	            }
	            finally {
	            	// The stream is closed even when parsing throws.
	            	themesIS.close();
	            }
    			if (version != null){
    				flexThemesDocument = themeDoc;
    				logger.debug("setting static flexThemesDocument" + themeDoc + ".  This should only happen once per JVM instance.");
    			}
            }
	        
            // Without any ApplicationTheme element the loop is skipped and nothing is found.
            NodeList nodeList = themeDoc.getElementsByTagName("ApplicationTheme");
            if ((nodeList == null) || (nodeList.getLength() == 0)){
            	doneSearchingThemesXML = true;
            }
	        while(!doneSearchingThemesXML)
            {
	            // Walks the inheritsFrom chain: if theme A has only splashAsset and inherits from
	            // B, the asset comes from A, then B is searched and supplies splashBGColor. A name
	            // not in the document ends the search with the pointer unchanged.
	            Element node = getThemeNodeFromList(nodeList, currentThemePointer);
	            if(node == null)
	            {
	                doneSearchingThemesXML = true;
	                continue;
	            }
	               
	            if(!isSplashAssetFound)
	            {
	            	String splashAssetAttribute = null;
	            	if (this.useTransitionSplashScreen == true || this.isBackLinkFound == true || this.useTransitionSplashRequestParm == true){
	            		splashAssetAttribute = node.getAttribute(ApplicationTag.TRANSITION_SPLASH_ASSET);	
	            	}
	            	else{
	            		splashAssetAttribute = node.getAttribute(ApplicationTag.SPLASH_ASSET);
	            	}
	                if((splashAssetAttribute != null) && (splashAssetAttribute.length() > 0))	
	                {
	                	if (version != null){
	                		// The URL names the folder of the theme where the asset was found,
	                		// which may be an ancestor: "<external
	                		// root>/4.2/ApplicationThemes/<theme>/<asset>" for standard themes,
	                		// without the version segment for custom ones.
	                		appendFlashvars(EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR, externalURI + "/" + ApplicationTag.THEMES_VERSION + "/ApplicationThemes/" + currentThemePointer + "/" + splashAssetAttribute);
	                	}
	                	else{
	                		appendFlashvars(EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR, externalURI + "/ApplicationThemes/" + currentThemePointer + "/" + splashAssetAttribute);
	                	}
	                	logger.debug("found splash asset: " + flashvarsMap.get(EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR));
	                    isSplashAssetFound = true;
	                }
	            }
	               
	            if(!isSplashBGColorFound)
	            {
	            	String splashBGColorAttribute = null;
	            	if (this.useTransitionSplashScreen == true || this.isBackLinkFound == true || this.useTransitionSplashRequestParm == true){
		            	splashBGColorAttribute = node.getAttribute(ApplicationTag.TRANSITION_SPLASH_BG_COLOR);
	            	}
	            	else{
	            		splashBGColorAttribute = node.getAttribute(ApplicationTag.SPLASH_BG_COLOR);
	            	}
	                if((splashBGColorAttribute != null) && (splashBGColorAttribute.length() > 0))	
	                {
                        logger.debug("found splash bg color: " + splashBGColorAttribute);
	                    appendFlashvars(SPLASH_BG_COLOR_FLASHVAR, splashBGColorAttribute);
	                    isSplashBGColorFound = true;
	                    
	                    // Also use it as the page background color
	                    bgColor = splashBGColorAttribute;
	                }
	            }
	               
	            // if both are found, we don't need to continue
	            if((isSplashAssetFound == true) && (isSplashBGColorFound == true))
	            {
	                doneSearchingThemesXML = true;
	                continue;
	            }
	               
	            // loop up one level or quit
	            String inheritsFromAttribute = node.getAttribute("inheritsFrom");
	            if((inheritsFromAttribute != null) && (inheritsFromAttribute.length() > 0))	
	            {
	                currentThemePointer = inheritsFromAttribute; 
	            }
	            else
	            {
	                // A theme with no inheritsFrom ends the chain and clears the pointer, which
	                // tells getFlashvarsString that no further search is needed.
	                currentThemePointer = null;
	                doneSearchingThemesXML = true;
	            }
            }
        }
        // If there's a big problem creating this document, log a warning
        catch (Exception e)
        {
            // Only the message is logged at warn level; the stack trace goes to debug.
            logger.warn(e.getMessage());
            logger.debug(e.getMessage(), e);
        }            
    }
    
    // URL-encodes a value for use in the flashvars string
    private static String encodeFlashvarValue(String value)
    {
        // Null stays null and would then be stored as the map value; an
        // UnsupportedEncodingException yields an empty string instead.
        if (value == null){
            return null;
        }
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }
    
    // Given a node list of theme nodes and a name, return the element with that name
    private Element getThemeNodeFromList(NodeList nl, String theme)
    {
        // Returns the first element whose name attribute equals the theme, or null; a null theme
        // never matches.
        for (int i=0; i< nl.getLength(); i++)
        {
            Element node = (Element) nl.item(i);
            if(node.getAttribute("name").equals(theme))
                return node;
        }
        return null;
    }
    

    public void doCatch(Throwable t) throws Throwable
    {
    	// Rethrows, so tag failures still reach the container; doFinally runs either way.
    	throw t;
	}
    
    // reset the per-use state so the tag handler instance can be reused
	public void doFinally() 
    {
		// Keeps attribute values but clears the per-use maps and flags, so a pooled instance
		// starts its next use with no stale flashvars.
		initialize(false);
    }
	
	public void release(){
		super.release();
		// Restores all defaults when the container releases the handler.
		initialize(true);
	}
	
	private boolean isRTLEnabled(Locale locale, ConfigurationServiceInterface configService, Logger logger){
		boolean rtl = false;
		
		try{
			// Uses the "application-name" init parameter to pick the settings holding the
			// RTL.SupportedLocales list.
			ServletContext context = pageContext.getServletContext();
			String applicationName = context.getInitParameter("application-name");
			
			logger.debug("isRTLEnabled(), application name= " + applicationName);
			logger.debug("isRTLEnabled(), user's locale language= " + locale.getLanguage());
			
            Properties settings = configService.getSettings(applicationName);
            if(null != settings){
                String rtlLocales = settings.getProperty("RTL.SupportedLocales");
                if(null != rtlLocales && rtlLocales.trim().length() != 0){
                    logger.debug("isRTLEnabled(), RTL locales are: " + rtlLocales);
                    // Entries are compared by language only, so a listed "ar_EG" makes a user
                    // locale "ar_SA" right-to-left. A missing service or setting yields false, and
                    // errors are logged.
                    String[] locales = rtlLocales.split(",");
                    for(int i=0;i<locales.length;i++){
                        Locale tempLocale = LocaleUtil.getLocaleFromString(locales[i]);
							if (tempLocale.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
								rtl = true;
								break;
							}
                        }
                    }
                }
        }
		catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		
		logger.debug("localeIsRTL=" + Boolean.toString(rtl));
		return rtl;
	}
	
	/**
	 * Adds each build value only when it is non-empty, replacing any value already set, and writes
	 * the four values to standard output; an IllegalStateException from BuildInfo means no build
	 * info, and no build keys are added.
	 */
	private void addBuildInfoFlashVar(){
		try{
			BuildInfo bi = new BuildInfo();
	        String appVersion = bi.getApplicationDataValue("app_version");
	        if (appVersion != null && appVersion.length() > 0) appendFlashvars(BUILD_INFO_APP_VERSION, appVersion);
	        String hotfix = bi.getHotfix();
	        if (hotfix != null && hotfix.length() > 0) appendFlashvars(BUILD_INFO_HOTFIX_LEVEL, hotfix);
	        String buildId= bi.getBuildId();
	        if (buildId != null && buildId.length() > 0) appendFlashvars(BUILD_INFO_BUILD_ID, buildId);
	        String buildBranch = bi.getBranch();
	        if (buildBranch != null && buildBranch.length() > 0) appendFlashvars(BUILD_INFO_BUILD_BRANCH , buildBranch);
	
	        System.out.println("appVersion: " + appVersion);
	        System.out.println("hotfix: " + hotfix);
	        System.out.println("buildid: " + buildId);
	        System.out.println("branch: " + buildBranch);
		}
		catch (IllegalStateException e){
			// no build info available
		}
	}
    
}
