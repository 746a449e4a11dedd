/*
 * JSP tag that, when it ends, makes sure the page runs inside a top-level application switcher. It
 * first stores the app id as a request attribute. Without a launchedFromAppSwitcher request
 * parameter, it forwards to /AppSwitcherBootstrap.jsp with the app id, base path, script path and
 * title as URL-encoded query values and skips the rest of the page. With that parameter, it writes
 * script tags that configure a Dojo loader package and load the switcher script. release resets
 * the three attributes to empty strings.
 */
package com.ralnoro.taglib.flex.appSwitcher;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.log4j.Logger;

public class AppSwitcherTag extends BodyTagSupport implements TryCatchFinally
{
    //=================================================================================================
    //CONSTANTS
    
    public final static String APPLICATION_SWITCHER_APPID = "applicationSwitcherAppId";
    
    //=================================================================================================
    //ATTRIBUTES

    private static final long serialVersionUID = 7310760674824120896L;
    
    private String appId;
    private String basePath;
    private String title;

    //=================================================================================================
    //CONSTRUCTOR
    
    public AppSwitcherTag()
    {
        super();
        initialize(true);
    }
    
    //=================================================================================================
    //INITIALIZATION
    
    protected void initialize(boolean includeAttributes)
    {
        // Only true resets anything. doFinally passes false, so attribute values set on a pooled
        // handler survive between uses until release.
        if (includeAttributes)
        {
            this.appId = "";
            this.basePath = "";
            this.title = "";
        }
    }
    
    //=================================================================================================
    //PROPERTY METHODS
    
    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public void setBasePath(String basePath)
    {
        this.basePath = basePath;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
    
    //=================================================================================================
    //OVERRIDABLE METHODS
    
    public int doStartTag() throws JspException 
    {
        return super.doStartTag();
    }
    
    public int doEndTag() throws JspException
    {
        Logger logger = Logger.getLogger(AppSwitcherTag.class.getName());
        try 
        {
            //Get page variables
            JspWriter writer = pageContext.getOut();
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            
            //Force browser to use latest document mode for best compatibility
            response.addHeader("X-UA-Compatible", "IE=Edge");
            
            //Setup path
            String path = basePath;
            // An empty basePath falls back to the web app's context path, such as /shop, which
            // then prefixes every script URL below.
            if (path.equalsIgnoreCase(""))
                path = request.getContextPath();
            
            logger.debug("appId set to:" + appId);
            logger.debug("path set to:" + path);
    
            //Set the applicationSwitcher app id as a request scoped variable
            //that we can use to get the title in the application switcher
            //to show proper icon
            pageContext.setAttribute( APPLICATION_SWITCHER_APPID, appId, PageContext.REQUEST_SCOPE );
            logger.debug("AppSwitcher appId set as page context attribute REQUEST_SCOPE:" + appId);
            
            Boolean launchedFromAppSwitcher = true;
            // Presence alone matters, so an empty value still counts as launched from the
            // switcher.
            if (request.getParameter("launchedFromAppSwitcher") == null)
                launchedFromAppSwitcher = false;
            
            String scriptsRelativeDojoPath = "dojoApplicationSwitcher/dojoAS.js";
            String requestedDojoPath = request.getParameter("dojoPath");
            // A requested dojoPath replaces the default only if it stays within the scripts
            // folder. For example, ../secret.js is ignored and the default script is used.
            if (requestedDojoPath != null && isWithinScriptsFolder(requestedDojoPath))
                scriptsRelativeDojoPath = requestedDojoPath;
            
            if (!launchedFromAppSwitcher)
            {
                System.out.println("No TopLevel ApplicationSwitcher found.  Lets start it up");
                
                // URLEncoder uses form encoding, so spaces in the title become plus signs.
                // SKIP_PAGE stops the container from evaluating the rest of the calling page once
                // the forward has produced the response.
                pageContext.forward( "/AppSwitcherBootstrap.jsp?appId=" + URLEncoder.encode( appId, "UTF-8" ) + "&basePath=" + URLEncoder.encode( path, "UTF-8" ) + "&dojoPath=" + URLEncoder.encode( scriptsRelativeDojoPath, "UTF-8" ) + "&title=" + URLEncoder.encode( title, "UTF-8" ) );
                return Tag.SKIP_PAGE;
            }
            else
            {
                System.out.println("Top Level Application Switcher found.  Just create app level appswitcher and move on.");
            }
            
            writer.println(" <script type='text/javascript'>");
            writer.println("    var dojoConfig={");
            writer.println("            async: true,");
            writer.println("            packages: [{");
            writer.println("              name:'sas',");
            // With path /shop, the sas package resolves to /shop/scripts/sas.
            writer.println("              location: '" + path + "/scripts/sas'}]");
            writer.println("        };");
            writer.println(" </script>");
            // With path /shop and the default script, this loads
            // /shop/scripts/dojoApplicationSwitcher/dojoAS.js. The script path is escaped because
            // it may come from the request.
            writer.println(" <script src='" + path + "/scripts/" + escapeHtmlAttribute(scriptsRelativeDojoPath) + "' type='text/javascript'></script>");
            
            //Make require call with optional title
            writer.println(" <script type='text/javascript'>");
            // A non-empty title triggers updateTitle with the app id and title; otherwise the
            // require call just loads the modules.
            if ( title != null && !title.equals(""))
            {
                writer.println("     require(['sas/flex/appSwitcher','dojo/on'], " +
                        "function(appSwitcher,on){ " +
                        "appSwitcher.updateTitle('" + appId + "','" + title + "'); });");
            }
            else
            {
                writer.println("     require(['sas/flex/appSwitcher','dojo/on'], function(appSwitcher,on){ });");
            }
            writer.println(" </script>");
        }
        catch (Exception e)
        {
            // Every failure, including one from the forward, is logged and then rethrown wrapped
            // in a JspException with the same message.
            logger.error(e.getMessage(), e);
            throw new JspException(e.getMessage(), e);
        } 
        
        return super.doEndTag();
    }
    
    //Check that a relative path does not climb above the scripts folder
    private static boolean isWithinScriptsFolder(String relativePath)
    {
        // depth counts how far below the scripts folder the path currently sits. For example,
        // a/../b.js goes 1, 0, 1 and passes, while ../b.js drops to -1 at once and fails.
        int depth = 0;
        // The limit -1 keeps trailing empty segments, and splitting on both slash kinds means
        // backslash paths are checked too.
        for (String segment : relativePath.split("[/\\\\]", -1))
        {
            // Percent-encoded dots are decoded in either letter case, so %2E%2E counts as a parent
            // step.
            String s = segment.toLowerCase().replace("%2e", ".");
            if (s.equals(".."))
            {
                if (--depth < 0)
                    return false;
            }
            else if (!s.equals(".") && s.length() > 0)
            {
                // Only real names go deeper; empty segments from doubled slashes and single dots
                // are skipped.
                depth++;
            }
        }
        return true;
    }
    
    //Escape characters that could break out of a quoted HTML attribute
    private static String escapeHtmlAttribute(String text)
    {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Covers the five characters that can end or alter a quoted attribute. For example,
            // a'b becomes a&#39;b, and all other characters pass through unchanged.
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '\'': escaped.append("&#39;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    public void doCatch(Throwable t) throws Throwable 
    {
        // Rethrowing lets the container handle the exception as usual while still calling
        // doFinally.
        throw t;
    }
    
    public void doFinally() 
    {
        initialize(false);
    }
    
    public void release()
    {
        // The superclass is released first, then the empty-string defaults are restored so a
        // reused handler starts without old values.
        super.release();
        initialize(true);
    }
}
