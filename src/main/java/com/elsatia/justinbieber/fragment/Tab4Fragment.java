/*
 * Gives WebFragment the fourth tab's name and the URL at index 3 of the current channel list,
 * which must have at least four entries.
 */
package com.elsatia.justinbieber.fragment;

import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.WebApplication;

public class Tab4Fragment extends WebFragment {

    @Override
    protected String onTabName() {
        return getResources().getString(R.string.tab4Name);
    }

    @Override
    protected String onLoadLink() {
        return WebApplication.getCurrentChannel().get(3);
    }
}
