/*
 * Gives WebFragment the third tab's name and the URL at index 2 of the current channel list, which
 * must have at least three entries.
 */
package com.elsatia.justinbieber.fragment;

import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.WebApplication;

public class Tab3Fragment extends WebFragment {

    @Override
    protected String onTabName() {
        return getResources().getString(R.string.tab3Name);
    }

    @Override
    protected String onLoadLink() {
        return WebApplication.getCurrentChannel().get(2);
    }
}
