/*
 * Stand-in for the installer host's dialog (the host is not rebuilt here): asks on the console.
 * An empty answer, the end of input or the default button's label presses button 1; any other
 * answer presses button 2.
 */
package com.zerog.awt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ZGStandardDialog {

    private static final BufferedReader IN = new BufferedReader( new InputStreamReader( System.in ) );

    private final String _text;
    private String _defaultLabel = "OK";
    private String _cancelLabel = "Cancel";
    private boolean _cancelVisible;
    private int _lastButton;

    public ZGStandardDialog( String title, String message, String detail ) {
        _text = title + "\n" + message + "\n" + detail;
    }

    public void setAlertLevel( int level ) {
    }

    public void setModal( boolean modal ) {
    }

    public void setDefaultButtonLabel( String label ) {
        _defaultLabel = label;
    }

    public void setCancelButtonLabel( String label ) {
        _cancelLabel = label;
    }

    public void setCancelButtonVisible( boolean visible ) {
        _cancelVisible = visible;
    }

    public void setVisible( boolean visible ) {
        if ( !visible ) {
            return;
        }
        System.out.println( _text );
        System.out.print( "[" + _defaultLabel + ( _cancelVisible ? "/" + _cancelLabel : "" ) + "]: " );
        System.out.flush();
        try {
            String answer = IN.readLine();
            _lastButton = answer == null || answer.trim().isEmpty() || answer.trim().equals( _defaultLabel ) ? 1 : 2;
        } catch ( IOException e ) {
            throw new IllegalStateException( e );
        }
    }

    public int getLastButtonPressed() {
        return _lastButton;
    }
}
