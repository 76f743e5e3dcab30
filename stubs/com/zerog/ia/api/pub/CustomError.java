/*
 * Stand-in for the installer host's API (the host is not rebuilt here): logs the error to stderr.
 */
package com.zerog.ia.api.pub;

public class CustomError {

    private final StringBuilder _errors = new StringBuilder();
    private String _description = "";

    public void appendError( String error, int severity ) {
        _errors.append( error ).append( " (severity " ).append( severity ).append( ")\n" );
    }

    public void setLogDescription( String description ) {
        _description = description;
    }

    public void log() {
        System.err.print( "CustomError: " + _errors + _description );
    }
}
