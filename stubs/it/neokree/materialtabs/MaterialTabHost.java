/*
 * Stand-in for the it.neokree.materialtabs library, which no reachable registry serves: a row of
 * tabs, one icon each; the selected tab is shown fully opaque, the others faded. Only the members
 * that the app calls.
 */
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<>();
    private int selected = 0;

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(this);
    }

    public void addTab(MaterialTab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view);
        tab.view.setAlpha(tab.position == selected ? 1f : 0.5f);
    }

    public void setSelectedNavigationItem(int position) {
        selected = position;
        for (MaterialTab tab : tabs) {
            tab.view.setAlpha(tab.position == position ? 1f : 0.5f);
        }
    }

    MaterialTab getSelectedTab() {
        return selected >= 0 && selected < tabs.size() ? tabs.get(selected) : null;
    }
}
