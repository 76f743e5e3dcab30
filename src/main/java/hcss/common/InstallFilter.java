package hcss.common;

/**
 * Decides which projects, modules and items are installed, and which source items are unpacked.
 */
public interface InstallFilter {

    /**
     * One rule of a filter: it answers for what it matches, and null for the rest.
     */
    interface Rule {

        /**
         * @param module null when asked for the project.
         * @param item   null when asked for the project or the module.
         * @return whether it is installed, or null.
         */
        default Boolean install( Project project, Project.Module module, Project.Item item ) {
            return null;
        }

        /**
         * @return whether the installed item is unpacked, or null.
         */
        default Boolean unpack( Project.Item item ) {
            return null;
        }
    }

    /**
     * @param rules rules in order; the first that answers decides.
     */
    void setInstallItemFilters( Rule... rules );

    /**
     * @param module null when asked for the project.
     * @param item   null when asked for the project or the module.
     * @return whether it is installed; true when no rule answers.
     */
    boolean install( Project project, Project.Module module, Project.Item item );

    /**
     * @return whether the item is unpacked; false when no rule answers.
     */
    boolean unpack( Project.Item item );
}
