/*
 * Answers only a module question (module given, item null), with the configured value for a listed
 * name; otherwise it defers to later rules.
 */
package hcss.filter;

import hcss.common.Project;

import java.util.List;

/**
 * The named modules are installed iff install.
 */
public class InstallModules extends NameRule {

    public InstallModules( List<String> names, boolean install ) {
        super( names, install );
    }

    @Override
    public Boolean install( Project project, Project.Module module, Project.Item item ) {
        return module != null && item == null ? answer( module.name ) : null;
    }
}
