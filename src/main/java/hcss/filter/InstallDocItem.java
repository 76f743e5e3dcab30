package hcss.filter;

/**
 * Doc items are installed iff install.
 */
public class InstallDocItem extends ItemRule {

    public InstallDocItem( boolean install ) {
        super( "doc", null, install, false );
    }
}
