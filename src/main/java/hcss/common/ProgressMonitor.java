package hcss.common;

/**
 * Receives the progress of a download or an installation.
 */
public interface ProgressMonitor {

    /**
     * @param label what is being done now.
     */
    void setLabel( String label );

    /**
     * @param count the amount of work to do; resets the work done.
     */
    void setTotalWork( long count );

    /**
     * @param amount work done since the last call.
     */
    void worked( long amount );

    /**
     * All work is done.
     */
    void done();
}
