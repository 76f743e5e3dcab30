package hcss.filter;

import hcss.common.Project;

/**
 * Test jars are installed iff install.
 */
public class InstallTestItem extends ItemRule {

    public InstallTestItem( boolean install ) {
        super( "test", null, install );
    }

    @Override
    public Boolean install( Project project, Project.Module module, Project.Item item ) {
        return answer( item );
    }
}
