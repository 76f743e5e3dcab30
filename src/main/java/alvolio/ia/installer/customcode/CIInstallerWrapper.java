/*
 * Installs a project from a repository into the directory chosen in the installer, then adapts the
 * result to the user's choices. install(InstallerProxy) first copies installer variables into
 * fields. It then runs the repository download and install, appends property lines to
 * installed.properties and, when needed, to the user's hipe.props, and finally renames bin to
 * apps. Each step runs only if the previous one succeeded; a failure is logged through CustomError
 * and sets CI_INSTALLER_WRAPPER_ERROR to 1, while full success sets it to 0. The class is also the
 * ProgressMonitor for the installation, echoing progress to the console and the installer's
 * progress bar through the stored proxy. Uninstall deletes everything in the install directory
 * except jre.
 */
package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import hcss.Installer;
import hcss.common.InstallFilter;
import hcss.common.Installation;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.filter.CmdLineReportFilter;
import hcss.filter.InstallDocItem;
import hcss.filter.InstallProjects;
import hcss.filter.InstallSourceItem;
import hcss.filter.InstallTestItem;
import hcss.filter.UnpackSourceItem;
import hcss.installer.CmdLineDownloadProgressMonitor;
import hcss.installer.InstallationImpl;
import hcss.installer.RepositoryImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * This class wraps the call to the IA installer adapting some HIPE Installer parameters
 * 
 * @see hcss.Installer
 */
public class CIInstallerWrapper extends CustomCodeAction implements ProgressMonitor
{
    private final long TOTAL_TIME_NEEDED = 6 * 1000; // The installation time should be about 6 seconds
    /**
     * Written into installed.properties as the -XX:PermSize value of java.vm.options; it is fixed
     * and not taken from any installer variable.
     */
    private final String permSize = "512m";

    // parameters assigned from IA variables/preferences in method 'readPropsFromInstallerProxy'
    private String userRealseBuildNr;
    private String installDirFullPath; // Fully qualified, includes dir name (e.g. /tmp/foo/hipe)
    private String installParentDir; // Fully qualified, without dir name (e.g. /tmp/foo)
    private String installDir; // Without parent directory path part (e.g. /hipe)
    private String trackNr;
    private String buildNr;
    private String hipeVersion;
    private String projectName;
    private String javaHeapSize;
    private String dbServer;
    private String dbName;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private boolean installSrc;
    private boolean useVersant;
    private String cacheDir = null;

    /**
     * Names handed to the InstallProjects filter in install(); filled by setProjectName, and being
     * a Set it absorbs the duplicate icc names added there.
     */
    Set<String> excludedProjectsSet = new HashSet<String>();

    /**
     * Set at the start of install(InstallerProxy) and used by showProgress, so progress callbacks
     * need it to be assigned first.
     */
    private InstallerProxy ip;
    private UninstallerProxy up;

    public void install(InstallerProxy ip) throws InstallException
    {
        this.ip = ip;

        // Must run before install(), because the filters, cache directory, project name and patch
        // contents all come from the fields it sets.
        readPropsFromInstallerProxy();

        try {
            install();
        }
        catch (Exception e) {
            // The exception is reported and the method returns normally, so the outcome reaches
            // the installer only through the CI_INSTALLER_WRAPPER_ERROR variable.
            createErrorReport(ip, "ERROR installing HIPE - CIB installer threw an exception", e);
            return;
        }

        // Add properties to 'installed.properties' file
        ArrayList<String> patchLst = createInstalledPropsPatchStr();
        // patchPropFile appends, so this adds a block after whatever the installation wrote and
        // creates the file if it is absent.
        File installedPropsFile = new File(installDirFullPath, "installed.properties");
        try {
            patchPropFile(installedPropsFile, patchLst);
        }
        catch (Throwable e) {
            createErrorReport(ip, "ERROR installing HIPE - Error patching '" + installedPropsFile
                    + "'", e);
            return;
        }

        // Add properties to '.hcss/hipe.props' file
        File hipePropsFile = new File(ip.substitute("$USER_HOME$$/$.hcss")
                + File.separatorChar + "hipe.props");
        // hipe.props is appended to only when it already holds java.vm.memory.max with a value
        // other than the chosen heap size; otherwise it is left untouched or not created.
        try {
            if (isPatchinfOFHipePropsNeeded(hipePropsFile)) {
                patchPropFile(hipePropsFile, createHipePropsPatchStr());
            }
        }
        catch (Throwable e) {
            createErrorReport(ip, "ERROR installing HIPE - Error patching '" + hipePropsFile + "'",
                    e);
            return;
        }

        // If everything is fine, move the bin directory
        try {
            // Runs last, so any earlier failure leaves bin where the installation put it.
            moveBinDirectory(new File(installDirFullPath, "bin"), new File(installDirFullPath,
                    "apps"));
        }
        catch (Exception e) {
            createErrorReport(ip, "ERROR installing HIPE - Error moving bin directory", e);
            return;
        }
        // Only reached when the install, both patch steps and the bin move all succeeded.
        ip.setVariable("CI_INSTALLER_WRAPPER_ERROR", "0");
    }

