/*
 * A shared monitor that ignores every call, used where progress must be passed but not shown, such
 * as when unpacking during installation or downloading with no monitor set.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

/**
 * Progress monitor that shows nothing.
 */
public class NullProgressMonitor implements ProgressMonitor {

    private static final NullProgressMonitor INSTANCE = new NullProgressMonitor();

    private NullProgressMonitor() {
    }

    public static NullProgressMonitor getInstance() {
        return INSTANCE;
    }

    public void setLabel( String label ) {
    }

    public void setTotalWork( long count ) {
    }

    public void worked( long amount ) {
    }

    public void done() {
    }
}
