/*
 * Base fragment whose subclasses must handle visibility and page scroll-state changes.
 */
package com.TelbeRa.app;

import androidx.fragment.app.Fragment;

public abstract class CAFragment extends Fragment {
    public abstract void setVisibility(boolean isVisibleToUser);
    public abstract void pageScrollStateChanged();
}
