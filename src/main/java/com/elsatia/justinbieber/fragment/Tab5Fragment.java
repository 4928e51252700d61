/*
 * Gives WebFragment the fifth tab's name and the URL at index 4 of the current channel list, which
 * must have at least five entries.
 */
package com.elsatia.justinbieber.fragment;

import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.WebApplication;

public class Tab5Fragment extends WebFragment {

    @Override
    protected String onTabName() {
        return getResources().getString(R.string.tab5Name);
    }

    @Override
    protected String onLoadLink() {
        return WebApplication.getCurrentChannel().get(4);
    }
}
