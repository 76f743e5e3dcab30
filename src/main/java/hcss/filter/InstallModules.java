package hcss.filter;

import hcss.common.InstallFilter;
import hcss.common.Project;

import java.util.List;

/**
 * The named modules are installed iff install.
 */
public class InstallModules implements InstallFilter.Rule {

    private final List<String> _names;
    private final boolean _install;

    public InstallModules( List<String> names, boolean install ) {
        _names = names;
        _install = install;
    }

    @Override
    public Boolean install( Project project, Project.Module module, Project.Item item ) {
        return module != null && item == null && _names.contains( module.name ) ? _install : null;
    }
}
