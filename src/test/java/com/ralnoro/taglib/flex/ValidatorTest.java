/*
 * Tests the taglib's Validator by feeding it JSP pages in XML form through an anonymous PageData
 * that returns the page as UTF-8 bytes. A correct page must give null, not an empty array. A
 * misplaced tag or input that is not XML must give exactly one message with a fixed text. The last
 * test reuses one Validator to check that messages from one page do not carry over to the next.
 */
package com.ralnoro.taglib.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.ValidationMessage;

import org.junit.Test;

public class ValidatorTest
{
    /**
     * Opens jsp:root and binds the flex prefix to the tld; each page appends its tags and must
     * close the root itself.
     */
    private static final String ROOT = "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" xmlns:flex=\"/WEB-INF/flex.tld\" version=\"2.0\">";

    @Test
    public void aWellFormedPagePasses()
    {
        assertNull( validate( ROOT + "<flex:appSwitcher appId=\"a\"/><flex:application swf=\"app\">"
                + "<flex:flashvar name=\"a\" value=\"1\"/><flex:parameter name=\"b\" value=\"2\"/><flex:attribute name=\"c\" value=\"3\"/>"
                + "</flex:application></jsp:root>" ) );
    }

    @Test
    public void misplacedTagsAndInputThatIsNotXmlAreReported()
    {
        for ( String tag : new String[] { "flashvar", "parameter", "attribute" } )
        {
            // The nested tag stands before application as its sibling, not inside it.
            ValidationMessage[] messages = validate( ROOT + "<flex:" + tag + " name=\"a\" value=\"1\"/><flex:application swf=\"app\"/></jsp:root>" );
            assertEquals( 1, messages.length );
            assertEquals( "flashvar, parameter, and attribute must be nested within application.", messages[0].getMessage() );
        }
        // appSwitcher after application is the wrong order.
        ValidationMessage[] messages = validate( ROOT + "<flex:application swf=\"app\"/><flex:appSwitcher appId=\"a\"/></jsp:root>" );
        assertEquals( 1, messages.length );
        assertEquals( "application must be used after appSwitcher.", messages[0].getMessage() );

        // No jsp:root and no closing tag, so the input is not well-formed XML and only the generic
        // message is expected.
        messages = validate( "<flex:application swf=\"app\">" );
        assertEquals( 1, messages.length );
        assertEquals( "Error using this taglib.", messages[0].getMessage() );
    }

    @Test
    public void aReusedValidatorReportsOnlyThePageAtHand()
    {
        Validator validator = new Validator();
        assertEquals( 1, validate( validator, ROOT + "<flex:flashvar name=\"a\" value=\"1\"/></jsp:root>" ).length );
        // This would fail if the validator kept the first page's message.
        assertNull( validate( validator, ROOT + "<flex:application swf=\"app\"/></jsp:root>" ) );
    }

    private static ValidationMessage[] validate( String xmlView )
    {
        return validate( new Validator(), xmlView );
    }

    private static ValidationMessage[] validate( Validator validator, final String xmlView )
    {
        return validator.validate( "flex", "/WEB-INF/flex.tld", new PageData()
        {
            // A new stream on every call, so the validator can read the page more than once.
            public InputStream getInputStream()
            {
                return new ByteArrayInputStream( xmlView.getBytes( StandardCharsets.UTF_8 ) );
            }
        } );
    }
}
