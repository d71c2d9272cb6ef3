/*
 * Stand-in for the it.neokree.materialtabs library, which no reachable registry serves: one tab of
 * a MaterialTabHost, shown as its icon. Only the members that the app calls.
 */
package it.neokree.materialtabs;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MaterialTab implements View.OnClickListener {
    final ImageView view;
    private final MaterialTabHost host;
    private MaterialTabListener listener;
    int position;

    MaterialTab(MaterialTabHost host) {
        this.host = host;
        view = new ImageView(host.getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setOnClickListener(this);
    }

    public MaterialTab setIcon(Drawable icon) {
        view.setImageDrawable(icon);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void onClick(View v) {
        MaterialTab previous = host.getSelectedTab();
        if (previous == this) {
            listener.onTabReselected(this);
            return;
        }
        host.setSelectedNavigationItem(position);
        if (previous != null) {
            listener.onTabUnselected(previous);
        }
        listener.onTabSelected(this);
    }
}
