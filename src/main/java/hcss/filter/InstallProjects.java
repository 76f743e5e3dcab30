package hcss.filter;

import hcss.common.InstallFilter;
import hcss.common.Project;

import java.util.List;

/**
 * The named projects, at any depth, are installed iff install.
 */
public class InstallProjects implements InstallFilter.Rule {

    private final List<String> _names;
    private final boolean _install;

    public InstallProjects( List<String> names, boolean install ) {
        _names = names;
        _install = install;
    }

    @Override
    public Boolean install( Project project, Project.Module module, Project.Item item ) {
        return module == null && _names.contains( project.getName() ) ? _install : null;
    }
}
