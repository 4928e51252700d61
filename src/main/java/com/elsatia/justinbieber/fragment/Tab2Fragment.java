/*
 * Gives WebFragment the second tab's name and the URL at index 1 of the current channel list,
 * which must have at least two entries.
 */
package com.elsatia.justinbieber.fragment;

import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.WebApplication;

public class Tab2Fragment extends WebFragment {

    @Override
    protected String onTabName() {
        return getResources().getString(R.string.tab2Name);
    }

    @Override
    protected String onLoadLink() {
        return WebApplication.getCurrentChannel().get(1);
    }
}