    /**
     * Builds the log text from the header, the message and stack of the throwable, plus the
     * message and stack of its direct cause only; deeper causes are not included.
     */
    private void createErrorReport(InstallerProxy ip, String header, Throwable t)
    {
        System.err.println("\n" + header);
        t.printStackTrace(System.err);
        String log = header + "\n\n";
        log = log + t.getMessage() + "\n";
        for (StackTraceElement ste : t.getStackTrace()) {
            log = log + "\t" + ste.toString() + "\n";
        }

        if (t.getCause() != null) {
            log = log + "Caused by: " + t.getCause().getMessage() + "\n";
            for (StackTraceElement ste : t.getCause().getStackTrace()) {
                log = log + "\t" + ste.toString() + "\n";
            }
        }

        // Create the error
        CustomError customError = (CustomError) ip.getService(CustomError.class);
        // The error is shown under a fixed title with code 97, and the detailed text goes to the
        // log description.
        customError.appendError("ERROR installing HIPE", 97);
        customError.setLogDescription(log);
        customError.log();
        ip.setVariable("CI_INSTALLER_WRAPPER_ERROR", "1");
    }

    /**
     * Points java.home at the installer's JRE and finds where the Installer class was loaded from.
     * It configures filters that install docs, never install test items or test sources, and
     * install main sources only when installSrc is set. It then fetches project metadata with a
     * console monitor and installs with this object as monitor.
     */
    private void install() throws IOException, URISyntaxException
    {
        // Init installer parameters
        System.setProperty("java.home", ip.substitute("$JAVA_HOME$"));
        // The jar or directory holding the Installer class is what InstallationImpl is built from.
        CodeSource source = Installer.class.getProtectionDomain().getCodeSource();
        URL location = source.getLocation();
        File installerFromFile = new File(location.toURI());
        InstallFilter cmdLineInstallFilter = new CmdLineReportFilter();

        // Set the exclude filters for the Filter Items
        InstallDocItem docItemFilter = new InstallDocItem(true);
        InstallSourceItem mainSourceItemFilter = new InstallSourceItem(installSrc, Installation.Dist.MAIN);
        InstallSourceItem testSourceItemFilter = new InstallSourceItem(false, Installation.Dist.TEST);
        InstallTestItem testItemFilter = new InstallTestItem(false);
        UnpackSourceItem mainUnpackSourceItemFilter = new UnpackSourceItem(installSrc, Installation.Dist.MAIN);
        UnpackSourceItem testUnpackSourceItemFilter = new UnpackSourceItem(false, Installation.Dist.TEST);
        InstallProjects projectsFilter = new InstallProjects(new ArrayList<String>(
                excludedProjectsSet), false);
        cmdLineInstallFilter.setInstallItemFilters(docItemFilter, testItemFilter,
                mainSourceItemFilter, testSourceItemFilter, mainUnpackSourceItemFilter,
                testUnpackSourceItemFilter, projectsFilter);

        // cacheDir stays null unless advanced installation was chosen.
        Repository repository = new RepositoryImpl(cacheDir);

        // download information from server
        ProgressMonitor topMonitor = new CmdLineDownloadProgressMonitor("Connect repositories",
                CmdLineDownloadProgressMonitor.Unit.KB);
        repository.setProgressMonitor(topMonitor);
        topMonitor.setLabel("Downloading project information");
        Project project = repository.getProject(projectName, trackNr, buildNr);
        topMonitor.setLabel("Downloaded all project information");
        topMonitor.done();
        repository.setProgressMonitor(null);

        // create the installer
        ProgressMonitor monitor = this;
        InstallationImpl installation = new InstallationImpl(installerFromFile);
        installation.setProgressMonitor(monitor);
        installation.setInstallFilter(cmdLineInstallFilter);

        // Invoke Installation
        installation.install(project, new File(installParentDir), installDir);

        monitor.setLabel("Installation complete");
        monitor.done();
    }

