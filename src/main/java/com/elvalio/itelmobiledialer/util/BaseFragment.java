package com.elvalio.itelmobiledialer.util;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A tab's fragment that loads its data only once it is on screen: its view exists and the pager
 * shows it.
 */
public abstract class BaseFragment extends Fragment {
    private boolean viewCreated;
    private boolean loaded;

    /** Starts loading what the fragment shows. */
    public abstract void loadData();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        loadIfShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        loadIfShown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a new view loads again
        viewCreated = loaded = false;
    }

    private void loadIfShown() {
        if (viewCreated && getUserVisibleHint() && !loaded) {
            loaded = true;
            loadData();
        }
    }
}
