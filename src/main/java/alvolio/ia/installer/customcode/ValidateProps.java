/*
 * Runs as an installer action that prepares installer variables from earlier installations and
 * then cleans up the user's property files. It first proposes an install directory derived from a
 * registered component location. It then copies selected settings from a previous installation's
 * properties file and the heap maximum from the user's hipe.props into installer variables.
 * Finally it checks three files in the user's .hcss folder for keys that must not appear there;
 * for each affected file, a modal dialog offers to back it up and rewrite it without those keys,
 * or to quit.
 */
package alvolio.ia.installer.customcode;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

public class ValidateProps extends CustomCodeAction {
	
	@Override
	public void install(InstallerProxy ip) throws InstallException {
		// Patching runs last, so anything read from hipe.props in the second step comes from the
		// file before any invalid keys are removed.
		setProposedInstallDir(ip);
		readPropsFromPreviousInstallation(ip);
		patchInvalidProps(ip);
	}
	
	/*
	 * Check if any of the property files for hipe contain any of the properties that must not be specified there
	 */
	private void patchInvalidProps(InstallerProxy ip) {
		// Maps each target file to the keys that must be removed from it; only user.props also
		// forbids the two JVM memory keys.
		HashMap<File, String[]> filePropMap = new HashMap<File, String[]>();
		
		String USER_PROPS_DIR = ip.substitute("$USER_HOME$$/$.hcss");
		//file, props..
		filePropMap.put(new File(USER_PROPS_DIR + File.separatorChar + "user.props"),
						new String[] {"var.hcss.dir",
									"var.database.server",
									"var.database.devel",
									"hcss.interpreter.python.path",
									"hcss.interpreter.python.home",
									"var.pcss.dir",
									"spire.build",
									"var.hifi.dir",
									"java.vm.memory.min",
									"java.vm.memory.max"});

		filePropMap.put(new File(USER_PROPS_DIR + File.separatorChar + "jide.props"),
						new String[] {"var.hcss.dir",
									"var.database.server",
									"var.database.devel",
									"hcss.interpreter.python.path",
									"hcss.interpreter.python.home",
									"var.pcss.dir",
									"spire.build",
									"var.hifi.dir"});

		filePropMap.put(new File(USER_PROPS_DIR + File.separatorChar + "hipe.props"),
						new String[] {"var.hcss.dir",
									"var.database.server",
									"var.database.devel",
									"hcss.interpreter.python.path",
									"hcss.interpreter.python.home",
									"var.pcss.dir",
									"spire.build",
									"var.hifi.dir"});
		
		// HashMap iteration order is unspecified, so the order in which files are checked and
		// dialogs appear is not fixed.
		Set<File> trgFiles = filePropMap.keySet();
		for (File trgFile : trgFiles) {
		    try {
				Properties props = new Properties();
				//check if trgFile exists
				if (trgFile.exists()) {
					FileInputStream in = new FileInputStream(trgFile);
					props.load(in);
					in.close();
					boolean apply = false;
					String msg = "";
					String suppProps = "";
					// Keys match exactly and case-sensitively; each one found is appended to msg
					// with a trailing ", " and removed only from the in-memory copy.
					for (String propName : filePropMap.get(trgFile)) {
						if (props.get(propName)!=null) {
		    				msg += propName + ", ";
		    				apply = true;
		    				props.remove(propName);
						}
					}
					
					if (apply) {
						// Drops the final ", ", e.g. "spire.build, var.hifi.dir, " becomes
						// "spire.build, var.hifi.dir"; apply being true guarantees msg holds at
						// least one entry, so the length is at least 2.
						suppProps = msg.substring(0, msg.length() - 2);
						// Keeps the text after the last separator, i.e. the bare file name such as
						// hipe.props.
						String filename = trgFile.getAbsolutePath().substring(trgFile.getAbsolutePath().lastIndexOf(File.separatorChar)+1);
						// The suffix is the current time in milliseconds, so repeated runs produce
						// differently named backups.
						String backupFileName = trgFile.getAbsolutePath() + ".back." + new Date().getTime();
						ZGStandardDialog zgd = new ZGStandardDialog("Error in configuration: " + filename,
										"An error in the configuration file "  + filename + " has been found!",
										"In the file: " + trgFile.getAbsolutePath() + " the folowing invalid properties were found: " + suppProps + ". "
										+ "You should not specify these properties in this file. "
										+ "You can choose to take backup of this file with the name: " + backupFileName + " and rewrite the original file omitting the invalid properties"
										+ " or quit the installation");
						zgd.setAlertLevel(1);
						zgd.setDefaultButtonLabel("Accept");
						zgd.setCancelButtonLabel("Quit");
						zgd.setCancelButtonVisible(true);
						// Being modal, setVisible blocks until a button is pressed, so
						// getLastButtonPressed is read only after the user has chosen.
						zgd.setModal(true);	
						zgd.setVisible(true);
						
						// 1 is the default ("Accept") button
						if (zgd.getLastButtonPressed() != 1) {
							// Any result other than 1 aborts the installation.
							ip.abortInstallation(0);
						}
						//now do apply patching which is: backup original file and overwrite it with the new
						File backupFile = new File(backupFileName);
						FileInputStream fis  = new FileInputStream(trgFile);
						FileOutputStream fos  = new FileOutputStream(backupFile);
						byte[] buf = new byte[1024 * 4];
						int i = 0;
						while ((i = fis.read(buf)) != -1) {
							fos.write(buf, 0, i);
						}
						fis.close();
						fos.close();
						//write the new
						FileOutputStream out = new FileOutputStream(trgFile);
						// store writes only the remaining keys, preceded by this comment line and
						// a timestamp comment.
						props.store(out, "property file was written by the hipe installer");
						out.close();
					}
				}
		    }
			catch(FileNotFoundException e) {
				// A read or write failure is printed, and the loop carries on with the next file.
				e.printStackTrace(System.out);
			}
			catch(IOException e1) {
				e1.printStackTrace(System.out);
			}
	    }
	}

