package hcss.common;

import java.io.File;
import java.io.IOException;

/**
 * The repository that projects are installed from.
 */
public interface Repository {

    /**
     * @param monitor receives the progress of downloads; null for none.
     */
    void setProgressMonitor( ProgressMonitor monitor );

    /**
     * Make the next read of the installer index come from the repository anew.
     * @throws IOException
     */
    void syncInstaller() throws IOException;

    /**
     * @param path item path relative to the repository root.
     * @return the local copy of the item.
     * @throws IOException when the item can't be had.
     */
    File getItem( String path ) throws IOException;

    /**
     * @return the project described by project/track/version/project.xml.
     * @throws IOException when the descriptor can't be had or read.
     */
    Project getProject( String project, String track, String version ) throws IOException;
}
