/*
 * Starts an installed application in a child Java process and forwards its standard streams. main
 * takes the directory two levels above the jar holding the Installer class as the installation
 * root, then launch loads layered property files and builds the java command line from them. It
 * converts the installed.userlibraries XML through EnvBuilder into the child's classpath, native
 * library path and extra variables. It then starts the child, pumps stdin, stdout and stderr
 * through three StdIoRedirection threads and exits with the child's exit code.
 */
package hcss;

import hcss.common.Util;
import hcss.installer.NullProgressMonitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Launcher installed application from the command line.
 */
public class Launcher {
    
    /**
     * Lower-cased once, so complete() can test for "windows" without caring about case.
     */
    private static String os = System.getProperty( "os.name" ).toLowerCase();

    /**
     * Root installation directory.
     */
    private File            _hcssdir;

    /**
     * Properties.
     */
    private Properties      _properties;

    /**
     * Property path.
     */
    private StringBuilder      _propertyPath;

    /**
     * Create Launcher.
     * @param jar root installation directory.
     */
    private Launcher( File jar ) {
        // Properties stay null until loadProperties runs, so getProperty and getPropertyPath must
        // only be called after it.
        _hcssdir = jar;
        _properties = null;
        _propertyPath = null;
    }
    
    /**
     * Accumulates path lists for the child process and writes them into its environment map only
     * when complete() is called.
     */
    private static class EnvBuilder {
        
        private StringBuilder _cp;
        private StringBuilder _ld;
        private StringBuilder _path;    // windows Path
        private Map<String,String> _env;
        
        // names of environment variables
        private final String CP = "CLASSPATH";
        private final String LD = "LD_LIBRARY_PATH";
        private final String PATH = "Path"; // windows only

        public EnvBuilder( Map<String,String> env ) {
            _env  = env;
            _cp   = new StringBuilder();
            _ld   = new StringBuilder();
            _path = new StringBuilder();

            // retrieve existing values, so we won't destroy them.
            String tmp = null;
            
            // Existing values are kept as the start of each list, so entries from the library file
            // are appended after the user's own entries.
            tmp = _env.get( CP );
            if ( tmp != null ) {
                _cp.append( tmp );
            }
            tmp = _env.get( LD );
            if ( tmp != null ) {
                _ld.append( tmp );
            }
            tmp = _env.get( PATH );
            if ( tmp != null ) {
                _path.append( tmp );
            }
        }
        
        /**
         * Example on Unix with CLASSPATH already "a.jar": addArchive("b.jar", "") gives
         * "a.jar:b.jar" and leaves the native lists alone. The empty-string checks matter because
         * DOM getAttribute returns "" for a missing attribute.
         */
        public void addArchive( String path, String nativelibpaths ) {
            if ( path != null && path.length() > 0 ) {
                if ( _cp.length() > 0 ){
                    _cp.append( File.pathSeparatorChar );
                }
                _cp.append( path );
            }
            // native libraries?
            if ( nativelibpaths != null && nativelibpaths.length() > 0 ) {
                // Native paths go to both lists; which one reaches the child is decided in
                // complete().
                if ( _ld.length() > 0 ){
                    _ld.append( File.pathSeparatorChar );
                }
                if ( _path.length() > 0 ){
                    _path.append( File.pathSeparatorChar );
                }
                _ld.append( nativelibpaths );
                _path.append( nativelibpaths );
            }
        }

        public void addVariable(String key, String value ) {
            _env.put( key, value );
        }

        /**
         * convert always passes false, so a variable the user has already set keeps the user's
         * value and only a warning is printed.
         */
        public void addVariable(String key, String value, boolean override ) {
            String tmpval = _env.get( key );
            if ( override || tmpval == null ) {
                addVariable(key, value);
            } else {
                warning("Environment variable [" + key + "] already set by you to [" + tmpval + "]. Trust you know what you are doing!");
            }
        }
        
        /**
         * Must run after every archive and variable has been added and before the process starts.
         * Empty lists are not written, so an unset variable stays unset, and Path is only replaced
         * on Windows.
         */
        public void complete() {
            if ( _cp.length() > 0 ) {
                _env.put( CP, _cp.toString() );
            }
            if ( _ld.length() > 0 ) {
                _env.put( LD, _ld.toString() );
            }
            if (_path.length() > 0 && os.contains("windows")) {
                _env.put( PATH, _path.toString() );
            }
        }
    }
            
    /**
     * Returns its argument unchanged, so every value it wraps reaches the command line as is.
     */
    private String rework( String path ) {
        return path;
    }
            
    /**
     * Get the property path.
     * @return the paths of the loaded installation property files.
     */
    private String getPropertyPath() {
        return _propertyPath.toString();
    }

    /**
     * Get a property.
     * @param key property name.
     * @param defaultValue value if neither loaded nor system property is set.
     * @return the property value.
     */
    private String getProperty( String key, String defaultValue ) {
        // A value from the loaded files wins, then a JVM system property, then the default.
        return _properties.getProperty( key, System.getProperty( key, defaultValue ) );
    }

