/*
 * Runs the search screen: a search box whose typed text is matched against a list of hot words, a
 * popup of those matches, and a frame that swaps between a hot-word fragment and a results
 * fragment. Hot words are fetched once in the background during setup and copied into hotWords on
 * completion. Typing sends a message to SearchHandler, which filters hotWords into list and sizes
 * and shows the popup. Submitting, tapping a popup row, tapping the search button or a pick from
 * SearchHotWordFragment all end in runSearch, which hides the current fragment, adds a results
 * fragment and records the query in search history.
 */
package com.norvino.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.fragmentnet.SearchHotWordFragment;
import com.norvino.fragmentnet.SearchTabPagerFragment;
import com.norvino.fragmentnet.StringCallback;
import com.norvino.json.HotSearch;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.SearchHistoryStore;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.KeyboardVisibilityListener;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements StringCallback {
    private Context context;
    private InputMethodManager imm;

    private Toolbar toolbar;
    private ActionBar mActionBar;

    // 回退按钮
    private ImageView backbtn;
    // 搜索按钮
    private TextView searchbtn;

    private boolean show = false; // 是否显示搜索结果

    private SearchView searchView;
    private LinearLayout searchEditFrame;// 搜索输入区域
    private ImageView ivCloseSearchbtn; // 清空搜索框
    private ImageView ivSearcher;// 搜索图标
    private EditText editText; // 搜索输入框

    /**
     * Filled only by loadHotWords' completion step; stays empty until then, or for good if the
     * fetch fails, so no suggestions appear.
     */
    private List<String> hotWords = new ArrayList<String>();
    /**
     * Backing list of the popup adapter; SearchHandler refills it in place so the adapter sees the
     * change.
     */
    private List<String> list = new ArrayList<String>();
    /**
     * Set just before the box text is changed in code and reset to "" right after, so
     * onQueryTextChange sees matching text and closes the popup instead of re-filtering.
     */
    private String currentQuery;

    private ListPopupWindow lpWindow; // List弹出框
    private ArrayAdapter adapter;

    /**
     * Caps the popup height at six rows; longer match lists get the capped height.
     */
    private final static int MAX_POPUP_LIST_SIZE = 6;

    private SearchHandler mHandler;

    /**
     * Mirrors window focus from onWindowFocusChanged so the popup is only shown while the window
     * has focus.
     */
    private boolean mHasFocus = false;

    /*
     * 从热搜词表中过滤出包含 str 的项
     */
    public List<String> filterHotWords(String str) {
        // Case-sensitive substring match that keeps hot-word order and duplicates; e.g. hot words
        // [red wine, wine glass, beer] with "wine" give [red wine, wine glass].
        List<String> matches = new ArrayList<String>();
        for (int i = 0; i < hotWords.size(); i++) {
            if (hotWords.get(i).contains(str)) {
                matches.add(hotWords.get(i));
            }
        }
        return matches;
    }

    /**
     * Called once from onCreate after imm and mHandler exist, since the listeners wired here use
     * both.
     */
    protected void initViews() {
        backbtn = (ImageView) findViewById(R.id.back);
        backbtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        searchbtn = (TextView) findViewById(R.id.tv_search);
        searchbtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // 判断无网络
                if (!NetworkUtils.isNetworkAvailable(SearchActivity.this)) {
                    Toast.makeText(SearchActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return ;
                }
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                editText.clearFocus();
                String word = StringUtils.trim(editText.getText().toString());
                // Text that is blank after trimming starts no search, but the keyboard has already
                // been hidden.
                if (AppUtils.isNotBlank(word)) {
                    runSearch(StringUtils.trim(editText.getText().toString()));
                }
            }
        });
        // 加载热搜词表
        loadHotWords();

        // 搜索组件
        searchView = (SearchView) findViewById(R.id.view_searcher);
        ivSearcher = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        // Zero width and height keep the magnifier icon from taking any space in the search row.
        ivSearcher.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        editText = (EditText) searchView.findViewById(R.id.search_src_text);

        KeyboardVisibilityListener keyboardVisibilityListener = new KeyboardVisibilityListener(editText);
        keyboardVisibilityListener.addListener(new KeyboardVisibilityListener.KeyboardListener() {

            @Override
            public void onKeyboardHidden() {
                // Dropping focus when the keyboard closes leaves the box unfocused.
                editText.clearFocus();
            }

            @Override
            public void onKeyboardShown(int height) {

            }
        });

        // 设置输入字体大小
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 设置 hint 字体颜色
        editText.setHintTextColor(Color.parseColor("#666666"));
        // 设置 text 字体颜色
        editText.setTextColor(Color.parseColor("#000000"));
        // Input is capped at 12 characters, so filtering and searching never see longer queries.
        InputFilter[] countFilter = new InputFilter[] { new InputFilter.LengthFilter(12) };
        editText.setFilters(countFilter);
        editText.setFocusable(true);
        editText.setClickable(true);

        lpWindow = new ListPopupWindow(this);
        adapter = new ArrayAdapter(this, R.layout.popup_search_item, list);
        lpWindow.setAdapter(adapter);
        lpWindow.setAnchorView(editText);
        lpWindow.setModal(false);
        lpWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 判断无网络
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    Toast.makeText(SearchActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The tapped row is read from list, which matches the adapter contents shown.
                String word = list.get(position);
                // setText fires onQueryTextChange with text equal to currentQuery, so the popup is
                // dismissed instead of reopened; currentQuery is cleared straight after so later
                // typing filters again.
                currentQuery = word;
                editText.setText(word);
                editText.setSelection(editText.getText().length());
                currentQuery = "";
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                runSearch(word);
            }
        });

        // 搜索关闭按钮
        ivCloseSearchbtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
        ivCloseSearchbtn.setColorFilter(Color.GRAY);
        ivCloseSearchbtn.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                editText.setText("");
                // Only after a search has run is the results fragment hidden and a fresh hot-word
                // fragment added; otherwise the box is just cleared.
                if (show) {
                    show = false;
                    Fragment fragment = new SearchHotWordFragment();
                    ((SearchHotWordFragment) fragment).setCallback(SearchActivity.this);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    FragmentManager manager = getSupportFragmentManager();
                    fragmentTransaction.hide(manager.findFragmentById(R.id.search_frame));
                    fragmentTransaction.add(R.id.search_frame, fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text, or text equal to the query being set in code, closes the popup and
                // skips filtering.
                if (StringUtils.isEmpty(newText) || StringUtils.isNotEmpty(newText)
                        && StringUtils.trim(newText).equals(StringUtils.trim(currentQuery))) {
                    lpWindow.dismiss();
                    return true;
                }
                // Filtering goes through mHandler, so the popup is rebuilt in a later main-thread
                // message rather than inside the text callback.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = StringUtils.trim(newText);
                mHandler.sendMessage(msg);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                editText.clearFocus();
                // Returning true tells SearchView the submit was handled.
                return runSearch(query);
            }
        });

        // 调整搜索输入框间距
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        searchEditFrame.setLayoutParams(layoutParams);

        // Deferred through the view's message queue so expansion happens after the current setup
        // pass.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                // 让组件全部展开
                searchView.setIconifiedByDefault(false);
            }
        });

        // 显示热搜 fragment
        Fragment fragment = new SearchHotWordFragment();
        ((SearchHotWordFragment) fragment).setCallback(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.search_frame, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onResult(String word) {
        // Setting currentQuery around setQuery keeps the text-change callback from opening the
        // popup; submit=true sends the word through onQueryTextSubmit and so into runSearch.
        currentQuery = StringUtils.trim(word);
        searchView.setQuery(StringUtils.trim(word), true);
        currentQuery = "";
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a press, the keyboard is hidden if the focused view is an EditText and the touch lies
        // outside it; the event then takes the normal path.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other events go straight to the window, falling back to onTouchEvent when no view
        // consumes them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    private class SearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what==1, sent by onQueryTextChange with the trimmed text as obj, is handled.
            if (msg.what == 1) {
                // Focus is requested again so the popup anchors to a focused box.
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
                editText.requestFocus();
                list.clear();
                list.addAll(filterHotWords((String) msg.obj));
                adapter.notifyDataSetChanged();
                if (list.size() > 0) {
                    if (list.size() <= MAX_POPUP_LIST_SIZE) {
                        // Height is 36 per row plus 4, each passed through AppUtils.dipToPxFloat;
                        // three matches give 3*36 + 4.
                        lpWindow.setHeight((int) (list.size() * AppUtils.dipToPxFloat(36)) + (int) AppUtils.dipToPxFloat(4));
                    } else {
                        // Seven or more matches get 6*36 + 15 + 4, the same height whatever the
                        // count.
                        lpWindow.setHeight((int) (AppUtils.dipToPxFloat(36) * MAX_POPUP_LIST_SIZE)
                                + (int) AppUtils.dipToPxFloat(15) + (int) AppUtils.dipToPxFloat(4));
                    }
                    // Showing is skipped while finishing or unfocused, but list and height are
                    // still updated.
                    if (!isFinishing() && mHasFocus) {
                        lpWindow.show();
                    }
                } else {
                    lpWindow.dismiss();
                }
            }
        }
    }

    private void loadHotWords() {

        new BackgroundTask<Void, Void, Void>() {
            // Filled on the worker thread; the list the search box reads takes it on the main thread.
            private final List<String> loaded = new ArrayList<String>();

            @Override
            protected Void doInBackground(Void... params) {
                JsonObject json = ResponseParser
                        .fetchJson(ApiUrls.hotSearchUrl());
                // A failed fetch or a missing content array returns early, so loaded stays empty
                // and completion empties hotWords.
                if (json == null) {
                    return null;
                }
                JsonArray categories = ResponseParser.contentArray(json);
                if (categories == null) {
                    return null;
                }

                int length = categories.size();
                for (int i = 0; i < length; i++) {
                    // Each array element is parsed as a HotSearch and only its keyword is kept.
                    HotSearch hotSearch = MainApplication.getGson().fromJson(categories.get(i), HotSearch.class);
                    loaded.add(hotSearch.getKeyword());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Cleared before refilling so a repeated load does not duplicate entries.
                hotWords.clear();
                hotWords.addAll(loaded);
            }
        }

        .execute();
    }

    private boolean runSearch(String query) {
        // Marks that a results fragment is showing, which the clear button checks.
        show = true;
        lpWindow.dismiss();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment frag = SearchTabPagerFragment.newInstance(StringUtils.trim(query));
        FragmentManager manager = getSupportFragmentManager();
        // Whatever fragment findFragmentById returns for search_frame is hidden, not removed, so
        // earlier fragments stay in the container beneath the new one.
        fragmentTransaction.hide(manager.findFragmentById(R.id.search_frame));
        fragmentTransaction.add(R.id.search_frame, frag);
        fragmentTransaction.commitAllowingStateLoss();
        // Each run stores the trimmed query in search history, including repeats.
        SearchHistoryStore.getInstance(SearchActivity.this).addSearch(StringUtils.trim(query));
        return true;
    }

    private boolean isTouchOutsideEditText(View eventTarget, MotionEvent ev) {

        // No focused view means the touch is never treated as outside.
        if (eventTarget == null) {
            return false;
        }
        if (eventTarget instanceof EditText) {
            int[] location = { 0, 0 };
            eventTarget.getLocationOnScreen(location);

            int left = location[0];

            // Compares the touch against the view's on-screen bounds; a box at (40, 100) sized 200
            // by 50 treats x=300 as outside since 300 > 240.
            if (ev.getX() < left || ev.getX() > (left + eventTarget.getWidth()) || ev.getY() < location[1]
                    || ev.getY() > (location[1] + eventTarget.getHeight())) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        // Title is suppressed so the toolbar holds only the custom back and search controls.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setTitle("");
    }

    @Override
    public void onBackPressed() {
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // The keyboard is hidden before finishing so it does not stay open over the previous
        // screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setFocusable(true);
        toolbar.setFocusableInTouchMode(true);
        // The toolbar takes focus on every resume, so the search box does not come back focused.
        toolbar.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        this.setContentView(R.layout.activity_search);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mHandler = new SearchHandler();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupActionBar();
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Read by SearchHandler before showing the popup.
        mHasFocus = hasFocus;
    }
}
