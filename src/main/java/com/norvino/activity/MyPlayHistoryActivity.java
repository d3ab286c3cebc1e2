/*
 * Screen that hosts a MyPlayHistoryTabFragment below a toolbar with a back arrow. onCreate sets
 * the layout and toolbar, then adds the fragment only on a fresh start. onCreateOptionsMenu
 * inflates the play-jump menu, takes the MainPlayJumpActionProvider from its item, gives it the
 * context and passes it to setStateCallbacks.
 */
package com.norvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.norvino.R;
import com.norvino.fragmentnet.MyPlayHistoryTabFragment;
import com.norvino.provider.MainPlayJumpActionProvider;

public class MyPlayHistoryActivity extends BaseActivity {
    private Context context;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Null until onCreateOptionsMenu has run, because it is taken only from the inflated menu
     * item.
     */
    public MainPlayJumpActionProvider actionProvider;

    /**
     * The fragment is added on a fresh start; a recreated activity keeps the restored one.
     * commitAllowingStateLoss avoids an exception if state was already saved, at the cost of
     * possibly losing the transaction.
     */
    private void addHistoryFragment() {
        MyPlayHistoryTabFragment historyFragment = new MyPlayHistoryTabFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.myplayhistory_frame, historyFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hides the title and maps the toolbar's back arrow to onBackPressed.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that onCreateOptionsMenu can hand it to the action provider.
        context = this;
        setContentView(R.layout.activity_myplayhistory);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            addHistoryFragment();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        MenuItem item = menu.findItem(R.id.main_play_audio_jump);
        // The cast needs the main_play_audio_jump item in menu_playjump to declare a
        // MainPlayJumpActionProvider, or it throws.
        actionProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(item);
        actionProvider.setContext(context);
        // Registers the provider with the method that BaseActivity supplies.
        setStateCallbacks(actionProvider);
        return true;
    }

}