    /**
     * Read installer proxy parameters
     */
    private void readPropsFromInstallerProxy()
    {
        // User chosen properties
        userRealseBuildNr = ip.substitute("$USER_RELEASE_BUILD_NR_NO_SPACE$");

        // Directories
        installDirFullPath = ip.substitute("$USER_INSTALL_DIR$");

        // Splits at the last separator, e.g. "/tmp/foo/hipe" gives installParentDir "/tmp/foo" and
        // installDir "hipe". The path must contain a separator, since lastIndexOf returning -1
        // makes substring(0, -1) throw.
        installParentDir = installDirFullPath.substring(0,
                installDirFullPath.lastIndexOf(File.separatorChar));
        installDir = installDirFullPath.substring(installDirFullPath
                .lastIndexOf(File.separatorChar) + 1);

        trackNr = ip.substitute("$TRACK_NR$");
        buildNr = ip.substitute("$BUILD_NR$");
        hipeVersion = ip.substitute("$HIPE_VERSION$");

        String installFeatures = ip.substitute("$CHOSEN_INSTALL_FEATURE_LIST$");

        // Advanced mode is detected from either the GUI flag "1" or the console install type text,
        // so both front ends are covered.
        boolean advancedInstall = ip.substitute("$ADVANCED_INSTALLATION$").equals("1")
                || ip.substitute("$CONSOLE_INSTALLATION_TYPE$").indexOf("Advanced Installation") >= 0;
        if (advancedInstall) {
            cacheDir = stripQuotes(ip.substitute("$REPOSITORY_DIR$"));
        }

        setProjectName(installFeatures, advancedInstall);

        installSrc = ip.substitute("$SOURCE_CODE$").equals("1");
        // From 'Configure Versant' assigned to the '$CONFIGURE_VERSANT$' variable
        // From below 'RunScriptAction': assigned to the '$USE_VERSANT_YES$' variable

        useVersant = ip.substitute("$USE_VERSANT_YES$").equals("1")
                || ip.substitute("$CONFIGURE_VERSANT$").indexOf("Yes") >= 0;
        // Stored without surrounding quotes; the same string is written as java.vm.memory.max and
        // compared with the value in hipe.props.
        javaHeapSize = stripQuotes(ip.substitute("$JAVA_HEAP_SIZE_MB$"));

        dbServer = stripQuotes(ip.substitute("$USER_VERSANT_SERVER$"));
        dbName = stripQuotes(ip.substitute("$USER_VERSANT_DATABASE$"));

        // Empty values are later skipped by setProxySettings, so unset proxy fields do not become
        // system properties.
        proxyHost = ip.substitute("$PROXY_HOST$");
        proxyPort = ip.substitute("$PROXY_PORT$");

        proxyUser = ip.substitute("$PROXY_USER$");
        proxyPassword = ip.substitute("$PROXY_PASSWORD$");

        // Applied before install() runs, and as JVM-wide system properties they stay set for the
        // rest of the process.
        setProxySettings();
    }

    /**
     * Initialize Java proxy settings according to HIPE installer proxy server settings.
     */
    private void setProxySettings()
    {
        // Each property is set only when non-empty; otherwise any value already present in the
        // system properties is kept.
        if (proxyHost != null && !proxyHost.equals(""))
            System.getProperties().put("proxyHost", proxyHost);
        if (proxyPort != null && !proxyPort.equals(""))
            System.getProperties().put("proxyPort", proxyPort);
        if (proxyUser != null && !proxyUser.equals(""))
            System.getProperties().put("proxyUser", proxyUser);
        if (proxyPassword != null && !proxyPassword.equals(""))
            System.getProperties().put("proxyPassword", proxyPassword);
    }

