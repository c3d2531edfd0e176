/*
 * Lists the pages MainActivity switches between; fragments pass one in their arguments as
 * section_number.
 */
package app.data;

/**
 * Pages of MainActivity. The first five follow the drawer order of R.array.sections, because the
 * drawer position indexes values(); the sub-pages come after them.
 */
public enum Section {
    HOME,
    SETTINGS,
    LOG,
    MAP,
    ABOUT,
    LOG_FILTER,
    MAP_LOG,
    MAP_SAVE_POS
}
