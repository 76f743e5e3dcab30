/*
 * Runs hcss.Launcher from the bin jar of a real installation and from bare jar copies, checking
 * what the launched class receives and how missing input fails.
 */
package hcss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LauncherIT extends RepositoryTestBase {

    @Test( timeout = 60000 )
    public void runsTheClassWithTheInstallationsSettings() throws Exception {
        addProject( "demo", "demo.extra", "5" );
        assertEquals( 0, install( "--dir=" + tmp.getRoot(), "demo", "1", "5" ).exit );
        File installation = new File( tmp.getRoot(), "demo-1-5" );
        // The launcher is expected to read .hcss/demo.props under the child's user.home, which
        // java() sets to home, and turn the memory setting into -Xmx100m.
        new File( home, ".hcss" ).mkdirs();
        Files.write( new File( home, ".hcss/demo.props" ).toPath(), "java.vm.memory.max=100m\n".getBytes() );

        // The test expects DemoMain to echo its arguments, the installation folder, JVM options
        // and stdin, and to exit with its first argument, 7. The accented input checks that UTF-8
        // comes through.
        Result r = java( "h\u00e9llo\n", "-cp", installation + "/bin/" + JAR.getName(), "hcss.Launcher", "demo", "hcss.DemoMain", "7", "x" );
        assertEquals( r.out, 7, r.exit );
        assertTrue( r.out.contains( "args=7 x\n" ) );
        assertTrue( r.out.contains( "dir=" + installation.getCanonicalPath() + "\n" ) );
        assertTrue( r.out.contains( "-Xmx100m" ) );
        assertTrue( r.out.contains( "in=h\u00e9llo\n" ) );
    }

    @Test
    public void missingArgumentsOrLibrariesEndWithTheHelp() throws Exception {
        Result r = java( "", "-cp", JAR.getPath(), "hcss.Launcher", "demo" );
        assertEquals( 1, r.exit );
        assertTrue( r.out.contains( "ERROR: Missing arguments!" ) );
        assertTrue( r.out.contains( "Usage:" ) );

        // A jar in a bin folder with no installation beside it, so the launcher finds no library
        // configuration.
        File jar = new File( tmp.newFolder( "empty", "bin" ), JAR.getName() );
        Files.copy( JAR.toPath(), jar.toPath() );
        r = java( "", "-cp", jar.getPath(), "hcss.Launcher", "demo", "hcss.DemoMain" );
        assertEquals( 1, r.exit );
        assertTrue( r.out.contains( "ERROR: Cannot find library configuration" ) );
        assertTrue( r.out.contains( "Usage:" ) );
    }
}