    /**
     * @param project project to run.
     * @param track   track to run from.
     * @throws IOException 
     */
    private void loadProperties( String project, String track ) throws IOException {
        // Properties.load overwrites keys it has already seen, so later files take precedence: the
        // project file in ~/.hcss beats the track file, which beats user.props, /etc/hcss and
        // finally the installation's own file. Only the two installed.properties files are
        // recorded in the property path.
        if ( _properties == null ) {
            _properties   = new Properties();
            _propertyPath = new StringBuilder();
            loadPropertyFile(new File(_hcssdir, "installed.properties"), true );
            loadPropertyFile(new File("/etc/hcss/", "installed.properties"), true);
            loadPropertyFile(new File(System.getProperty("user.home"), ".hcss/user.props"), false );
            loadPropertyFile(new File(System.getProperty("user.home"), ".hcss/" + track + ".props"), false );
            loadPropertyFile(new File(System.getProperty("user.home"), ".hcss/" + project + ".props"), false );
        }
    }
    
    /**
     * Load properties from property file if it exists.
     * @param source property file.
     * @param addToPath whether to add the file to the property path.
     * @throws IOException
     */
    private void loadPropertyFile( File source, boolean addToPath ) throws IOException {
        if (source.exists() ) {
            FileInputStream fis = new FileInputStream( source );
            _properties.load( fis );
            fis.close();
            if ( addToPath ) {
                if ( _propertyPath.length() > 0 ){
                    _propertyPath.append(File.pathSeparatorChar);
                }
                _propertyPath.append( source.getCanonicalPath() );
            }
        }
    }
    
    /**
     * argv[0] is the project; argv[1] is used both as the track name for the property files and as
     * the first token after the JVM options in the child command.
     */
    private void launch( String[] argv ) throws IOException {
        loadProperties( argv[0], argv[1] );

        File userlibs = new File(_hcssdir, "installed.userlibraries" );
        if ( ! userlibs.exists() ) {
            error("Cannot find library configuration: " + userlibs );
        }

        // HCSS_PROPS, when set, is appended after the loaded files. With no file found, the result
        // starts with a separator.
        String envPropertyPath = System.getenv("HCSS_PROPS");
        String propertyPath;
        if ( envPropertyPath == null ) {
            propertyPath = getPropertyPath();
        } else {
            propertyPath = getPropertyPath() + File.pathSeparatorChar + envPropertyPath;
        }
        
        // The child runs on the same Java installation as the launcher.
        File   java_home    = new File( System.getProperty( "java.home") );
        File   java_bin     = new File( java_home, "bin" );
        File   java_bin_exe = new File( java_bin, "java" );
        List<String>  cmd  = new LinkedList<String>();
        cmd.add( java_bin_exe.getAbsolutePath() );
        // Example: java.vm.memory.max=1g in ~/.hcss/user.props gives -Xmx1g; with nothing set the
        // child gets -Xms64m -Xmx256m.
        cmd.add( "-Xms" + getProperty( "java.vm.memory.min", "64m" ) );
        cmd.add( "-Xmx" + getProperty( "java.vm.memory.max", "256m" ) );
        cmd.add( "-Duser.dir="  + System.getProperty("user.dir") );
        cmd.add( "-Duser.home=" + System.getProperty("user.home") );
        cmd.addAll( getJvmOptions() );

        // Passes the installation root and the property path to the child as system properties.
        cmd.add( "-Dvar.hcss.dir=" + rework( _hcssdir.getCanonicalPath() ) );
        cmd.add( "-Dproperty.path=" + rework( propertyPath ) );
        for ( int i=1; i<argv.length; i++ ) {
            cmd.add( rework( argv[i] ) );
        }

        ProcessBuilder pb  = new ProcessBuilder( cmd );

        // pb.environment() is the map the child will inherit, so EnvBuilder's puts change only the
        // child's environment.
        EnvBuilder eb = new EnvBuilder( pb.environment() );
        convert( userlibs, eb );
        eb.complete();
        
        final Process       process = pb.start();

        InputStream         sys_in  = System.in;
        BufferedOutputStream process_in  = new BufferedOutputStream(process.getOutputStream());

        InputStream         process_out = process.getInputStream();
        InputStream         process_err = process.getErrorStream();        
        BufferedOutputStream sys_out     = new BufferedOutputStream ( System.out ); 
        BufferedOutputStream sys_err     = new BufferedOutputStream ( System.err );

        // Each stream gets its own thread so a full pipe on one stream cannot block the others.
        StdIoRedirection in_redirect   = new StdIoRedirection( sys_in,      process_in );

        StdIoRedirection out_redirect  = new StdIoRedirection( process_out,  sys_out );

        StdIoRedirection err_redirect  = new StdIoRedirection( process_err,  sys_err );

        in_redirect.start();
        out_redirect.start();
        err_redirect.start();
        try {
            // After the child ends, the threads stop at their next empty poll, so data still
            // waiting is drained first. Each join waits at most 200 ms.
            int c=process.waitFor();
            in_redirect.setStopCondition();
            out_redirect.setStopCondition();
            err_redirect.setStopCondition();
            in_redirect.join(200);
            out_redirect.join(200);
            err_redirect.join(200);
            // Exiting here also ends the stdin thread, which may still be blocked reading the
            // launcher's input.
            System.exit( c );            
        } catch ( InterruptedException ie ) {
            throw new IllegalStateException("interrupted execution!", ie);
        }        
    }

