/*
 * Keeps one console line, rewritten after a carriage return, showing the label and the running
 * amount in the unit; done ends that line so later output starts fresh.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

/**
 * Shows the label and the amount downloaded on one console line.
 */
public class CmdLineDownloadProgressMonitor implements ProgressMonitor {

    /**
     * Unit the amount is shown in.
     */
    public enum Unit {
        KB( 1024 );

        private final long _bytes;

        Unit( long bytes ) {
            _bytes = bytes;
        }
    }

    private final Unit _unit;
    private String _label;
    private long _work;

    public CmdLineDownloadProgressMonitor( String label, Unit unit ) {
        _label = label;
        _unit = unit;
    }

    public void setLabel( String label ) {
        _label = label;
        print();
    }

    /**
     * The count is ignored and only the running amount is reset, as the line shows no total.
     */
    public void setTotalWork( long count ) {
        _work = 0;
    }

    public void worked( long amount ) {
        _work += amount;
        print();
    }

    public void done() {
        print();
        System.out.println();
    }

    private void print() {
        // Integer division rounds down, e.g. 3000 bytes show as 2 KB.
        System.out.printf( "\r%-66s %8d %s", _label, _work / _unit._bytes, _unit );
    }
}
