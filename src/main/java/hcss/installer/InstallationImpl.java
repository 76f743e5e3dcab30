/*
 * Installs in two passes: choose runs projects, modules and items through the filter to collect
 * what is installed, then install fetches each chosen item from the repository and copies or
 * unpacks it under the home folder, writing the library list and properties last. The filter and
 * monitor must be set before install, as both are used without null checks. Progress counts one
 * unit per chosen item.
 */
package hcss.installer;

import hcss.common.InstallFilter;
import hcss.common.Installation;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Installs a project into dir/name: the installer jar in bin/, archive and test jars in lib/, docs
 * in doc/, sources in src/, with installed.properties and installed.userlibraries.
 */
public class InstallationImpl implements Installation {

    private final File _jar;
    private ProgressMonitor _monitor;
    private InstallFilter _filter;

    /**
     * @param jar the installer jar, copied into bin/ for the Launcher.
     */
    public InstallationImpl( File jar ) {
        _jar = jar;
    }

    public void setProgressMonitor( ProgressMonitor monitor ) {
        _monitor = monitor;
    }

    public void setInstallFilter( InstallFilter filter ) {
        _filter = filter;
    }

    public void install( Project project, File dir, String name ) throws IOException {
        if ( name == null ) {
            // With no name, e.g. project p on track 1 at version 5 installs into dir/p-1-5.
            name = project.getName() + "-" + project.getTrack() + "-" + project.getVersion();
        }
        File home = new File( dir, name );
        // The linked map keeps projects in the order choose visits them, each parent before its
        // sub-projects, and libraries are written in that order.
        Map<Project, List<Project.Item>> chosen = new LinkedHashMap<Project, List<Project.Item>>();
        choose( project, chosen );
        int total = 0;
        for ( List<Project.Item> items : chosen.values() ) {
            total += items.size();
        }
        _monitor.setTotalWork( total );

        copy( _jar, new File( home, "bin" ) );
        StringBuilder libraries = new StringBuilder( "<userlibraries>\n" );
        int n = 0;
        for ( Map.Entry<Project, List<Project.Item>> e : chosen.entrySet() ) {
            libraries.append( "  <library name=\"" ).append( escape( e.getKey().getName() ) ).append( "\">\n" );
            for ( Project.Item item : e.getValue() ) {
                // n counts items across all projects, so labels run from [1] to the total.
                _monitor.setLabel( "[" + ( ++n ) + "] " + item.path );
                File file = e.getKey().getRepository().getItem( item.path );
                // Archive and test jars always go to lib and into the library list; unpack is only
                // asked for other kinds such as doc and source.
                if ( item.kind.equals( "archive" ) || item.kind.equals( "test" ) ) {
                    File jar = copy( file, new File( home, "lib" ) );
                    libraries.append( "    <archive path=\"" ).append( escape( jar.getAbsolutePath() ) ).append( "\"/>\n" );
                } else if ( _filter.unpack( item ) ) {
                    Util.unpack( file, new File( home, "src" ), NullProgressMonitor.getInstance() );
                } else {
                    // Non-doc items that are not unpacked are copied as they are into src.
                    copy( file, new File( home, item.kind.equals( "doc" ) ? "doc" : "src" ) );
                }
                _monitor.worked( 1 );
            }
            libraries.append( "  </library>\n" );
        }
        libraries.append( "</userlibraries>\n" );
        // Written only after every item succeeded; an IOException from any item leaves neither
        // this file nor installed.properties.
        Files.write( new File( home, "installed.userlibraries" ).toPath(), libraries.toString().getBytes( StandardCharsets.UTF_8 ) );

        Properties installed = new Properties();
        installed.setProperty( "hcss.project", project.getName() );
        installed.setProperty( "hcss.track", project.getTrack() );
        installed.setProperty( "hcss.version", project.getVersion() );
        OutputStream out = new FileOutputStream( new File( home, "installed.properties" ) );
        try {
            installed.store( out, "Installed by hcss.Installer" );
        } finally {
            out.close();
        }
    }

    /**
     * Collect the items the filter installs, per installed project.
     */
    private void choose( Project project, Map<Project, List<Project.Item>> chosen ) {
        // A skipped project's modules and sub-projects are never asked about, so rejecting a
        // parent rejects its whole subtree.
        if ( !_filter.install( project, null, null ) ) {
            return;
        }
        List<Project.Item> items = new ArrayList<Project.Item>();
        // Every installed project gets an entry, even with no items, which yields an empty library
        // element.
        chosen.put( project, items );
        for ( Project.Module module : project.getModules() ) {
            if ( _filter.install( project, module, null ) ) {
                for ( Project.Item item : module.items ) {
                    if ( _filter.install( project, module, item ) ) {
                        items.add( item );
                    }
                }
            }
        }
        for ( Project sub : project.getProjects() ) {
            choose( sub, chosen );
        }
    }

    private static File copy( File file, File dir ) throws IOException {
        dir.mkdirs();
        File target = new File( dir, file.getName() );
        // Items with the same file name overwrite each other, leaving the last one copied.
        Files.copy( file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
        return target;
    }

    private static String escape( String text ) {
        // & is replaced first so the & of the entities added after it is not escaped again.
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
    }
}
