/*
 * Serves items from a local cache folder, downloading one from the repository root only when its
 * cached copy is missing; getProject fetches a descriptor this way and parses it into a Project
 * bound to this repository. Cached files are never checked again, so syncInstaller deleting the
 * .index folder is what makes the next read fetch anew.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The remote repository, with a local cache of the items downloaded.
 */
public class RepositoryImpl implements Repository {

    /**
     * Root of the repository, the folder of Installer.LATEST.
     */
    private static final String ROOT = "http://alvolio.esac.esa.int/hcss/";

    private final File _cache;
    private ProgressMonitor _monitor;

    /**
     * @param cache folder of the local copy; null for ~/.hcss/repository.
     */
    public RepositoryImpl( String cache ) {
        _cache = cache != null ? new File( cache ) : new File( System.getProperty( "user.home" ), ".hcss/repository" );
    }

    public void setProgressMonitor( ProgressMonitor monitor ) {
        _monitor = monitor;
    }

    public void syncInstaller() throws IOException {
        delete( new File( _cache, ".index" ) );
    }

    /**
     * Children go first because a folder can only be deleted when empty; a missing file has no
     * children and is passed over by the exists check.
     */
    private static void delete( File file ) throws IOException {
        File[] children = file.listFiles();
        if ( children != null ) {
            for ( File child : children ) {
                delete( child );
            }
        }
        if ( file.exists() && !file.delete() ) {
            throw new IOException( "cannot delete " + file );
        }
    }

    public File getItem( String path ) throws IOException {
        File file = new File( _cache, path );
        if ( !file.exists() ) {
            InputStream in = Util.openStream( new URL( ROOT + path ) );
            ProgressMonitor monitor = _monitor != null ? _monitor : NullProgressMonitor.getInstance();
            // The size is unknown, so 0 just resets the work counted by a previous download.
            monitor.setTotalWork( 0 );
            file.getParentFile().mkdirs();
            // Downloading into a .part file and renaming it means a failed download never leaves a
            // file at the final path, so the next call fetches again.
            File part = new File( file.getPath() + ".part" );
            OutputStream out = new FileOutputStream( part );
            try {
                Util.copy( in, out, monitor );
            } finally {
                out.close();
            }
            if ( !part.renameTo( file ) ) {
                throw new IOException( "cannot write " + file );
            }
        }
        return file;
    }

    public Project getProject( String project, String track, String version ) throws IOException {
        // e.g. project hcss, track 1, version 5 reads hcss/1/5/project.xml.
        File descriptor = getItem( project + "/" + track + "/" + version + "/project.xml" );
        return new Project( this, track, version, Util.loadXml( descriptor ).getDocumentElement() );
    }
}
