/*
 * Hosts one MyFavoriteTabFragment under a toolbar with a back arrow and puts a playback-jump
 * action provider in the options menu. The provider gets the activity as its context and is passed
 * to setStateCallbacks.
 */
package com.norvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvino.R;
import com.norvino.fragmentnet.MyFavoriteTabFragment;
import com.norvino.provider.MainPlayJumpActionProvider;

public class MyFavoriteActivity extends BaseActivity {
    private Toolbar toolbar;
    private ActionBar actionBar;
    private Context context;
    /**
     * Null until onCreateOptionsMenu runs, since the provider is only obtained there.
     */
    public MainPlayJumpActionProvider playJumpProvider;

    /**
     * Adds the fragment into myfavorite_frame; commitAllowingStateLoss commits even if state has
     * already been saved.
     */
    private void initFragment() {
        MyFavoriteTabFragment playListFragment= new MyFavoriteTabFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.myfavorite_frame, playListFragment);
        transaction.commitAllowingStateLoss();
    }
    private void initToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_myfavorite);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Runs after toolbar is looked up, since setSupportActionBar uses it.
        initToolbar();
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            initFragment();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_playjump, menu);

        MenuItem mainMenuItem= menu.findItem(R.id.main_play_audio_jump);
        // The cast requires the menu item to declare MainPlayJumpActionProvider as its action
        // provider.
        playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(mainMenuItem);
        playJumpProvider.setContext(context);
        // Passes the provider to setStateCallbacks each time the menu is created.
        setStateCallbacks(playJumpProvider);
        return true;
    }
}
