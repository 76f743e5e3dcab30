package hcss.common;

import java.io.File;
import java.io.IOException;

/**
 * Installs a project into a folder.
 */
public interface Installation {

    /**
     * Distribution a source item belongs to.
     */
    enum Dist { MAIN, TEST }

    void setProgressMonitor( ProgressMonitor monitor );

    void setInstallFilter( InstallFilter filter );

    /**
     * @param project project to install, with its sub-projects.
     * @param dir     folder to install into.
     * @param name    name of the installation folder in dir; null to build it from the project.
     * @throws IOException
     */
    void install( Project project, File dir, String name ) throws IOException;
}
