package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ExpandableLayout library (not served): a panel that shows its content when
 * expanded and hides it when collapsed (no animation). It starts collapsed.
 */
public class ExpandableLayout extends FrameLayout {
    private boolean expanded;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        setVisibility(expanded ? VISIBLE : GONE);
    }
}
