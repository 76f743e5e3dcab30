package hcss.filter;

/**
 * Test jars are installed iff install.
 */
public class InstallTestItem extends ItemRule {

    public InstallTestItem( boolean install ) {
        super( "test", null, install, false );
    }
}
