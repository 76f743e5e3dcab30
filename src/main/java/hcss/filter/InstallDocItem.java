package hcss.filter;

import hcss.common.Project;

/**
 * Doc items are installed iff install.
 */
public class InstallDocItem extends ItemRule {

    public InstallDocItem( boolean install ) {
        super( "doc", null, install );
    }

    @Override
    public Boolean install( Project project, Project.Module module, Project.Item item ) {
        return answer( item );
    }
}
