/*
 * Answers install and unpack by asking the rules in the order given and taking the first non-null
 * answer; project and module install decisions are also printed to standard output. With no rules,
 * or none answering, everything is installed and nothing is unpacked.
 */
package hcss.filter;

import hcss.common.InstallFilter;
import hcss.common.Project;

/**
 * Install filter that holds the rules and reports each project and module installed or skipped.
 */
public class CmdLineReportFilter implements InstallFilter {

    private Rule[] _rules = new Rule[0];

    public void setInstallItemFilters( Rule... rules ) {
        _rules = rules;
    }

    public boolean install( Project project, Project.Module module, Project.Item item ) {
        for ( Rule r : _rules ) {
            Boolean b = r.install( project, module, item );
            if ( b != null ) {
                return report( project, module, item, b );
            }
        }
        return report( project, module, item, true );
    }

    private boolean report( Project project, Project.Module module, Project.Item item, boolean install ) {
        if ( item == null ) {
            // Item decisions are not printed; "module  " has two spaces so it is as wide as
            // "project ", lining up names such as "Installing module  p/m".
            String what = module == null ? "project " + project.getName() : "module  " + project.getName() + "/" + module.name;
            System.out.println( ( install ? "Installing " : "Skipping   " ) + what );
        }
        return install;
    }

    public boolean unpack( Project.Item item ) {
        for ( Rule r : _rules ) {
            Boolean b = r.unpack( item );
            if ( b != null ) {
                return b;
            }
        }
        return false;
    }
}
