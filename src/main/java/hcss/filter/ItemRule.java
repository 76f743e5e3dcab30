package hcss.filter;

import hcss.common.InstallFilter;
import hcss.common.Installation;
import hcss.common.Project;

/**
 * A rule on the items of one kind, and of one dist where given.
 */
abstract class ItemRule implements InstallFilter.Rule {

    private final String _kind;
    private final Installation.Dist _dist;
    private final boolean _value;

    ItemRule( String kind, Installation.Dist dist, boolean value ) {
        _kind = kind;
        _dist = dist;
        _value = value;
    }

    /**
     * @return the rule's value for a matching item, else null.
     */
    Boolean answer( Project.Item item ) {
        boolean matches = item != null && item.kind.equals( _kind ) && ( _dist == null || _dist == item.dist );
        return matches ? _value : null;
    }
}
