package hcss.filter;

import hcss.common.InstallFilter;

import java.util.List;

/**
 * A rule on named projects or modules.
 */
abstract class NameRule implements InstallFilter.Rule {

    private final List<String> _names;
    private final boolean _install;

    NameRule( List<String> names, boolean install ) {
        _names = names;
        _install = install;
    }

    /**
     * @return the rule's value for a listed name, else null.
     */
    Boolean answer( String name ) {
        return _names.contains( name ) ? _install : null;
    }
}
