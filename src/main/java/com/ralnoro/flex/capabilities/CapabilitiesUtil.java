/*
 * Builds a JSON object by hand that maps each software component to the capability ids the user
 * context reports for it, keeping the component order given to the constructor. The constructor
 * only stores its arguments. getCapabilitiesAsJSON asks the user context once per component,
 * passing the stored inherit flag each time. Every key and id goes through appendJSONString, so
 * quotes, backslashes and control characters come out escaped.
 */
package com.ralnoro.flex.capabilities;

import com.ralnoro.services.user.UserContextInterface;

import java.util.List;

public class CapabilitiesUtil
{
    private UserContextInterface userContext;
    /**
     * The keys of the JSON object in output order; a name given twice is written twice, which
     * gives a duplicate key.
     */
    private String[] softwareComponents;
    private boolean inheritCapabilities;

    public CapabilitiesUtil( UserContextInterface userContext, String[] softwareComponents, boolean inheritCapabilities )
    {
        this.userContext = userContext;
        this.softwareComponents = softwareComponents;
        this.inheritCapabilities = inheritCapabilities;
    }

    // A JSON object with one key per software component, in the given order,
    // each holding the array of the user's capability ids for that component.
    public String getCapabilitiesAsJSON()
    {
        StringBuilder json = new StringBuilder( "{" );
        for ( int i = 0; i < softwareComponents.length; i++ )
        {
            // A comma goes before every entry but the first, so there is no trailing comma; an
            // empty component array gives {}.
            if ( i > 0 )
            {
                json.append( "," );
            }
            appendJSONString( json, softwareComponents[i] );
            json.append( ":[" );
            List<String> capabilities = userContext.getCapabilities( softwareComponents[i], inheritCapabilities );
            // A component whose list is null still gets its key, with an empty array, e.g.
            // "Missing":[].
            if ( capabilities != null )
            {
                for ( int j = 0; j < capabilities.size(); j++ )
                {
                    if ( j > 0 )
                    {
                        json.append( "," );
                    }
                    appendJSONString( json, capabilities.get( j ) );
                }
            }
            json.append( "]" );
        }
        return json.append( "}" ).toString();
    }

    /**
     * Writes text as a quoted JSON string; a null text throws NullPointerException at
     * text.length().
     */
    private static void appendJSONString( StringBuilder json, String text )
    {
        json.append( '"' );
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch ( c )
            {
                case '"': json.append( "\\\"" ); break;
                case '\\': json.append( "\\\\" ); break;
                case '\n': json.append( "\\n" ); break;
                case '\r': json.append( "\\r" ); break;
                case '\t': json.append( "\\t" ); break;
                case '\b': json.append( "\\b" ); break;
                case '\f': json.append( "\\f" ); break;
                default:
                    if ( c < 0x20 )
                    {
                        json.append( String.format( "\\u%04x", (int)c ) );
                    }
                    else
                    {
                        json.append( c );
                    }
            }
        }
        json.append( '"' );
    }
}
