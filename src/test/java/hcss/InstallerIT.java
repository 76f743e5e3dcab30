/*
 * Runs the packaged installer jar in a child JVM against the local repository server and checks
 * its exit code, its console output and the files it leaves under the inst folder. Each test first
 * writes one project version with addProject. It then calls install, which puts the proxy options
 * for the current server before the test's arguments. Without --name the tests expect the folder
 * to be named project-track-version, for example demo-1-5, so a test that installs twice gives the
 * later runs their own names.
 */
package hcss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hcss.common.Version;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class InstallerIT extends RepositoryTestBase {

    /**
     * Target of every --dir option; nothing here creates it, so a test can check that a stopped
     * run left it absent.
     */
    private File dir() {
        return new File( tmp.getRoot(), "inst" );
    }

    /**
     * Resolves a path inside the default demo-1-5 installation, so it only fits runs without
     * --name.
     */
    private File installed( String path ) {
        return new File( dir(), "demo-1-5/" + path );
    }

    @Test
    public void helpAndWrongNumberOfArguments() throws Exception {
        // The help run needs no repository or proxy options; it must exit 0 and list
        // --exclude-project in the usage.
        Result help = java( "", "-jar", JAR.getPath(), "--help" );
        assertEquals( help.out, 0, help.exit );
        assertTrue( help.out.contains( "--exclude-project=" ) );

        // Five positional arguments are rejected with exit 1, the usage text and the error line.
        Result wrong = java( "", "-jar", JAR.getPath(), "demo", "1", "5", "x", "y" );
        assertEquals( 1, wrong.exit );
        assertTrue( wrong.out.contains( "Usage:" ) );
        assertTrue( wrong.out.contains( "ERROR: wrong number of arguments!" ) );
    }

    @Test
    public void defaultInstallsArchivesAndDocs() throws Exception {
        addProject( "demo", "demo.extra", "5" );
        Result r = install( "--dir=" + dir(), "demo", "1", "5" );
        assertEquals( r.out, 0, r.exit );
        assertTrue( r.out.contains( "Installing project demo.extra" ) );
        // The default run counts four repository items (core.jar, core-doc.zip, util.jar and
        // extra.jar), and extra.jar is expected to be the fourth.
        assertTrue( r.out.contains( "[4] demo/1/5/extra.jar" ) );
        // bin holds a copy of the installer jar itself, archives go to lib and docs go to doc.
        for ( String path : new String[] { "bin/" + JAR.getName(), "lib/core.jar", "lib/util.jar", "lib/extra.jar", "doc/core-doc.zip" } ) {
            assertTrue( path, installed( path ).isFile() );
        }
        // Test archives and source zips are left out unless --developer is given.
        assertFalse( installed( "lib/core-test.jar" ).exists() );
        assertFalse( installed( "src" ).exists() );
        assertTrue( read( installed( "installed.properties" ) ).contains( "hcss.version=5" ) );
        String libraries = read( installed( "installed.userlibraries" ) );
        // The library entry must hold the absolute path of the installed jar after a newline and a
        // four-space indent, so any change to that layout fails this check.
        assertTrue( libraries, libraries.contains( "<library name=\"demo.extra\">\n    <archive path=\"" + installed( "lib/extra.jar" ) ) );

        // An absent project fails with exit 1, and the output names the project.xml path it could
        // not fetch.
        Result missing = install( "--dir=" + dir(), "nope", "1", "5" );
        assertEquals( 1, missing.exit );
        assertTrue( missing.out.contains( "/hcss/nope/1/5/project.xml" ) );
    }

    @Test
    public void selectionOptions() throws Exception {
        addProject( "demo", "demo.extra", "5" );
        // --developer adds the test jar and both source zips but drops doc, the reverse of the
        // default run.
        assertEquals( 0, install( "--dir=" + dir(), "--developer", "demo", "1", "5" ).exit );
        for ( String path : new String[] { "lib/core-test.jar", "src/core-src.zip", "src/core-test-src.zip" } ) {
            assertTrue( path, installed( path ).isFile() );
        }
        assertFalse( installed( "doc" ).exists() );

        // --name keeps this run out of demo-1-5; with --unpack both source zips are extracted, so
        // src holds only the hcss folder.
        assertEquals( 0, install( "--dir=" + dir(), "--name=unpacked", "--developer", "--unpack", "demo", "1", "5" ).exit );
        assertTrue( new File( dir(), "unpacked/src/hcss/CoreTest.java" ).isFile() );
        assertEquals( 1, new File( dir(), "unpacked/src" ).list().length );

        // Excluding the sub-project and the util module leaves core.jar as the only entry in lib.
        Result r = install( "--dir=" + dir(), "--name=few", "--exclude-project=demo.extra", "--exclude-module=util", "demo", "1", "5" );
        assertEquals( 0, r.exit );
        assertTrue( r.out.contains( "Skipping   project demo.extra" ) );
        assertTrue( r.out.contains( "Skipping   module  demo/util" ) );
        assertEquals( "[core.jar]", java.util.Arrays.toString( new File( dir(), "few/lib" ).list() ) );
        assertFalse( read( new File( dir(), "few/installed.userlibraries" ) ).contains( "demo.extra" ) );
    }

    @Test
    public void childReportsProgressLines() throws Exception {
        addProject( "demo", "demo.extra", "5" );
        Result r = install( "--dir=" + dir(), "--child", "demo", "1", "5" );
        assertEquals( 0, r.exit );
        // With --child each step becomes a tab-separated PROGRESS line carrying the text, two
        // counts (4 and 2 here) and a completion flag; the last line reports 4 and 4 with true.
        assertTrue( r.out.contains( "PROGRESS\t[2] demo/1/5/core-doc.zip\t4\t2\tfalse\n" ) );
        assertTrue( r.out.contains( "PROGRESS\tInstallation complete\t4\t4\ttrue\n" ) );
        assertTrue( installed( "lib/extra.jar" ).isFile() );
    }

    @Test
    public void latestInstallsTheNewestVersionOfTheTrack() throws Exception {
        // Versions are added out of order and install gets no version; latest.php compares them
        // with Version.parse, so 12 beats 9, where a string comparison would pick 9.
        addProject( "demo", "demo.extra", "5" );
        addProject( "demo", "demo.extra", "12" );
        addProject( "demo", "demo.extra", "9" );
        Result r = install( "--dir=" + dir(), "demo", "1" );
        assertEquals( r.out, 0, r.exit );
        assertTrue( new File( dir(), "demo-1-12/lib/core.jar" ).isFile() );
    }

    @Test
    public void newerInstallerIsUnpackedAndStopsTheRun() throws Exception {
        addProject( "demo", "demo.extra", "5" );
        // A copy in its own folder, so the upgrade unpacks beside the copy and not into target.
        File jar = new File( tmp.newFolder( "installer" ), JAR.getName() );
        Files.copy( JAR.toPath(), jar.toPath() );
        // Announcing 99.0 replaces the current version written by createRepository, which makes
        // the run upgrade itself.
        write( ".index/latest", "hcss.installer.version=99.0".getBytes() );
        write( ".index/installer/hcss.installer-99.0.zip", zip( "NEWS", "new".getBytes() ) );

        // Calls java directly because install would run the jar in target instead of the copy.
        Result r = java( "", "-jar", jar.getPath(), proxy()[0], proxy()[1], "--dir=" + dir(), "demo", "1", "5" );
        // Exit 2 marks a stopped run: NEWS is unpacked next to the jar and no installation folder
        // is made.
        assertEquals( r.out, 2, r.exit );
        assertTrue( r.out.contains( "STOPPED: Upgraded installer " + Version.CURRENT + "->99.0" ) );
        assertTrue( new File( jar.getParentFile(), "NEWS" ).isFile() );
        assertFalse( dir().exists() );

        // --sync-installer=no skips the upgrade, so the same repository installs normally.
        assertEquals( 0, install( "--dir=" + dir(), "--sync-installer=no", "demo", "1", "5" ).exit );
    }

    @Test
    public void proxyCredentials() throws Exception {
        addProject( "demo", "demo.extra", "5" );
        // Restarts the server on a new port; it answers 407 until a request carries these proxy
        // credentials, and install picks up the new port through proxy().
        serve( "bob:secret" );
        Result refused = install( "--dir=" + dir(), "demo", "1" );
        assertEquals( 1, refused.exit );
        assertTrue( refused.out.contains( "HTTP response code: 407" ) );

        Result r = install( "--dir=" + dir(), "--proxyUser=bob", "--proxyPassword=secret", "demo", "1" );
        assertEquals( r.out, 0, r.exit );
        assertTrue( installed( "lib/core.jar" ).isFile() );
    }

    @Test
    public void cacheServesItemsGoneFromTheRepository() throws Exception {
        addProject( "demo", "demo.extra", "5" );
        String cache = "--cache=" + new File( tmp.getRoot(), "cache" );
        assertEquals( 0, install( "--dir=" + dir(), cache, "demo", "1", "5" ).exit );
        // With core.jar gone the server answers 404 for it, so the second run can succeed only
        // from the cache the first run filled.
        Files.delete( new File( repo, "demo/1/5/core.jar" ).toPath() );
        Result r = install( "--dir=" + dir(), "--name=again", cache, "demo", "1", "5" );
        assertEquals( r.out, 0, r.exit );
        assertTrue( new File( dir(), "again/lib/core.jar" ).isFile() );
    }
}
