/*
 * Builds a pager whose six pages come from one fixed fragment array, titles them from a parallel
 * array of string ids, and ties the tab strip to the pager. The options menu has one item, which
 * opens the music player. A back press goes first to the page in view when that page is a
 * WebFragment. The screen closes only if that page declines the press.
 */
package com.elsatia.justinbieber;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elsatia.justinbieber.fragment.PlaylistFragment;
import com.elsatia.justinbieber.fragment.Tab1Fragment;
import com.elsatia.justinbieber.fragment.Tab2Fragment;
import com.elsatia.justinbieber.fragment.Tab3Fragment;
import com.elsatia.justinbieber.fragment.Tab4Fragment;
import com.elsatia.justinbieber.fragment.Tab5Fragment;
import com.elsatia.justinbieber.fragment.WebFragment;
import com.elsatia.justinbieber.music.MusicPlayer;
import com.google.android.material.tabs.TabLayout;

/**
 * Launcher screen: the five channel tabs and the playlist tab, with the music player in the menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Uses the same index order as titles, with the playlist at index 5; tests select it with
     * setCurrentItem(5).
     */
    private final Fragment[] tabs = {new Tab1Fragment(), new Tab2Fragment(), new Tab3Fragment(),
            new Tab4Fragment(), new Tab5Fragment(), new PlaylistFragment()};
    private final int[] titles = {R.string.tab1Name, R.string.tab2Name, R.string.tab3Name,
            R.string.tab4Name, R.string.tab5Name, R.string.playlist};
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single item has no id, so onOptionsItemSelected treats any selection as opening the
        // player.
        menu.add(R.string.sectionName2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, MusicPlayer.class));
        return true;
    }

    /**
     * The shown channel tab goes back in its own history first.
     */
    @Override
    public void onBackPressed() {
        // getCurrentItem indexes the same array; for example, item 2 is Tab3Fragment.
        Fragment shown = tabs[pager.getCurrentItem()];
        // A true result means the page used the press for its own history, so the activity stays
        // open.
        if (shown instanceof WebFragment && ((WebFragment) shown).onBackPressed()) return;
        super.onBackPressed();
    }
}