    private List<String> getJvmOptions() {
        List<String> lst = new LinkedList<String>();
        String opts = getProperty("java.vm.options", "");
        if (opts.length() > 0) {
            // Example: "-ea -Dx=1" splits into two options, however many spaces separate them.
            String[] items = opts.split("\\s+");
            for (String s : items) {
                lst.add( s );
            }
        }
        return lst;
    }
    
    /**
     * Walks each child element of the document root and hands it to the element overload.
     */
    private void convert( File libFile, EnvBuilder eb ) throws IOException {
        for ( Element element : Util.elements(Util.loadXml( libFile ).getDocumentElement() ) ) {
            convert( element, eb );
        }
    }
    
    /**
     * Only "archive" and "environment" children are used; other element names are ignored.
     */
    private void convert( Element config, EnvBuilder eb ) throws IOException {
        for ( Element element : Util.elements(config) ) {
            if ( element.getNodeName().equals("archive") ) {
                String path = element.getAttribute("path");
                String nativePaths = element.getAttribute("nativelibpaths");
                eb.addArchive( path, nativePaths );
            } else if ( element.getNodeName().equals("environment") ) {
                String key = element.getAttribute("key");
                String value = element.getAttribute("value");
                eb.addVariable( key, value, false );
            }
        }
    }
    
    /**
     * Launch a distributed collection or project.
     * @param argv What to run.
     * @throws IOException
     */
    public static void main(String[] argv) throws IOException {
        // retrieve path to jar the installer is running from.
        URL url = Installer.class.getProtectionDomain().getCodeSource().getLocation();
        // The jar is expected at <root>/<dir>/<name>.jar, so its parent's parent becomes the
        // installation root, for example /opt/hcss/lib/launcher.jar gives /opt/hcss.
        File jarpath = null;
        try {
            jarpath = new File(url.toURI());
        } catch (URISyntaxException e) {
            error( "malformed URI? " + url, e );
        }
        if (!jarpath.exists() || jarpath.isDirectory() ) {
            error( "launcher is not a JAR file? " + url );
        }
        // At least a project and a track are required; anything after them is passed on to the
        // child.
        if (argv.length < 2 ) {
            error( "Missing arguments!" );
        }
        new Launcher( jarpath.getParentFile().getParentFile() ).launch( argv );
    }

    /**
     * Emit a warning to the user
     * @param message warning to the user.
     */
    private static void warning( String message ) {
        System.err.println("WARNING: " + message );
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
        // Prints the reason and then the Launcher.help resource from this package, and exits with
        // status 1.
        System.err.println("ERROR: " + reason );
        System.err.println();
        String help = Launcher.class.getSimpleName() + ".help";
        Util.copy(Installer.class.getResourceAsStream( help ), System.err, NullProgressMonitor.getInstance() );
        if ( cause != null ) {
            System.err.println();
            cause.printStackTrace(System.err);
        }
        System.err.println();
        System.exit( 1 );
    }
    
    /**
     * stdio redirection of a process.
     */
    protected class StdIoRedirection extends Thread {

        /**
         * input stream to process.
         */
        protected InputStream ls_in;

        /**
         * output stream of process.
         */
        protected BufferedOutputStream ls_out;

        /**
         * Cleared by setStopCondition; run() checks it only when no input is available.
         */
        protected boolean keepRunning = true;
        
        /**
         * Correctly redirect from an input stream to an output stream.
         * @param ls_in
         * @param ls_out
         */
        public StdIoRedirection( InputStream ls_in, BufferedOutputStream ls_out ) {
            this.ls_in  = ls_in;
            this.ls_out = ls_out;
        }

        public void setStopCondition() {
            // This will stop the thread if it is waiting for more
            // data in a sleep (see run()).
            
            this.keepRunning=false;
        }
        
        /**
         * Streams other than System.in are polled with available() and the thread sleeps 200 ms
         * when nothing is waiting, so the loop can notice the stop flag instead of blocking in
         * read().
         */
        @Override
        public void run() {
            try {
                while ( true ) {
                    // The launcher's own input is read until its end, which closes the child's input.
                    if ( ls_in == System.in || ls_in.available() > 0 ) {
                        int c = ls_in.read();
                        // End of input closes the target stream, which for the stdin thread tells
                        // the child that its input has ended.
                        if ( c == -1 ) { ls_out.close(); break; }
                        ls_out.write( c );
                        ls_out.flush();
                    } else {
                        // The stop flag only ends the loop when no data is pending, so output
                        // already produced is copied before the thread exits.
                        if ( this.keepRunning ) {
                            Thread.sleep(200);
                        } else {
                            break;
                        }
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace(System.err);
            } catch (InterruptedException ie) {
                ie.printStackTrace(System.err);
            }
        }
    }

}
