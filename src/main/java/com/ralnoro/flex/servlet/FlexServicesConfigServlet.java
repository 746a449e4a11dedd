/*
 * Answers GET and POST with the Flex server configuration XML that ServicesDependencies builds
 * from a services-config.xml file, and caches the text in a servlet context attribute so later
 * requests skip the rebuild. The directory holding that file is chosen in this order: the static
 * blazeDSConfigurationPath, the Directory init parameter, the web app's WEB-INF/flex folder when
 * the file exists there, and finally a temporary folder filled with copies of the /WEB-INF/flex
 * resources. The chosen directory is kept in the static field, so after the first build every
 * instance of the servlet in the same class loader shares it.
 */
package com.ralnoro.flex.servlet;

import flex.messaging.config.ServicesDependencies;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FlexServicesConfigServlet extends HttpServlet 
{
    public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
    {
        processRequest( request, response );
    }

    public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
    {
        processRequest( request, response );
    }
    
    /**
     * Once getServerConfigXML sets it, nothing here clears it, so later builds skip the Directory
     * parameter and the folder search, forced regenerations included.
     */
    static public String blazeDSConfigurationPath = null;
    public final static String SAVED_CONTEXT_KEY = "SavedFlexServicesConfig";

    /**
     * println appends a line separator after the XML.
     */
    public void processRequest( HttpServletRequest request, HttpServletResponse response ) throws javax.servlet.ServletException, java.io.IOException 
    {
        response.getWriter().println( getServerConfigXML( request, response ) );
    }
    
    /**
     * Synchronized on the servlet instance, so concurrent requests to it wait for a single build
     * and then find the cached text, unless regeneration is forced.
     */
    public synchronized String getServerConfigXML( HttpServletRequest request, HttpServletResponse response ) 
            throws ServletException, IOException 
    {
        String serverConfigXML = null;
        
        // The request parameter only has to be present, even with an empty value, while the init
        // parameter must be exactly the lowercase string true.
        if ( ( request.getParameter("alwaysRegenerate") != null ) || ( "true".equals( getServletConfig().getInitParameter("RegenerateFlexServicesConfig") ) ) )
        {
            // Don't reuse the last generated serverConfigXML.
        }
        else
        {
            Object savedVal = getServletContext().getAttribute( SAVED_CONTEXT_KEY );
            // Only a String attribute counts as cached, so a missing value or one of another type
            // falls through to a rebuild.
            if ( savedVal instanceof String )
            {
                serverConfigXML = (String)savedVal;
            }
            if ( serverConfigXML != null ) 
            {
                return serverConfigXML;
            }
        }
        String configurationPath = blazeDSConfigurationPath;
        if ( configurationPath == null )
        {
            // Check for the path to the directory where the services-config.xml file is.
            String dir = getServletConfig().getInitParameter("Directory");
            // An empty Directory value is treated like an absent one.
            if ( ( dir != null ) && ( dir.length() > 0 ) )
            {
                configurationPath = dir;
            }
        }
        if ( configurationPath == null )
        {
            // This returns null when AlwaysCopy is true or when WEB-INF/flex has no
            // services-config.xml on disk, and either case leads to the copy below.
            configurationPath = findFlexConfigDirectory();
        }
        if ( configurationPath == null )
        {
            // No configuration path, so publish the default services-config.xml file.
            configurationPath = publishBlazeDSConfiguration( "/WEB-INF/flex", getServletConfig().getServletContext() );
        }
        // The path is stored before the XML is built, so if ServicesDependencies fails the chosen
        // directory is still kept for the next request.
        blazeDSConfigurationPath = configurationPath;
        
        // Generate the serverConfigXML and save it in the servlet context.
        configurationPath += File.separator + "services-config.xml";
        // The context path of the request that triggers the build is passed in, and the cached
        // text is then reused for later requests.
        ServicesDependencies servicesConfig = new ServicesDependencies( configurationPath, null, request.getContextPath() );
        serverConfigXML = servicesConfig.getServerConfigXmlInit();
        // Because the text is saved in the servlet context, requests in this web app reuse it
        // until a forced regeneration replaces it.
        getServletContext().setAttribute( SAVED_CONTEXT_KEY, serverConfigXML );
        return serverConfigXML;
    }

    private String findFlexConfigDirectory()
    {
        String alwaysCopy = getServletConfig().getInitParameter("AlwaysCopy");
        if ( "true".equals( alwaysCopy ) )
        {
            return null;
        }
        // getRealPath returns null when the container cannot map the path onto the file system.
        String dir = getServletContext().getRealPath( "WEB-INF" + File.separator + "flex" );
        if ( dir == null )
        {
            return null;
        }
        File configFile = new File( dir, "services-config.xml" );
        if ( configFile.exists() )
        {
            return dir;
        }
        return null;
    }
    
    /**
     * Copies the configuration resources below the given path into a
     * temporary directory and returns that directory's path, or null
     * if the directory cannot be created or a resource cannot be copied.
     */
    private String publishBlazeDSConfiguration( String configurationResourcePath, ServletContext context ) 
    {
        File targetFolder = null;
        String targetPath = null;
        try 
        {
            // The container's per-app temp directory is tried first, and the java.io.tmpdir
            // fallback is used only when that yields nothing.
            targetFolder = createContextTempDirectory( context, "BlazeDSDir" );
            if ( targetFolder == null )
            {
                targetFolder = createTempDirectory( "SASBlazeDSDir" );
            }
            targetPath = targetFolder.getCanonicalPath();
        } 
        catch ( java.io.IOException e ) 
        {
            System.out.println( "Error creating tmp folder " + configurationResourcePath + ": " + e );
        } 
        finally 
        {
            // This return covers both a thrown IOException and a null from createTempDirectory, as
            // long as no folder was obtained.
            if ( targetFolder == null )
                return null;
        }
        // getResourcePaths lists only the direct children of the path and marks subdirectories
        // with a trailing slash. Those are skipped, so nested folders are not copied.
        Set<String> resources = context.getResourcePaths( configurationResourcePath );
        for ( Iterator<String> resourceIterator = resources.iterator(); resourceIterator.hasNext();) 
        {
            final String resource = resourceIterator.next();
            if ( resource.endsWith( "/" ) )
            {
                continue;
            }
            final File outputFile = new File( targetFolder, new File( resource ).getName() );

            try ( InputStream input = context.getResourceAsStream( resource ) )
            {
                copyAndCloseOutput( input, new FileOutputStream( outputFile ) );
            } 
            catch ( java.io.IOException e ) 
            {
                System.out.println("Error publishing resource " + resource + " to " + outputFile + ": " + e);
                // Copying stops at the first failing resource, and files already copied stay in
                // the folder.
                return null;
            }
        }
        return targetPath;
    }

    private File createContextTempDirectory( ServletContext context, String dirName ) 
    {
        // javax.servlet.context.tempdir is the standard context attribute that holds the
        // container's private temp directory for this web app.
        File targetFolder = (File)context.getAttribute( "javax.servlet.context.tempdir" );
        if ( targetFolder == null ) 
        {
            return null;
        }
        targetFolder = new File( targetFolder, dirName );
        if ( !( ( targetFolder.exists() ) && ( targetFolder.isDirectory() ) ) ) 
        {
            targetFolder.mkdir();
        }
        // Existence is checked instead of mkdir's result, so a folder left by an earlier run is
        // reused.
        if ( !targetFolder.exists() ) 
        {
            return null;
        }
        return targetFolder;
    }
    
    /**
     * All calls to createTempDirectory share this generator for their random name suffixes.
     */
    private static final Random _random = new java.util.Random();
    
    /**
     * Creates a subdirectory inside the temporary directory. The path is built
     * from the java property <code>java.io.tmpdir</code> and the given subdir.
     * 
     * @param subDir a sub directory of the temp directory.
     * @return the created temporary directory, or null if none could be created.
     * @throws java.io.IOException
     */
    public static File createTempDirectory( String subDir ) throws java.io.IOException 
    {
        final String path = System.getProperty( "java.io.tmpdir" );
        final File baseDir = new File( path );
    
        final int maxAttempts = 100;
    
        // Up to 100 names are tried, and null comes back only if every candidate already exists or
        // cannot be made. Unlike createContextTempDirectory, an existing folder is never reused:
        // if subDir exists, the next try appends a random long to it, which may carry a minus
        // sign.
        for ( int i = 0; i < maxAttempts; i++ ) 
        {
            // Append a random number to the subdir if needed, but not
            // on the first attempt: just use subdir then.
            String dir = subDir;
            if ( i > 0 )
            {
                dir = dir + _random.nextLong();
            }    
            File tmpDir = new File( baseDir, dir );
    
            if ( tmpDir.exists() ) 
            {
                continue;
            }
            // mkdirs also creates a missing java.io.tmpdir, and a false result moves on to the
            // next name.
            if ( tmpDir.mkdirs() ) 
            {
                return tmpDir;
            }
        }
        return null;
    }
    
    /**
     * Copies the input to the output and closes both streams.
     */
    public void copyAndCloseOutput( 
            final InputStream input, 
            final OutputStream output ) throws IOException 
    {
        try 
        {
            byte[] data = new byte[2048]; // good chunk size.
            try 
            {
                // read returns the number of bytes it filled, which may be fewer than 2048, or -1
                // at end of stream. That is why only the first c bytes are written.
                for ( int c; ( c = input.read(data) ) != -1; ) 
                {
                    output.write( data, 0, c );
                }
            } 
            finally 
            {
                // close the input stream...
                try
                {
                    // Close failures are swallowed so they cannot hide an exception from the copy
                    // loop; read and write errors still reach the caller.
                    input.close(); // the input file stream
                }
                catch ( IOException ignore ) 
                {
                    // do nothing
                }
            }
        } 
        finally 
        {
            try 
            {
                // This runs even if reading or closing the input failed, so the output file handle
                // is always released.
                output.close();
            } 
            catch ( IOException ignore ) 
            {
                // do nothing
            }        
        }
    }   

}
