package hcss;

import hcss.common.InstallFilter;
import hcss.common.Installation;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Spec;
import hcss.common.Util;
import hcss.common.Version;
import hcss.filter.CmdLineReportFilter;
import hcss.filter.InstallDocItem;
import hcss.filter.InstallModules;
import hcss.filter.InstallProjects;
import hcss.filter.InstallSourceItem;
import hcss.filter.InstallTestItem;
import hcss.filter.UnpackSourceItem;
import hcss.installer.ClientProgressMonitor;
import hcss.installer.CmdLineDownloadProgressMonitor;
import hcss.installer.CmdLinePercentProgressMonitor;
import hcss.installer.InstallationImpl;
import hcss.installer.NullProgressMonitor;
import hcss.installer.RepositoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Installer bootstrap.
 */
public class Installer {

    /**
     * Where are we installed?
     */
    private static File INSTALLER_PATH = null;

    /**
     * Latest information for given track.
     */
    private static String LATEST = "http://alvolio.esac.esa.int/hcss/latest.php"; 

    /**
     * Exit the VM.
     * @param c exit code.
     */
    private static void exit( int c ) {
        System.exit( c );
    }

    /**
     * Emit and error and exit.
     * @param reason reason for problem.
     * @throws IOException
     */
    private static void error( String reason ) throws IOException {
        error( reason, null );
    }

    /**
     * Emit and error and exit.
     * @param reason reason for problem.
     * @param cause  cause.
     * @throws IOException
     */
    private static void error( String reason, Exception cause ) throws IOException {
        help();
        System.err.println();
        System.err.println("ERROR: " + reason );
        if ( cause != null ) {
            System.err.println();
            cause.printStackTrace(System.err);
        }
        System.err.println();
        exit( 1 );
    }

    /**
     * Help message.
     * @throws IOException
     */
    private static void help() throws IOException {
        String help = Installer.class.getSimpleName() + ".help";
        Util.copy(Installer.class.getResourceAsStream( help ), System.err, NullProgressMonitor.getInstance() );
        System.err.println();
    }

    /**
     * Emit a warning to the user.
     * @param message warning to the user.
     * @throws IOException
     */
    private static void warning( String message ) throws IOException {
        System.err.println();
        System.err.println("WARNING: " + message );
        System.err.println();
    }

    /**
     * Stop the installation after the administrator has done something.
     * @param message reason for stopping.
     * @throws IOException
     */
    private static void bailOut( String message ) throws IOException {
        System.err.println();
        System.err.println("STOPPED: " + message );
        System.err.println();
        exit( 2 );
    }

