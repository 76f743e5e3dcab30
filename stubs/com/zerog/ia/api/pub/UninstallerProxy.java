/*
 * Stand-in for the installer host's API (the host is not rebuilt here): the uninstaller's view of
 * the host variables.
 */
package com.zerog.ia.api.pub;

import java.util.Map;

public class UninstallerProxy extends InstallerProxy {

    public UninstallerProxy( Map<String, String> variables ) {
        super( variables );
    }
}
