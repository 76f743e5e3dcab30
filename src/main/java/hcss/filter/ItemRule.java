package hcss.filter;

import hcss.common.InstallFilter;
import hcss.common.Installation;
import hcss.common.Project;

/**
 * A rule on the items of one kind, and of one dist where given: whether they are installed, or
 * whether they are unpacked.
 */
abstract class ItemRule implements InstallFilter.Rule {

    private final String _kind;
    private final Installation.Dist _dist;
    private final boolean _value;
    private final boolean _unpack;

    ItemRule( String kind, Installation.Dist dist, boolean value, boolean unpack ) {
        _kind = kind;
        _dist = dist;
        _value = value;
        _unpack = unpack;
    }

    @Override
    public Boolean install( Project project, Project.Module module, Project.Item item ) {
        return _unpack ? null : answer( item );
    }

    @Override
    public Boolean unpack( Project.Item item ) {
        return _unpack ? answer( item ) : null;
    }

    private Boolean answer( Project.Item item ) {
        boolean matches = item != null && item.kind.equals( _kind ) && ( _dist == null || _dist == item.dist );
        return matches ? _value : null;
    }
}
