/*
 * Gives WebFragment the first tab's name and the URL at index 0 of
 * WebApplication.getCurrentChannel(). It also supplies two page scripts: one hides items from
 * other channels, and the other hides a loading box once enough items exist.
 */
package com.elsatia.justinbieber.fragment;

import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.WebApplication;

public class Tab1Fragment extends WebFragment {

    @Override
    protected String onTabName() {
        return getResources().getString(R.string.tab1Name);
    }

    @Override
    protected String onLoadLink() {
        return WebApplication.getCurrentChannel().get(0);
    }

    /**
     * Script hides each compact video item whose byline, lowercased, contains the artist name
     * neither as written nor with spaces removed; e.g. "Ab Cd" checks "ab cd" and "abcd". Items
     * without a byline stay visible.
     */
    @Override
    protected String getOtherScript() {
        String artistName = getResources().getString(R.string.artistName).toLowerCase();
        String artist = "var artist = '" + artistName + "';";
        String artist2 = "var artist2 = '" + artistName.replaceAll(" ", "") + "';";

        return artist + artist2 +
                "var itemRemove = document.getElementsByTagName('ytm-compact-video-renderer');" +
                "for (var i = 0; i < itemRemove.length; i++) {" +
                "    var rTitle = itemRemove[i].getElementsByClassName('compact-media-item-byline small-text');" +
                "    if (rTitle != null && rTitle[0] != null) {" +
                "        var channel = rTitle[0].textContent.trim().toLowerCase();" +
                "        if (!channel.includes(artist) && !channel.includes(artist2)) {" +
                "           itemRemove[i].style.display = 'none';" +
                "        }" +
                "    }" +
                "}";
    }

    /**
     * Hides the first 'vbox' element only when more than 35 item images are on the page; at 35 or
     * fewer nothing changes.
     */
    @Override
    protected String removeVideoSpinner() {
        return " var spinnerbox = document.getElementsByClassName('vbox');" +
                " var videoitem = document.getElementsByClassName('compact-media-item-image');" +
                " if (videoitem.length > 35) {" +
                "     spinnerbox[0].style.display = 'none';" +
                " }";
    }

}
