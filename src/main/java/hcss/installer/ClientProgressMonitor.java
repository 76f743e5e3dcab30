package hcss.installer;

import hcss.common.ProgressMonitor;

import java.io.PrintStream;

/**
 * Progress monitor of a child installation: writes one line a call for the parent process to read,
 * "PROGRESS", label, total work, work done and whether all is done, separated by tabs.
 */
public class ClientProgressMonitor implements ProgressMonitor {

    private final PrintStream _out;
    private String _label = "";
    private long _total;
    private long _work;

    public ClientProgressMonitor( PrintStream out ) {
        _out = out;
    }

    public void setLabel( String label ) {
        _label = label;
        print( false );
    }

    public void setTotalWork( long count ) {
        _total = count;
        _work = 0;
        print( false );
    }

    public void worked( long amount ) {
        _work += amount;
        print( false );
    }

    public void done() {
        _work = _total;
        print( true );
    }

    private void print( boolean done ) {
        _out.println( "PROGRESS\t" + _label + "\t" + _total + "\t" + _work + "\t" + done );
        _out.flush();
    }
}
