/*
 * Receives taps from MenuAdapter rows, carrying only the tapped NavItem's id.
 */
package app.account.ui.listeners;

public interface MenuItemClickListener {

    /** Called with the NavItem id of the tapped entry. */
    void onItemClick(int id);
}