    /**
     * Install an HCSS repository.
     * 
     * @param argv command-line arguments.
     * @throws IOException
     */
    public static void main(String[] argv) throws IOException {
        // retrieve path to jar the installer is running from.
        URL url = Installer.class.getProtectionDomain().getCodeSource().getLocation();
        File jarPath = null;
        try {
            jarPath = new File(url.toURI());
        } catch (URISyntaxException e) {
            error( "malformed URI? " + url, e );
        }
        if (!jarPath.exists() || jarPath.isDirectory() ) {
            error( "installer is not a JAR file? " + url );
        }

        checkIntegrity(jarPath);

        // setup target options, <project> <track> <version>
        List<String> options = new LinkedList<String>();
        List<String> targets = new LinkedList<String>();
            
        for (String a : argv) {
            if (a.startsWith("--")) {
                options.add( a.substring( 2 ) );
            } else {
                targets.add( a );
            }
        }

        // Filter to report modules and collections to be installed.
        InstallFilter filter = new CmdLineReportFilter();

        // Default arguments
        boolean src             = false;
        boolean test            = false;
        boolean overlay         = false;
        boolean doc             = true;
        boolean syncInstaller   = true;
        boolean child           = false;

        List<String> excludeModules     = new LinkedList<String>();
        List<String> excludeProjects    = new LinkedList<String>();
        String name  = null;
        String cache = null;

        File installDir = new File( "." );

        // Process options
        for (String o : options ) {
            if (o.equals("user")) { 
                // mutual exclusive with developer
                test    = false;
                src     = false;
                overlay = false;
                doc     = true;
            } else if (o.equals("developer")) {
                // mutual exclusive with user
                test    = true;
                src     = true;
                overlay = false;
                doc     = false;
            } else if (o.equals("child")) {
                // child installation to communicate progress back to parent
                child   = true;
            } else if (o.startsWith("dir=")) {
                // install directory.
                installDir = new File(o.substring("dir=".length()));
            } else if (o.indexOf("proxyPort=") > -1) {
                // proxy port.
                int i = o.indexOf( '=' );
                System.getProperties().put(o.substring(0,i) , o.substring(i+1) );
            } else if (o.indexOf("proxyHost=") > -1) {
                // proxy host.
                int i = o.indexOf( '=' );
                System.getProperties().put(o.substring(0,i) , o.substring(i+1) );
            } else if (o.indexOf("proxyPassword=") > -1) {
                // proxy password.
                int i = o.indexOf( '=' );
                System.getProperties().put(o.substring(0,i) , o.substring(i+1) );
            } else if (o.indexOf("proxyUser=") > -1) {
                // proxy user.
                int i = o.indexOf( '=' );
                System.getProperties().put(o.substring(0,i) , o.substring(i+1) );
            } else if (o.indexOf("name=") == 0) {
                // installation name.
                name = o.substring(o.indexOf( '=' ) + 1 );
            } else if (o.indexOf("cache=") == 0) {
                // preferred cache.
                cache = o.substring(o.indexOf( '=' ) + 1);
            } else if (o.indexOf("exclude-project=") == 0) {
                // project to exclude?
                excludeProjects.add( o.substring(o.indexOf( '=' ) + 1 ));
            } else if (o.indexOf("exclude-module=") == 0) {
                // module to exclude?
                excludeModules.add( o.substring(o.indexOf( '=' ) + 1 ));
            } else if (o.equals("sync-installer=yes") || o.equals("sync-installer")) {
                // update installer first?
                syncInstaller = true;
            } else if (o.equals("sync-installer=no")) {
                syncInstaller = false;
            } else if (o.equals("src=yes") || o.equals("src")) {
                // download and install src?
                src = true;
            } else if (o.equals("src=no")) {
                src = false;
            } else if (o.equals("doc=yes") || o.equals("doc")) {
                // download and install doc?
                doc = true;
            } else if (o.equals("doc=no")) {
                doc = false;
            } else if (o.equals("test=yes") || o.equals("test")) {
                // download and install test?
                test = true;
            } else if (o.equals("test=no")) {
                test = false;
            } else if (o.equals("unpack=yes") || o.equals("unpack")) {
                // unpack all source items and install directly?
                overlay = true;
                src     = true;
            } else if (o.equals("unpack=no")) {
                overlay = false;
            } else if (o.equals("help")) {
                // dump usage information.
                help();
                exit( 0 );
            } else {
                warning("ignoring unknown option: " + o);
            }
        }
            
        if ( targets.size() < 2 || targets.size() > 3 ) {
            error( "wrong number of arguments!" );
        }

        String project = targets.get(0);
        String track   = targets.get(1);
        String version = "latest";
            
        if (targets.size() == 3 ) {
            version = targets.get( 2 );
        }

        if ( overlay ) {
            // Always install source if you want to unpack it...
            src = true;
        }

        if ( version.equals( "latest" ) ) {
            version = fetchLatest( track );
        }

        // update filter
        InstallDocItem      docFilter       = new InstallDocItem        ( doc       );
        InstallSourceItem   srcFilter       = new InstallSourceItem     ( src,      Installation.Dist.MAIN );
        InstallSourceItem   testsrcFilter   = new InstallSourceItem     ( src&&test,Installation.Dist.TEST );
        InstallTestItem     testFilter      = new InstallTestItem       ( test      );
        UnpackSourceItem    unpackFilter    = new UnpackSourceItem      ( src&&overlay, Installation.Dist.MAIN );
        UnpackSourceItem    testUnpackFilter = new UnpackSourceItem      ( src&&test&&overlay, Installation.Dist.TEST );
        InstallModules      moduleFilter    = new InstallModules        ( excludeModules, false );
        InstallProjects     projectFilter   = new InstallProjects       ( excludeProjects, false );
        filter.setInstallItemFilters( docFilter, testFilter, srcFilter, testsrcFilter
                , unpackFilter, testUnpackFilter, moduleFilter, projectFilter );

        // Setup repository.
        Repository repository = new RepositoryImpl(cache);
        ProgressMonitor monitor = null;

        if (child) {
            monitor = new ClientProgressMonitor(System.out);
        } else {
            monitor = new CmdLineDownloadProgressMonitor("Connect repositories", CmdLineDownloadProgressMonitor.Unit.KB );
        }
        repository.setProgressMonitor(monitor);

        if ( syncInstaller ) {
            // update installer?
            monitor.setLabel("Synchronizing installer");
            repository.syncInstaller();
            updateInstaller(repository, argv);
        }

        monitor.setLabel("Downloading project information");
        Project p = repository.getProject( project, track, version );

        // check version before installing anything
        checkVersion( p );

        monitor.setLabel("Downloaded all project information");

        if (!child) {
            monitor.done();
        }

        // no more system information on downloading just real progress. 
        repository.setProgressMonitor(null);

        if (!child) {
            monitor = new CmdLinePercentProgressMonitor("Download and install modules");
        }
        Installation i = new InstallationImpl(jarPath);
        i.setProgressMonitor(monitor);
        i.setInstallFilter(filter);
        i.install( p, installDir, name );

        monitor.setLabel( "Installation complete" );
        monitor.done();            
    }
                
