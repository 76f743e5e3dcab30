package hcss.filter;

import hcss.common.Project;

import java.util.List;

/**
 * The named projects, at any depth, are installed iff install.
 */
public class InstallProjects extends NameRule {

    public InstallProjects( List<String> names, boolean install ) {
        super( names, install );
    }

    @Override
    public Boolean install( Project project, Project.Module module, Project.Item item ) {
        return module == null ? answer( project.getName() ) : null;
    }
}
