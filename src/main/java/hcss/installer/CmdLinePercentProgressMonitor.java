/*
 * Shows a percentage of the total set by setTotalWork, rewriting the current line on each worked
 * call and starting a new line for each label.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

/**
 * Shows each label on a line of its own, with the percentage of the total work done.
 */
public class CmdLinePercentProgressMonitor implements ProgressMonitor {

    private String _label;
    private long _total;
    private long _work;

    public CmdLinePercentProgressMonitor( String label ) {
        _label = label;
    }

    public void setLabel( String label ) {
        System.out.println();
        _label = label;
        print();
    }

    public void setTotalWork( long count ) {
        _total = count;
        _work = 0;
    }

    public void worked( long amount ) {
        _work += amount;
        print();
    }

    public void done() {
        // A zero total is raised to 1 so that done prints 100% rather than 0%.
        _total = Math.max( _total, 1 );
        _work = _total;
        print();
        System.out.println();
    }

    private void print() {
        // Guards the division; e.g. 3 of 4 done prints 75%.
        System.out.printf( "\r%-74s %3d%%", _label, _total > 0 ? _work * 100 / _total : 0 );
    }
}
