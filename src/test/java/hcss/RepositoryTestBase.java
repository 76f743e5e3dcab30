/*
 * Shared fixture for the integration tests. createRepository makes repo and home in a fresh
 * temporary folder, announces the current installer version and starts RepositoryServer on a free
 * loopback port. Tests fill repo with write, zip and addProject, then run child JVMs through java
 * or install. serve can restart the server with proxy credentials, which changes its port.
 * stopServer shuts down whichever server is current after each test.
 */
package hcss;

import com.sun.net.httpserver.HttpServer;

import hcss.common.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.RepositoryServer;

/**
 * Builds a repository in a temporary folder, serves it through the repository stand-in, and runs
 * the packaged jar against it in a JVM of its own, with a home folder of its own.
 */
public abstract class RepositoryTestBase {

    /**
     * Packaging must produce this jar for the current version before the tests run; the path is
     * made absolute for use in child command lines.
     */
    static final File JAR = new File( "target/hcss.installer-" + Version.CURRENT + ".jar" ).getAbsoluteFile();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root served under /hcss/, so the URL path /hcss/demo/1/5/core.jar maps to
     * repo/demo/1/5/core.jar.
     */
    File repo;
    /**
     * Passed to child JVMs as user.home, so they read and write settings only inside the temporary
     * folder.
     */
    File home;
    HttpServer server;

    /**
     * Exit code and the merged stdout and stderr of one child run.
     */
    static class Result {
        int exit;
        String out;
    }

    @Before
    public void createRepository() throws IOException {
        repo = tmp.newFolder( "repo" );
        home = tmp.newFolder( "home" );
        // Matching the installer's own version means runs find nothing newer and do not upgrade
        // themselves.
        write( ".index/latest", ( "hcss.installer.version=" + Version.CURRENT ).getBytes() );
        serve( null );
    }

    @After
    public void stopServer() {
        server.stop( 0 );
    }

    /**
     * Each start binds a new free port (0), so the old server is stopped first, and proxy() reads
     * the port afresh.
     */
    void serve( String credentials ) throws IOException {
        if ( server != null ) {
            server.stop( 0 );
        }
        server = RepositoryServer.start( repo, 0, credentials );
    }

    /**
     * The installer reaches the repository through the local server acting as an HTTP proxy, which
     * accepts absolute request URLs.
     */
    String[] proxy() {
        return new String[] { "--proxyHost=127.0.0.1", "--proxyPort=" + server.getAddress().getPort() };
    }

    /**
     * Adds project name, track 1: module core with every kind of item, module util, and the
     * sub-project sub with module extra.
     */
    void addProject( String name, String sub, String version ) throws IOException {
        String dir = name + "/1/" + version + "/";
        byte[] main;
        // Every jar carries the compiled DemoMain, so hcss.DemoMain loads whichever installed jar
        // ends up on the class path.
        try ( InputStream in = DemoMain.class.getResourceAsStream( "DemoMain.class" ) ) {
            main = in.readAllBytes();
        }
        for ( String jar : new String[] { "core.jar", "core-test.jar", "util.jar", "extra.jar" } ) {
            write( dir + jar, zip( "hcss/DemoMain.class", main ) );
        }
        write( dir + "core-doc.zip", zip( "index.html", "<html/>".getBytes() ) );
        write( dir + "core-src.zip", zip( "hcss/Core.java", "class Core {}".getBytes() ) );
        write( dir + "core-test-src.zip", zip( "hcss/CoreTest.java", "class CoreTest {}".getBytes() ) );
        // Paths in project.xml are relative to the repository root and include the version folder;
        // the sub-project is nested inside the main project.
        write( dir + "project.xml", ( "<project name='" + name + "' java='1.8'>\n"
            + " <module name='core'>\n"
            + "  <archive path='" + dir + "core.jar'/>\n"
            + "  <test path='" + dir + "core-test.jar'/>\n"
            + "  <doc path='" + dir + "core-doc.zip'/>\n"
            + "  <source dist='main' path='" + dir + "core-src.zip'/>\n"
            + "  <source dist='test' path='" + dir + "core-test-src.zip'/>\n"
            + " </module>\n"
            + " <module name='util'><archive path='" + dir + "util.jar'/></module>\n"
            + " <project name='" + sub + "'><module name='extra'><archive path='" + dir + "extra.jar'/></module></project>\n"
            + "</project>\n" ).getBytes() );
    }

    void write( String path, byte[] content ) throws IOException {
        File file = new File( repo, path );
        // Creates missing parent folders so nested repository paths can be written in one call.
        file.getParentFile().mkdirs();
        Files.write( file.toPath(), content );
    }

    static byte[] zip( String entry, byte[] content ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of the try finishes the archive before toByteArray reads
        // it.
        try ( ZipOutputStream zip = new ZipOutputStream( bytes ) ) {
            zip.putNextEntry( new ZipEntry( entry ) );
            zip.write( content );
        }
        return bytes.toByteArray();
    }

    /**
     * Runs java with the test's home folder, the arguments and the input; returns exit code and output.
     */
    Result java( String input, String... args ) throws Exception {
        List<String> cmd = new ArrayList<String>( Arrays.asList( "java", "-Duser.home=" + home ) );
        cmd.addAll( Arrays.asList( args ) );
        // Merging stderr into stdout leaves a single pipe, so reading it fully cannot stall on an
        // unread stderr.
        Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
        p.getOutputStream().write( input.getBytes( StandardCharsets.UTF_8 ) );
        // Closing stdin gives the child end of input after the text; with an empty string, input
        // ends at once.
        p.getOutputStream().close();
        Result r = new Result();
        // All output is read before waitFor, because a child that fills an unread pipe would block
        // forever.
        r.out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        r.exit = p.waitFor();
        return r;
    }

    /**
     * Runs the installer jar with the proxy options and the arguments.
     */
    Result install( String... args ) throws Exception {
        // The proxy options go before the test's arguments.
        List<String> cmd = new ArrayList<String>( Arrays.asList( "-jar", JAR.getPath() ) );
        cmd.addAll( Arrays.asList( proxy() ) );
        cmd.addAll( Arrays.asList( args ) );
        return java( "", cmd.toArray( new String[0] ) );
    }

    static String read( File file ) throws IOException {
        return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
    }
}
