/*
 * Runs the installer host actions end to end: each test writes the host variables to a file, runs
 * the runner class through java() with the given standard input, and checks its output, exit code
 * and the files left behind. Setup adds a repository project and a user properties file holding a
 * heap size and one other property, against which install and quit are checked.
 */
package hcss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The installer host's custom-code actions, run by the host runner stand-in.
 */
public class HostIT extends RepositoryTestBase {

    private File hipeProps;

    @Before
    public void writeUserProperties() throws Exception {
        addProject( "hcss", "hcss.dp.pacs", "5" );
        hipeProps = new File( home, ".hcss/hipe.props" );
        hipeProps.getParentFile().mkdirs();
        Files.write( hipeProps.toPath(), "java.vm.memory.max=2048m\nspire.build=x\n".getBytes() );
    }

    private Result host( String input, String action, String... variables ) throws Exception {
        File file = tmp.newFile();
        Files.write( file.toPath(), String.join( "\n", variables ).getBytes() );
        // Variables are written one NAME=value per line; the classpath joins the installer jar and
        // the compiled classes.
        return java( input, "-cp", JAR + File.pathSeparator + "target/classes", "standin.HostRunner", file.getPath(), action );
    }

    private Result install( String input, String build ) throws Exception {
        File previous = tmp.newFile();
        Files.write( previous.toPath(), "var.database.server=@dbhost\n".getBytes() );
        // The proxy points at the test server so repository downloads reach it; the previous
        // properties file holds a value with a leading @, which the install is expected to drop,
        // so @dbhost comes out as dbhost.
        return host( input, "install", "USER_INSTALL_DIR=" + tmp.getRoot() + "/ia/hipe",
            "REG_COMPONENT_LOCATIONS=" + tmp.getRoot() + "/ia/a/b", "USER_RELEASE_BUILD_NR_NO_SPACE=5",
            "PROPERTIES_FILE_LOCATION=" + previous, "TRACK_NR=1", "BUILD_NR=" + build,
            "PROXY_HOST=127.0.0.1", "PROXY_PORT=" + server.getAddress().getPort() );
    }

    @Test
    public void installThroughTheHost() throws Exception {
        Result r = install( "Accept\n", "5" );
        // The install folder ia/hipe with release build 5 is expected to become ia/hipe_v5.
        File dir = new File( tmp.getRoot(), "ia/hipe_v5" );
        assertEquals( r.out, 0, r.exit );
        for ( String variable : new String[] { "USER_INSTALL_DIR=" + dir, "old.install.dir=" + dir, "var.database.server=dbhost",
                "JAVA_HEAP_SIZE_MB=2048m", "HEAP_SIZE_PRESELECTION_6=true", "CI_INSTALLER_WRAPPER_ERROR=0" } ) {
            assertTrue( variable, r.out.contains( "\n" + variable + "\n" ) );
        }
        assertTrue( r.out.contains( "Skipping   project hcss.dp.pacs" ) );
        assertTrue( r.out.contains( "host progress: 100% Installation complete" ) );

        assertTrue( new File( dir, "apps/" + JAR.getName() ).isFile() );
        assertEquals( 0, new File( dir, "bin" ).list().length );
        assertTrue( read( new File( dir, "installed.properties" ) ).contains( "java.vm.memory.max=2048m\n" ) );
        // After install only the heap property stays in the user file, and one backup of the old
        // file is made.
        assertEquals( "java.vm.memory.max=2048m", read( hipeProps ).replaceAll( "#.*\n", "" ).trim() );
        assertEquals( 1, hipeProps.getParentFile().list( ( d, name ) -> name.startsWith( "hipe.props.back." ) ).length );
    }

    @Test
    public void quitEndsTheRunAndLeavesTheFile() throws Exception {
        Result r = install( "Quit\n", "5" );
        assertEquals( 0, r.exit );
        assertTrue( r.out.contains( "[Accept/Quit]" ) );
        assertEquals( "java.vm.memory.max=2048m\nspire.build=x\n", read( hipeProps ) );
        assertEquals( 1, hipeProps.getParentFile().list().length );
        // Quitting at the prompt changes nothing: no backup, no install folder.
        assertFalse( new File( tmp.getRoot(), "ia" ).exists() );
    }

    @Test
    public void failureIsReportedToTheHost() throws Exception {
        // An empty line as input and build 6, not the 5 passed to addProject, so the descriptor
        // path for 6 appears in the error output and the error flag is 1 rather than 0.
        Result r = install( "\n", "6" );
        assertTrue( r.out.contains( "CustomError: ERROR installing HIPE" ) );
        assertTrue( r.out.contains( "/hcss/hcss/1/6/project.xml" ) );
        assertTrue( r.out.contains( "\nCI_INSTALLER_WRAPPER_ERROR=1\n" ) );
    }

    @Test
    public void uninstallKeepsTheJre() throws Exception {
        File dir = tmp.newFolder( "hipe" );
        new File( dir, "jre/bin" ).mkdirs();
        new File( dir, "apps/lib" ).mkdirs();
        new File( dir, "installed.properties" ).createNewFile();
        host( "", "uninstall", "USER_INSTALL_DIR=" + dir );
        // Everything but jre is removed, installed.properties included.
        assertEquals( "[jre]", java.util.Arrays.toString( dir.list() ) );
        assertTrue( new File( dir, "jre/bin" ).isDirectory() );
    }
}
