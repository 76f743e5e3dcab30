/*
 * Stand-in for the installer host (not the host itself): plays its part for the custom-code
 * actions. Loads the host variables from a properties file, runs ValidateProps then
 * CIInstallerWrapper (install), or both their uninstall, and prints the variables afterwards.
 *
 * Usage: java -cp target/hcss.installer-<V>.jar:target/classes standin.HostRunner <variables.properties> install|uninstall
 */
package standin;

import alvolio.ia.installer.customcode.CIInstallerWrapper;
import alvolio.ia.installer.customcode.ValidateProps;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class HostRunner {

    public static void main( String[] args ) throws Exception {
        if ( args.length != 2 || !args[1].matches( "install|uninstall" ) ) {
            System.err.println( "Usage: HostRunner <variables.properties> install|uninstall" );
            System.exit( 1 );
        }
        Properties props = new Properties();
        try ( InputStream in = new FileInputStream( args[0] ) ) {
            props.load( in );
        }
        Map<String, String> variables = new HashMap<String, String>();
        for ( String name : props.stringPropertyNames() ) {
            variables.put( name, props.getProperty( name ) );
        }
        InstallerProxy proxy;
        if ( args[1].equals( "install" ) ) {
            proxy = new InstallerProxy( variables );
            new ValidateProps().install( proxy );
            new CIInstallerWrapper().install( proxy );
        } else {
            UninstallerProxy up = new UninstallerProxy( variables );
            new ValidateProps().uninstall( up );
            new CIInstallerWrapper().uninstall( up );
            proxy = up;
        }
        System.out.println();
        for ( Map.Entry<String, String> e : proxy.getVariables().entrySet() ) {
            System.out.println( e.getKey() + "=" + e.getValue() );
        }
    }
}
