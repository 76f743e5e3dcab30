package hcss;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * The main class of the test repository's project: prints its arguments, var.hcss.dir, its JVM
 * options and its whole input, and exits with the code of its first argument.
 */
public class DemoMain {

    public static void main( String[] args ) throws IOException {
        System.out.println( "args=" + String.join( " ", args ) );
        System.out.println( "dir=" + System.getProperty( "var.hcss.dir" ) );
        System.out.println( "jvm=" + ManagementFactory.getRuntimeMXBean().getInputArguments() );
        System.out.print( "in=" );
        System.out.write( System.in.readAllBytes() );
        System.out.flush();
        System.exit( Integer.parseInt( args[0] ) );
    }
}
