/*
 * Stand-in for the installer host's API (the host is not rebuilt here): the base class of a
 * custom-code action, as the actions of this project call it.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

    public abstract void install( InstallerProxy ip ) throws InstallException;

    public abstract void uninstall( UninstallerProxy up ) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
