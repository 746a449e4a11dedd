/*
 * Checks a JSP page at translation time by parsing its XML view and scanning only the direct
 * children of the root element for tags that carry this library's prefix. A flashvar, parameter or
 * attribute tag at that level is reported as not nested in application, and an appSwitcher that
 * comes after an application tag is reported as out of order. Any failure while parsing becomes a
 * single generic message. A page with no messages gets null back, which the JSP API treats as
 * valid.
 */
package com.ralnoro.taglib.flex;

import java.util.ArrayList;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Validator extends TagLibraryValidator
{
    //=================================================================================================
    //ATTRIBUTES
    
    protected ArrayList<ValidationMessage> messageList = new ArrayList<ValidationMessage>(3);
    
    //=================================================================================================
    //CONSTANTS
    
    public static final String APPLICATION_TAG = "application";
    public static final String APP_SWITCHER_TAG = "appSwitcher";
    public static final String INIT_TAG = "init"; 
    public static final String FLASHVAR_TAG = "flashvar";
    public static final String PARAMETER_TAG = "parameter";
    public static final String ATTRIBUTE_TAG = "attribute";
    
  //=================================================================================================
    //MAIN CLASS METHOD
    
    public ValidationMessage[] validate( String prefix, String uri, PageData page )
    {
        messageList.clear();
        try 
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getInputStream supplies the page in its XML view, so the root element is the
            // jsp:root of that view.
            Document originalDoc = db.parse(page.getInputStream());
            Element root = originalDoc.getDocumentElement();
            // Only direct children are examined, so a flashvar placed inside an application tag is
            // not a direct child of the root and is never flagged.
            NodeList nl = root.getChildNodes();
            boolean nestingError = false, appSwitcherOrderError = false, applicationTagFound = false;
            
            for(int i = 0, length = nl.getLength(); i < length; i++)
            {
                Node currentNode = nl.item(i);
                String currentNodeName = currentNode.getNodeName();
                
                // With prefix flex, a node named flex:flashvar yields tagName flashvar, while
                // nodes with other prefixes and text nodes such as #text are skipped.
                if(currentNodeName.startsWith(prefix + ":"))
                {
                    String tagName = currentNodeName.substring(prefix.length() + 1);
                
                    if (tagName.equals(FLASHVAR_TAG))
                    {
                        nestingError = true;
                    }
                    else if (tagName.equals(PARAMETER_TAG))
                    {
                        nestingError = true;
                    }
                    else if (tagName.equals(ATTRIBUTE_TAG))
                    {
                        nestingError = true;
                    }
                    else if (tagName.equals(APPLICATION_TAG))
                    {
                        applicationTagFound = true;
                    }
                    else if (tagName.equals(APP_SWITCHER_TAG))
                    {
                        // Order matters only one way: appSwitcher before application is accepted,
                        // and appSwitcher after it sets the error.
                        if (applicationTagFound)
                        {
                            appSwitcherOrderError = true;
                        }
                    }
                }
            }
            
            if (nestingError)
            {
                // One combined message covers all three tag kinds, however many offending tags
                // there are.
                messageList.add(new ValidationMessage("", FLASHVAR_TAG + ", " + PARAMETER_TAG + ", and " + ATTRIBUTE_TAG + " must be nested within " + APPLICATION_TAG + "."));
            }
            
            if (appSwitcherOrderError)
            {
                messageList.add(new ValidationMessage("", APPLICATION_TAG + " must be used after " + APP_SWITCHER_TAG + "."));
            }
            
        } 
        catch (Exception e) 
        {
            // Any exception from parser setup, reading or parsing replaces the checks with one
            // generic message.
            messageList.add(new ValidationMessage("", "Error using this taglib."));
        }
        
        // Null signals a valid page; otherwise the messages are copied into a new array.
        return messageList.isEmpty() ? null : messageList.toArray(new ValidationMessage[]{});
    }
}