	/**
	 * Derives the proposal by stripping the last two path elements from the registered location,
	 * e.g. "/opt/inst/old/comp" gives componentDir "/opt/inst/old", instanceRoot "/opt/inst" and
	 * the proposal "/opt/inst/hipe_v" plus the build number.
	 */
	private void setProposedInstallDir(InstallerProxy ip) {
		//
		//obtain the install dir proposal from the registered component location
		//
		InstallerResources ir = (InstallerResources) ip.getService(InstallerResources.class);
		try {
			String componentLocations = ip.substitute("$REG_COMPONENT_LOCATIONS$");
			String installNr = ip.substitute("$USER_RELEASE_BUILD_NR_NO_SPACE$");
			// With an empty or null location nothing is proposed, and the installer's directory is
			// left as it was.
			if (componentLocations != null && !componentLocations.equals("")) {
				String componentDir = componentLocations.substring(0, componentLocations.lastIndexOf(File.separatorChar));
				String instanceRoot =  componentDir.substring(0, componentDir.lastIndexOf(File.separatorChar));
				String proposedInstallDir = instanceRoot + File.separatorChar + "hipe_v" + installNr;
				// The same value is kept as old.install.dir and set as the installer's install
				// directory.
				ip.setVariable("old.install.dir", proposedInstallDir);
				ir.setInstallDirectory(proposedInstallDir);
			}
		}
		catch(Exception e) {
			 // A location with fewer than two separators makes lastIndexOf return -1 and substring
			 // throw; the error is only printed.
			 e.printStackTrace(System.out);
		}
	}


