package hcss.filter;

import hcss.common.Installation;

/**
 * Installed source items of one dist are unpacked into src/ iff unpack.
 */
public class UnpackSourceItem extends ItemRule {

    public UnpackSourceItem( boolean unpack, Installation.Dist dist ) {
        super( "source", dist, unpack, true );
    }
}
