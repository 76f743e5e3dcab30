package hcss.filter;

import hcss.common.Installation;

/**
 * Source items of one dist are installed iff install.
 */
public class InstallSourceItem extends ItemRule {

    public InstallSourceItem( boolean install, Installation.Dist dist ) {
        super( "source", dist, install, false );
    }
}
