/*
 * Stand-in for the it.neokree.materialtabs library, which no reachable registry serves: the
 * callbacks of a tab strip. Only the members that the app calls.
 */
package it.neokree.materialtabs;

public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
