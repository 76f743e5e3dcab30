/*
 * Stand-in for the installer host's API (the host is not rebuilt here): the host variables in
 * memory, their substitution, the services the actions ask for, and the progress they show.
 */
package com.zerog.ia.api.pub;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {

    private static final Pattern VARIABLE = Pattern.compile( "\\$([^$]*)\\$" );

    private final Map<String, String> _variables = new TreeMap<String, String>();
    private String _percent = "";
    private String _status = "";

    /**
     * @param variables initial variables; USER_HOME and JAVA_HOME are preset from this JVM.
     */
    public InstallerProxy( Map<String, String> variables ) {
        _variables.put( "USER_HOME", System.getProperty( "user.home" ) );
        _variables.put( "JAVA_HOME", System.getProperty( "java.home" ) );
        _variables.putAll( variables );
    }

    /**
     * @return text with each $NAME$ replaced by its value ("" when unknown), $/$ by the file separator.
     */
    public String substitute( String text ) {
        Matcher m = VARIABLE.matcher( text );
        StringBuffer sb = new StringBuffer();
        while ( m.find() ) {
            String name = m.group( 1 );
            String value = name.equals( "/" ) ? File.separator : _variables.get( name );
            m.appendReplacement( sb, Matcher.quoteReplacement( value == null ? "" : value ) );
        }
        m.appendTail( sb );
        return sb.toString();
    }

    /**
     * @param name variable name, with or without the surrounding $.
     */
    public void setVariable( String name, Object value ) {
        _variables.put( name.replaceAll( "^\\$|\\$$", "" ), String.valueOf( value ) );
    }

    public Map<String, String> getVariables() {
        return _variables;
    }

    public Object getService( Class<?> service ) {
        if ( service == InstallerResources.class ) {
            return new InstallerResources( this );
        }
        if ( service == CustomError.class ) {
            return new CustomError();
        }
        throw new IllegalArgumentException( "no service " + service.getName() );
    }

    /**
     * Ends the run with the status.
     */
    public void abortInstallation( int status ) {
        System.out.println( "Installation aborted" );
        System.exit( status );
    }

    public void setProgressPercentage( float percent ) {
        _percent = (int) percent + "%";
    }

    public void setProgressStatusText( String text ) {
        String status = _percent + " " + text;
        if ( !status.equals( _status ) ) {
            System.out.println( "\nhost progress: " + status );
            _status = status;
        }
    }
}
