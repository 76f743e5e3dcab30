package hcss.filter;

import hcss.common.Installation;
import hcss.common.Project;

/**
 * Source items of one dist are installed iff install.
 */
public class InstallSourceItem extends ItemRule {

    public InstallSourceItem( boolean install, Installation.Dist dist ) {
        super( "source", dist, install );
    }

    @Override
    public Boolean install( Project project, Project.Module module, Project.Item item ) {
        return answer( item );
    }
}
