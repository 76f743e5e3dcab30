package hcss.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stream, zip and XML helpers.
 */
public class Util {

    private Util() {
    }

    /**
     * Copy a stream; reports each block to the monitor. Closes in, leaves out open.
     * @param in      source.
     * @param out     destination.
     * @param monitor receives the bytes copied.
     * @throws IOException
     */
    public static void copy( InputStream in, OutputStream out, ProgressMonitor monitor ) throws IOException {
        try {
            byte[] buf = new byte[ 8192 ];
            int n;
            while ( ( n = in.read( buf ) ) != -1 ) {
                out.write( buf, 0, n );
                monitor.worked( n );
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * Extract a zip into a folder.
     * @param zip     archive to extract.
     * @param dir     destination folder.
     * @param monitor receives the bytes extracted.
     * @throws IOException
     */
    public static void unpack( File zip, File dir, ProgressMonitor monitor ) throws IOException {
        ZipFile zf = new ZipFile( zip );
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while ( entries.hasMoreElements() ) {
                ZipEntry entry = entries.nextElement();
                File target = new File( dir, entry.getName() );
                if ( entry.isDirectory() ) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream( target );
                    try {
                        copy( zf.getInputStream( entry ), out, monitor );
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zf.close();
        }
    }

    /**
     * @param file XML file.
     * @return the parsed document.
     * @throws IOException when the file can't be read or parsed.
     */
    public static Document loadXml( File file ) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file );
        } catch ( ParserConfigurationException e ) {
            throw new IOException( "cannot parse " + file, e );
        } catch ( SAXException e ) {
            throw new IOException( "cannot parse " + file, e );
        }
    }

    /**
     * @param parent an element.
     * @return its child elements, in order.
     */
    public static List<Element> elements( Element parent ) {
        List<Element> result = new ArrayList<Element>();
        for ( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() ) {
            if ( n instanceof Element ) {
                result.add( (Element) n );
            }
        }
        return result;
    }

    /**
     * Open a URL, answering the proxy with the proxyUser and proxyPassword system properties.
     * @param url what to read.
     * @return its content.
     * @throws IOException
     */
    public static InputStream openStream( URL url ) throws IOException {
        URLConnection connection = url.openConnection();
        String user = System.getProperty( "proxyUser" );
        if ( user != null ) {
            String credentials = user + ":" + System.getProperty( "proxyPassword", "" );
            connection.setRequestProperty( "Proxy-Authorization", "Basic "
                + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        return connection.getInputStream();
    }
}