    /**
     * Removes at most one leading and one trailing double quote, each independently: "\"512\""
     * becomes "512" and "\"abc" becomes "abc". Strings of two characters or fewer, such as "\"\"",
     * are returned unchanged.
     */
    private String stripQuotes(String str)
    {
        if (str.length() <= 2)
            return str;

        if (str.charAt(0) == '\"')
            str = str.substring(1);

        if (str.charAt(str.length() - 1) == '\"')
            str = str.substring(0, str.length() - 1);

        return str;
    }

    private ArrayList<String> createInstalledPropsPatchStr()
    {
        ArrayList<String> patchLst = new ArrayList<String>();

        // Any build label containing "RC" turns the release check off; all other labels turn it
        // on.
        if (userRealseBuildNr.indexOf("RC") >= 0) {
            patchLst.add("hcss.hipe.release.check=false");
        }
        else {
            patchLst.add("hcss.hipe.release.check=true");
        }

        // The ${...} placeholders are written literally and expanded by whatever reads
        // installed.properties.
        patchLst.add("hcss.interpreter.python.path={${var.hcss.dir}/data/,${var.hcss.dir}/scripts/}");
        patchLst.add("var.pcss.dir=${var.hcss.dir}");
        patchLst.add("spire.build=file:${var.hcss.dir}");
        patchLst.add("var.hifi.dir=${var.hcss.dir}");
        patchLst.add("hcss.hipe.windowTitle=HIPE");
        patchLst.add("hcss.hipe.welcomeSubtitle=<font color='#ff0000' size='+1'>HIPE Version: "
                + userRealseBuildNr + "</font>");
        patchLst.add("hcss.hipe.version=" + hipeVersion);
        patchLst.add("java.vm.memory.max=" + javaHeapSize);
        patchLst.add("java.vm.options=-XX:PermSize=" + permSize);

        // if any cache directory change is needed
        if (this.cacheDir != null) {
            String fullRepositoryPath = cacheDir;
            // Backslashes are doubled on Windows because the properties format treats a backslash
            // as an escape; "C:\cache" is written as "C:\\cache" so that loading yields the
            // original path.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                fullRepositoryPath = fullRepositoryPath.replace("\\", "\\\\");
            }
            patchLst.add("ia_installer.cacheDir=" + fullRepositoryPath);
        }

        // With server "host" and name "mydb", this writes var.database.server=@host and
        // var.database.devel=mydb${var.database.server}, which becomes mydb@host once the
        // placeholder is expanded.
        if (useVersant) {
            patchLst.add("var.database.server=@" + dbServer);
            patchLst.add("var.database.devel=" + dbName + "${var.database.server}");
        }

