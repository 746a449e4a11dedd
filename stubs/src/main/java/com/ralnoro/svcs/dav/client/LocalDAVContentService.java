// Stand-in for the platform's DAV server: the content items are the files below a root folder.
package com.ralnoro.svcs.dav.client;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

public class LocalDAVContentService implements DAVContentServiceInterface
{
    private Resource root;

    public void setRoot( Resource root )
    {
        this.root = root;
    }

    public boolean contentExists( ContentDTO content )
    {
        try
        {
            return file( content ).exists();
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    public ContentDTO getItem( ContentDTO content ) throws IOException
    {
        InputStream input = file( content ).getInputStream();
        try
        {
            ContentDTO item = new ContentDTO();
            item.setPath( content.getPath() );
            item.setFileName( content.getFileName() );
            item.setContents( StreamUtils.copyToByteArray( input ) );
            return item;
        }
        finally
        {
            input.close();
        }
    }

    private Resource file( ContentDTO content ) throws IOException
    {
        return root.createRelative( content.getPath() + content.getFileName() );
    }
}
