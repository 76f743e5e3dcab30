/*
 * Stand-in for the installer host's API (the host is not rebuilt here).
 */
package com.zerog.ia.api.pub;

public class InstallerResources {

    private final InstallerProxy _ip;

    InstallerResources( InstallerProxy ip ) {
        _ip = ip;
    }

    /**
     * Sets USER_INSTALL_DIR.
     */
    public void setInstallDirectory( String dir ) {
        _ip.setVariable( "USER_INSTALL_DIR", dir );
    }
}