        return patchLst;
    }

    /*
     * Returns true iff the hipe.props file exists, already contains the heap size property and
     * its saved value differs from the chosen one.
     */
    private boolean isPatchinfOFHipePropsNeeded(File hipeProps) throws FileNotFoundException,
            IOException
    {
        // A missing file yields false, so no hipe.props is ever created here.
        if (hipeProps.exists()) {
            Properties props = new Properties();
            FileInputStream in = new FileInputStream(hipeProps);
            props.load(in);
            in.close();
            String propName = "java.vm.memory.max";
            // If the key is absent the method also returns false, even though the heap size
            // differs from the default.
            if (props.containsKey(propName)) {
                String savedValue = props.getProperty(propName);
                String chosenValue = this.javaHeapSize;
                if (savedValue.equals(chosenValue)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private ArrayList<String> createHipePropsPatchStr()
    {
        ArrayList<String> patchLst = new ArrayList<String>();
        patchLst.add("java.vm.memory.max=" + javaHeapSize);
        return patchLst;
    }

    /**
     * Four core projects are always excluded. Instrument projects are excluded when their name is
     * not a substring of the chosen feature list; for a list containing only "PACS", the hifi and
     * spire dp and icc projects are dropped. Outside advanced mode both icc projects are excluded
     * whatever was chosen. The project name is always "hcss".
     */
    private void setProjectName(String installFeatures, boolean advancedInstall)
    {
        // Depending on features chosen, exclude the project directories
        // which are not needed

        excludedProjectsSet.add("hcss.apps");
        excludedProjectsSet.add("hcss.services");
        excludedProjectsSet.add("hcss.hscops");
        excludedProjectsSet.add("ext.hscops");

        if (installFeatures.indexOf("HIFI") < 0) {
            excludedProjectsSet.add("hcss.dp.hifi");
            excludedProjectsSet.add("hcss.icc.hifi");
        }
        if (installFeatures.indexOf("PACS") < 0) {
            excludedProjectsSet.add("hcss.dp.pacs");
        }
        if (installFeatures.indexOf("SPIRE") < 0) {
            excludedProjectsSet.add("hcss.dp.spire");
            excludedProjectsSet.add("hcss.icc.spire");
        }

        // in advanced installation 'icc' projects are separately
        // downloaded/installed according to HIFI/SPIRE selection
        if (!advancedInstall) {
            excludedProjectsSet.add("hcss.icc.spire");
            excludedProjectsSet.add("hcss.icc.hifi");
        }

        projectName = "hcss";
    }

    /*
     * Append new lines to a properties file
     */

    private void patchPropFile(File pfile, ArrayList<String> proplst) throws IOException
    {
        // Opened in append mode, so each call adds a new marker-bounded block; when the file is
        // read with java.util.Properties, a key repeated in a later block overrides the earlier
        // value.
        BufferedWriter bw = new BufferedWriter(new FileWriter(pfile, true));

        bw.write("#### Patched by the User Installer (CIInstallerWrapper) on " + new Date()
                + " ####");
        bw.newLine();

        for (String str : proplst) {
            bw.write(str);
            bw.newLine();
        }

        bw.write("#### End of patch by User Installer (CIInstallerWrapper) ####");
        bw.newLine();
        bw.flush();
        bw.close();
    }

    /*
     * Deletes everything in the install directory except the 'jre' directory.
     */
    public void uninstall(UninstallerProxy up) throws InstallException
    {
        // Entries other than jre are deleted recursively; deleteDir's result is ignored, so a
        // failure is only printed and the remaining entries are still processed.
        this.up = up;

        installDirFullPath = this.up.substitute("$USER_INSTALL_DIR$");

        File installDir = new File(installDirFullPath);
        for (String entrystr : installDir.list()) {
            if (!(entrystr.equals("jre"))) {
                deleteDir(new File(installDir, entrystr));
            }
        }
    }

    /*
     * Delete a directory recursively
     */
    private boolean deleteDir(File dir)
    {
        // Deletes depth-first so each directory is empty before its own delete; at the first
        // failure it prints the path and returns false, leaving the remaining entries in place.
        if (dir.isDirectory()) {
            for (String entry : dir.list()) {
                File fileToDelete = new File(dir, entry);
                boolean success = deleteDir(fileToDelete);
                if (!success) {
                    System.err.println("Failed deleting " + fileToDelete.toString());
                    return false;
                }
            }
        }
        boolean dirSuccess = dir.delete();
        if (!dirSuccess) {
            System.err.println("Failed deleting " + dir.toString());
            return false;
        }
        return dirSuccess;
    }

    /**
     * This method is invoked prior to installation to determine the time it will take. The time is
     * used to update the incremental progress bar.
     */
    public long getEstimatedTimeToInstall(InstallerProxy proxy)
    {
        // A fixed value; it does not depend on the chosen features.
        return TOTAL_TIME_NEEDED;
    }

    /**
     * This method returns the uninstall status message
     */
    public String getUninstallStatusMessage()
    {
        return "CIInstallerWrapper";
    }

    /**
     * This method returns the install status message
     */
    public String getInstallStatusMessage()
    {
        return "CIInstallerWrapper";
    }

    // Download and install progress methods
    private static char DEL = 8;
    /**
     * Shown as the console line and, after stripping any "[n]" prefix, as the installer's status
     * text.
     */
    private String _label = "Downloading and installing";
    /**
     * _work counts units done since the last setTotalWork, out of _workTotal; _precentDone is the
     * last percentage drawn, from 0 to 100.
     */
    private long _work;
    private long _workTotal;
    private long _precentDone;

    /**
     * Forces the counters to completion, erases the four-character percent field and redraws it as
     * "100%" before ending the line.
     */
    public void done()
    {
        _work = _workTotal;
        _precentDone = 100;
        backspace(4);
        printWork();
        System.out.println();
    }

    /**
     * The label and amounts are ignored and the same monitor is returned, so nested tasks share
     * one set of counters and one display.
     */
    public ProgressMonitor newChild(String label, long workToDo, long totalWork)
    {
        return this;
    }

    /**
     * Labels over 74 characters are cut to the first 20, then "...", then the last 51, which is
     * exactly 74; a 100-character label keeps characters 0-19 and 49-99.
     */
    public void setLabel(String label)
    {
        System.out.println();
        if (label == null) {
            label = "Progress";
        }

        if (label.length() > 74) {
            label = label.substring(0, 20) + "..." + label.substring(label.length() - (74 - 20 - 3));
        }
        _label = label;
        printLabel();
        printWork();
    }

    /**
     * Resets the counters for a new task; later calls to worked divide by this value, so it must
     * be non-zero before work is reported.
     */
    public void setTotalWork(long count)
    {
        _workTotal = count;
        _work = 0;
        _precentDone = 0;
    }

    /**
     * Percent is integer division: with a total of 400, reaching 3 units gives 0 and no redraw,
     * and 4 units gives 1 and redraws. Non-positive amounts are ignored.
     */
    public void worked(long amount)
    {
        if (amount <= 0) {
            return;
        }
        _work += amount;

        final long newPrecentDone = _work * 100 / _workTotal;
        if (newPrecentDone - _precentDone < 1) {
            return;
        }

        _precentDone = newPrecentDone;

        backspace(4);
        printWork();
    }

    private void printLabel()
    {
        // Padding to 74 columns plus a space puts the percent field in a fixed column, where
        // backspace(4) can erase exactly it.
        System.out.printf("%-74s ", _label);
        showProgress();
    }

    private void printWork()
    {
        // Three digits plus "%" is four characters, matching the backspace(4) calls in done and
        // worked.
        System.out.printf("%3d%%", _precentDone);
        showProgress();
    }

    /**
     * Every console redraw also updates the installer's progress bar and status text, using the
     * stored proxy.
     */
    private void showProgress()
    {
        // update the progress bar
        ip.setProgressPercentage(_precentDone);

        String label = _label;
        // remove the prefix like "[3] "
        if (label.indexOf("]") >= 0) {
            // Drops everything up to the first "]", so "[3] Copying" becomes " Copying", keeping
            // the leading space.
            label = label.substring(label.indexOf("]") + 1);
        }

        ip.setProgressStatusText(label);
    }

    private void backspace(final int nr)
    {
        for (int i = 0; i < nr; i++) {
            // DEL holds character 8, the ASCII backspace, which moves the cursor back one column
            // on consoles that honour it.
            System.out.print(DEL);
        }
    }

    /**
     * Move the bin directory to the apps directory and recreate the bin directory empty.
     * 
     * @param _bin
     * @param _apps
     * @throws InstallationException
     */
    private void moveBinDirectory(final File _bin, final File _apps) throws InstallationException
    {
        // The bin directory must exist; otherwise the move is abandoned before any change is made.
        if (!_bin.exists() || !_bin.isDirectory()) {
            System.err.println("ERROR moving '" + _bin + "' to '" + _apps + "'");
            System.err.println("Directory '" + _bin + "' does not exist");
            throw new InstallationException("Directory '" + _bin + "' does not exist");
        }

        // Rename the actual 'bin' directory to apps
        if (_bin.renameTo(_apps)) {
            // File.renameTo reports failure by returning false, so that result is turned into an
            // exception for install to report.
            System.out.println("Success renaming bin directory from: '" + _bin.toString() + "' to: '"
                    + _apps.toString() + "'");
        }
        else {
            System.err.println("ERROR renaming bin directory from '" + _bin.toString() + "' to '"
                    + _apps.toString() + "'");
            throw new InstallationException("ERROR renaming bin directory from '" + _bin.toString()
                    + "' to '" + _apps.toString() + "'");
        }

        // Recreate the bin directory empty
        if (_bin.mkdir()) {
            // bin is recreated at its original path as a new, empty directory after its contents
            // have moved to apps.
            System.out.println("Directory '" + _bin + "' recreated empty");
        }
        else {
            System.err.println("ERROR recreating directory '" + _bin + "' empty");
            throw new InstallationException("ERROR recreating directory '" + _bin + "' empty");
        }
    }

    /**
     * Checked exception thrown only by moveBinDirectory and caught by the general Exception
     * handler in install(InstallerProxy).
     */
    private class InstallationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public InstallationException(String string)
        {
            super(string);
        }
    }
}