    /**
     * Fetch the latest build version.
     */
    private static String fetchLatest( String track ) throws IOException {
        String latest = "UNKNOWN";
        try {
            URL url = new URL( Installer.LATEST + "?track=" + track );
            System.out.println( url.toString() );
            LineNumberReader lnr = new LineNumberReader( new InputStreamReader( Util.openStream( url ) ) );
            latest = lnr.readLine( );
            lnr.close();
        } catch (IOException ex) {
            error("Could not download latest build information for track=" + track + ". Reason: " + ex.getMessage(), ex );
        }
        return latest;
    }

    /**
     * Check that the project does not require a newer java than the one running. 
     * @param p project to check.
     * @throws IOException
     */
    private static void checkVersion( Project p ) throws IOException {
        //check if target java version is compatible with our java version...
        Version target  = p.getJavaVersion();
        Version current = Spec.getInstance().getVersion();
        if ( target.compareTo(current) > 0) {
            error("project requires java " + target + " but you are running java " + current );
        }
    }

    /**
     * @param jar file we are running from.
     * @throws IOException
     */
    private static void checkIntegrity( File jar ) throws IOException {
        String name = jar.getName().replace(".jar", "");
        name = name.substring(name.lastIndexOf('-') + 1);
        Version v = Version.parse( name );
        if ( ! Version.CURRENT.equals( v ) ) {
            error( "jar:" + jar + " is not version " + Version.CURRENT );
        }
        INSTALLER_PATH = jar.getParentFile();
        System.out.println( "Running installer version [" + Version.CURRENT + "]" );
        System.out.println( "Install specification " + Spec.getInstance() );
        System.out.println();
    }
            
    /**
     * Download and install an update to the installer.
     * @param argv command-line arguments for updating.
     * @throws IOException 
     * @return the properties read from the repository index.
     */
    private static Properties updateInstaller( Repository rep, String[] argv ) throws IOException {
        
        // retrieve the hcss.installer.version from the index/latest properties.
        File   index = rep.getItem( ".index/latest" );
        Properties props = new Properties();
        FileInputStream fis = new FileInputStream( index );
        props.load( fis );
        fis.close();
        
        String v = props.getProperty("hcss.installer.version");
        if ( v != null )  {
            Version latestVer = Version.parse( v );
            // newer installer available?
            if ( latestVer.compareTo( Version.CURRENT ) > 0 ) {
                update( rep, latestVer );
            }
        } 
        return props;
    }

    private static void update( Repository rep, Version latestVer ) throws IOException {
        File zip = rep.getItem( ".index/installer/hcss.installer-" + latestVer.toString() + ".zip");
        Util.unpack( zip, Installer.INSTALLER_PATH, NullProgressMonitor.getInstance() );
        bailOut( "Upgraded installer " + Version.CURRENT + "->" + latestVer + ": Please start again!" );
    }
}