	private void readPropsFromPreviousInstallation(InstallerProxy ip) {
		try {
			// Of the keys in this file, only four are copied into installer variables, each after
			// variable substitution; all others are ignored.
			File f = new File(ip.substitute("$PROPERTIES_FILE_LOCATION$"));
	
			if (f.exists()) {
				
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(f);
				p.load(in);
				in.close();
				Enumeration<?> ennum = p.keys();
				while (ennum.hasMoreElements()) {
					// Keys loaded by Properties.load are always Strings, so this cast holds.
					String propName = (String) ennum.nextElement();
					String value = p.getProperty(propName);
					if (propName.equals("var.hcss.dir")) {
						ip.setVariable(propName, ip.substitute(value));
					}
					else if (propName.equals("var.database.server")) {
						value = ip.substitute(value);
						// Strips a leading '@': "@dbhost" gives "dbhost", and a lone "@" becomes
						// "localhost"; an '@' at any other position is kept.
						if (value.indexOf('@') == 0) {
							if(value.length() > 1) {
							    value = value.substring(1);
							}
							else {
							    value = "localhost";
							}
						}
						ip.setVariable(propName, value);
					}
					else if (propName.equals("var.database.devel")) {
						value = ip.substitute(value);
						// Cuts at the first '$' unless it is the first character: "devel$x" gives
						// "devel", while "$x" is kept whole.
						if (value.indexOf('$') > 0) {
						    value = value.substring(0,value.indexOf('$'));
						}
						ip.setVariable(propName, value);
					}
					else if (propName.equals("ia_installer.cacheDir")) {
						ip.setVariable(propName, ip.substitute(value));
					}
				}
			}
			
			// hipe.props is read whether or not the previous-installation file existed.
			f = new File(ip.substitute("$USER_HOME$$/$.hcss") + File.separatorChar + "hipe.props");
			if (f.exists()) {

				Properties p = new Properties();
				FileInputStream in = new FileInputStream(f);
				p.load(in);
				in.close();

				String key = "java.vm.memory.max";
				if (p.containsKey(key)) {

					// Preselection 4 is set false first; the chain below sets it true again only
					// for 851 to 1250 MB.
					ip.setVariable("HEAP_SIZE_PRESELECTION_4", "false");

					String value = p.getProperty(key).trim();
					// All non-digits are discarded, so "1024m" gives 1024; a "g" unit counts in
					// gigabytes, so "2g" gives 2048.
					long mb = Long.parseLong(value.replaceAll("[^0-9]",""));
					if (value.toLowerCase().endsWith("g")) {
						mb *= 1024;
					}

					// e.g. 2048 gives "2048m" and 2147483648 bytes; mb is a long, so the
					// multiplication does not overflow int.
					ip.setVariable("$JAVA_HEAP_SIZE_MB$", mb + "m");
					ip.setVariable("$JAVA_HEAP_SIZE$", String.valueOf(mb*1024*1024));


					// The bounds are inclusive and exactly one bucket is set true: 1024 fails the
					// 850 test and passes the 1250 test, selecting 4; anything above 7500 selects
					// 12.
					if (mb <= 350) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_1", "true");
					} else if (mb <= 650) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_2", "true");
					} else if (mb <= 850) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_3", "true");
					} else if (mb <= 1250) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_4", "true");
					} else if (mb <= 1700) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_5", "true");
					} else if (mb <= 2500) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_6", "true");
					} else if (mb <= 3500) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_7", "true");
					} else if (mb <= 4500) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_8", "true");
					} else if (mb <= 5500) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_9", "true");
					} else if (mb <= 6500) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_10", "true");
					} else if (mb <= 7500) {
						ip.setVariable("HEAP_SIZE_PRESELECTION_11", "true");
					} else {
						ip.setVariable("HEAP_SIZE_PRESELECTION_12", "true");
					}
				}
			}
		}
		catch(FileNotFoundException e) {
			e.printStackTrace(System.out);
		}
		catch(IOException e1) {
			e1.printStackTrace(System.out);
		}
		catch(NumberFormatException e2) {
			// A value with no digits leaves an empty string for parseLong; the error lands here
			// after preselection 4 was cleared and before any heap variable is set.
			e2.printStackTrace(System.out);
		}
	}

	/**
	 * Nothing is undone on uninstall, so backups and rewritten property files remain.
	 */
	public void uninstall(UninstallerProxy up)
			throws InstallException {
	}

	@Override
	public String getUninstallStatusMessage() {
		// Install and uninstall report the same fixed label.
		return "ValidateProps";
	}

	@Override
	public String getInstallStatusMessage() {
		return "ValidateProps";
	}
}
