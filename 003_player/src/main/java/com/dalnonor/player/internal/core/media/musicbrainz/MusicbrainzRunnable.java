package com.dalnonor.player.internal.core.media.musicbrainz;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

/**
 * Fetches one Musicbrainz web service request and keeps the root element of the answer. The
 * parser is not namespace aware, so attributes such as ext:score keep their qualified names.
 */
public class MusicbrainzRunnable implements ICoreRunnable
{
    private final URL fUrl;
    private Element fRootElement;

    public MusicbrainzRunnable(URL url)
    {
        fUrl = url;
    }

    public void run(IProgressMonitor monitor) throws CoreException
    {
        try
        {
            InputStream stream = fUrl.openStream();
            try
            {
                fRootElement = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(stream).getDocumentElement();
            }
            finally
            {
                stream.close();
            }
        }
        catch (Exception e)
        {
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.dalnonor.player.core",
                    e.getLocalizedMessage(), e));
        }
    }

    /**
     * The root element of the answer, null before run.
     */
    public Element getRootElement()
    {
        return fRootElement;
    }
}
