/*
 * Shows a three-column grid of series entries fetched page by page from a list endpoint, filtered
 * by a class id and ordered by a new or a hot tab. restartLoading resets to page one, puts a
 * loading view into the frame and calls loadData, whose background task fetches page one, sets
 * totalPages and then swaps the content view in. Scrolling to the footer runs PageLoadTask for
 * each further page. A tab click, a retry or the class-changed broadcast registered in onCreate
 * runs restartLoading again. Both tasks and the adapter share dataList, and loadCount tags each
 * first-page load so that results from an older load are dropped.
 */
package com.norvino.fragmentnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.fragment.AllClassFragment;
import com.norvino.fragment.AttachFragment;
import com.norvino.json.GedanInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.StringUtils;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 连续剧
 */
public class SeriesFragment extends AttachFragment {
    /**
     * Frame whose single child is swapped between the loading view and contentView.
     */
    private FrameLayout container;
    private LinearLayout tabLayout;
    private RecyclerView recyclerView;
    /**
     * Holds GedanInfo entries; the adapter is given this same list, so tasks append to it and then
     * notify the adapter.
     */
    private ArrayList<Object> dataList = new ArrayList<Object>();
    private View loadingView;
    private View contentView;
    /**
     * Last page requested; the scroll listener increments it before fetching, and PageLoadTask
     * restores it on failure.
     */
    private int currentPage=1;
    // Counts first-page loads, so a task started for an earlier class or order drops its result.
    private int loadCount;
    /**
     * Updated in onScrolled and compared with the footer position to decide when to fetch the next
     * page.
     */
    private int lastVisiblePosition;
    /**
     * Page count taken from the "allpage" field of page one; while currentPage is below it, the
     * footer shows the loading text and scrolling can fetch more.
     */
    private int totalPages=1;
    private TextView newTab,hotTab;
    private GridLayoutManager layoutManager;
    private SeriesAdapter adapter;
    private TextView classNameView;
    /**
     * After any tab click exactly one flag is true; the request uses order 0 unless hot alone is
     * selected.
     */
    private boolean newSelected,hotSelected;
    /**
     * 0 means no class filter and shows the default class label.
     */
    private int classId;
    private String className;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reset on each view creation, so a recreated view starts unfiltered.
        classId=0;
        View view=inflater.inflate(R.layout.load_framelayout,container,false);
        this.container=view.findViewById(R.id.loadframe);
        initViews();
        return view;
    }

    private void initViews(){
        // Built once here but only attached to container after the first page arrives in loadData.
        contentView=LayoutInflater.from(activity).inflate(R.layout.data_list,container,false);
        tabLayout=contentView.findViewById(R.id.ll_newhot);
        tabLayout.setVisibility(View.VISIBLE);
        newSelected=true;
        newTab=contentView.findViewById(R.id.tv_new);
        hotSelected=false;
        hotTab=contentView.findViewById(R.id.tv_hot);
        newTab.setSelected(true);
        newTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if(!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,"无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                }else{
                    // Clicking the tab that is already selected does nothing, so no reload is
                    // started.
                    if(!newSelected){
                        newSelected=true;
                        hotSelected=false;
                        newTab.setSelected(true);
                        hotTab.setSelected(false);
                        restartLoading();
                    }
                }
            }
        });
        hotTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if(!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,"无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                }else{
                    if(!hotSelected){
                        newSelected=false;
                        hotSelected=true;
                        newTab.setSelected(false);
                        hotTab.setSelected(true);
                        restartLoading();
                    }
                }
            }
        });
        classNameView=contentView.findViewById(R.id.tv_class);
        // classId was just set to 0 in onCreateView, so on this path the default label is shown.
        if(classId==0){
            classNameView.setText(activity.getString(R.string.dramaclass));
        }else{
            classNameView.setText(className);
        }
        contentView.findViewById(R.id.ll_class).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity,"无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                }else{
                    // The dialog receives the current class id and the same action string that the
                    // receiver in onCreate is registered for.
                    AllClassFragment.newInstance(classId,"com.norvino.alumbclasschanged").show(((AppCompatActivity)activity).getSupportFragmentManager(),"allclass");
                }
            }
        });
        recyclerView=contentView.findViewById(R.id.story_list_recyclerview);
        layoutManager=new GridLayoutManager(activity,3,GridLayoutManager.VERTICAL,false);
        // Item rows take one of three columns; the footer, the only other type, spans all three so
        // it sits alone under the grid.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapter.getItemViewType(position)==adapter.itemType)?1:layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);//设置固定大小
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(3, AppUtils.dipToPx(activity,15),AppUtils.dipToPx(activity,8)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //覆写滚动状态改变回调
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The footer is the last adapter position, so with 30 entries this fires once
                // position 30 is visible and scrolling has stopped.
                if(newState==RecyclerView.SCROLL_STATE_IDLE&&lastVisiblePosition+1==adapter.getItemCount()){
                    // On the last page no fetch is made; notifying rebinds the footer, which then
                    // hides itself or shows the no-data state.
                    if(currentPage>=totalPages){
                        adapter.notifyDataSetChanged();
                    }else{
                        if(NetworkUtils.isNetworkAvailable(activity)){
                            // Pre-increment: with currentPage 1 and totalPages 3 this requests
                            // page 2. Without network nothing is fetched here; the footer shows
                            // the retry state when bound.
                            PageLoadTask task=new PageLoadTask(++currentPage);
                            task.execute();
                        }
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        restartLoading();
    }

    /**
     * Fetches page one for the current class and order; the shared list is cleared before the
     * fetch starts, and offline the loading view becomes an error view instead.
     */
    private void loadData(){
        if(NetworkUtils.isNetworkAvailable(activity)){
            dataList.clear();
            // Bumped on the main thread before the task starts, which makes any older first-page
            // or page task return early in onPostExecute.
            final int load = ++loadCount;
            BackgroundTask<Void,Void,Void> task=new BackgroundTask<Void,Void,Void>(){
                // Filled on the worker thread; the shown list takes it on the main thread.
                private final List<Object> loaded = new ArrayList<>();
                @Override
                protected Void doInBackground(Void... params) {
                    // Order argument is 0 for new, and also when neither flag is set, and 1 only
                    // when hot alone is selected; the page is always 1 here.
                    String url=ApiUrls.buildListUrl(1,classId,0,null,(newSelected||!hotSelected)?0:1);
                    String data=ResponseParser.fetchString(url);
                    // A fetch, parse or missing-array failure returns with loaded still empty, so
                    // onPostExecute shows contentView with no entries and the footer's state.
                    if(data==null){
                        return null;
                    }
                    JsonObject rootObject=ResponseParser.parseJson(data);
                    if(rootObject==null){
                        return null;
                    }

                    int pageCount=ResponseParser.intField(rootObject, "allpage");

                    // Written on the worker thread; read later on the main thread by the scroll
                    // listener and footer binding.
                    totalPages=pageCount;

                    JsonArray rootArray=ResponseParser.contentArray(rootObject);
                    if(rootArray==null){
                        return null;
                    }
                    int count=rootArray.size();
                    for(int i=0;i<count;i++){
                        GedanInfo gedanInfo = MainApplication.getGson().fromJson(rootArray.get(i), GedanInfo.class);
                        loaded.add(gedanInfo);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // A newer restartLoading has run since this task started, e.g. after a tab
                    // change, so this result belongs to an outdated class or order.
                    if (load != loadCount) {
                        return;
                    }
                    dataList.addAll(loaded);
                    // A new adapter is made on each first-page load; the span lookup and scroll
                    // listener read it through the adapter field.
                    if(isAdded()){
                        adapter=new SeriesAdapter(dataList);
                        recyclerView.setAdapter(adapter);
                        adapter.updateData(dataList);
                    }
                    // Replaces the loading view with the grid whether or not any entries arrived.
                    container.removeAllViews();
                    container.addView(contentView);
                }
            };
            task.execute();
        }else{
            // The loading view inflated by restartLoading is reused as an error view whose retry
            // calls restartLoading again.
            container.removeAllViews();
            ((TextView)loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    if(!NetworkUtils.isNetworkAvailable(activity)){
                        Toast.makeText(activity,"无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                    }else{
                        restartLoading();
                    }
                }
            });
            container.addView(loadingView);
        }

    }

    /**
     * Fetches one further page for the current class and order and appends it to dataList.
     */
    class PageLoadTask extends BackgroundTask<Object,Object,Object> {
        /**
         * The field initializer runs when the scroll listener constructs the task on the main
         * thread, tagging it with the current first-page load.
         */
        private final int load = loadCount;
        private final List<Object> loaded = new ArrayList<>();
        private int pageNumber;

        public PageLoadTask(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String url = ApiUrls.buildListUrl(pageNumber, classId, 0, null, (newSelected||!hotSelected) ? 0 : 1);
            // Pages after the first do not read "allpage", so totalPages from page one stays in
            // force.
            JsonObject rootObject=ResponseParser.fetchJson(url);
            if(rootObject==null){
                return null;
            }

            JsonArray rootArray=ResponseParser.contentArray(rootObject);
            if(rootArray==null){
                return null;
            }
            int count=rootArray.size();
            for(int i=0;i<count;i++){
                GedanInfo gedanInfo = MainApplication.getGson().fromJson(rootArray.get(i), GedanInfo.class);
                loaded.add(gedanInfo);
            }

            // A non-null result, even with zero entries, counts as success; only null makes
            // onPostExecute roll back currentPage.
            return loaded;
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            super.onPostExecute(aVoid);
            if (load != loadCount) {
                return;
            }
            if (aVoid == null) {
                // Rolls the page back so the next idle scroll at the footer requests the same page
                // again.
                SeriesFragment.this.currentPage--;
            } else {
                dataList.addAll(loaded);
            }
            // Notifies in both cases so the footer is rebound for the current page state.
            adapter.updateData(dataList);
        }
    }

    /**
     * Every reload path goes through here: tab clicks, class changes and retry buttons.
     */
    private void restartLoading(){
        currentPage=1;
        container.removeAllViews();
        // A fresh loading view is inflated on each call, so earlier error text and retry
        // visibility do not carry over.
        loadingView=LayoutInflater.from(activity).inflate(R.layout.loading,container,false);
        container.addView(loadingView);
        loadData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvino.alumbclasschanged");
        // Registered on the activity, and removed in onDestroy.
        activity.registerReceiver(classChangedReceiver,filter);
    }

    private BroadcastReceiver classChangedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (action.equals("com.norvino.alumbclasschanged")){
                // A missing class code defaults to 0, which means no filter.
                int classCode=intent.getIntExtra("curClassCode",0);
                String className=intent.getStringExtra("curClassName");
                applyClass(classCode,className);
            }
        }
    };

    /**
     * Updates the filter and label, then reloads page one; it uses classNameView, so it relies on
     * initViews having run.
     */
    private void applyClass(int classCode,String className){
        classId=classCode;
        this.className=className;
        if(classId==0){
            classNameView.setText(activity.getString(R.string.dramaclass));
        }else{
            classNameView.setText(className);
        }
        restartLoading();
    }

    /**
     * Adapter over the shared list plus one trailing footer row.
     */
    class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int itemType = 0;
        private int footerType = 1;
        private ArrayList<Object> data;

        public SeriesAdapter(ArrayList<Object> dataList) {
            this.data = dataList;
        }

        /**
         * Swaps the list reference and notifies through the fragment's adapter field, which
         * loadData points at the adapter it creates.
         */
        public void updateData(ArrayList<Object> dataList) {
            this.data = dataList;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            if (data == null) {
                return 0;
            }
            // Plus one for the footer, so an empty list still shows one row, where the footer
            // gives the no-data state.
            return data.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // A position equal to data.size() is the footer; with 12 entries the footer is at
            // position 12.
            if (position >= data.size()) {
                return footerType;
            }
            return itemType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SeriesItemHolder) {
                final GedanInfo info = (GedanInfo) data.get(position);
                final SeriesItemHolder seriesHolder = (SeriesItemHolder) holder;
                seriesHolder.artView.setImageURI(Uri.parse(info.getPic_300()));
                seriesHolder.nameView.setText(info.getTitle());
                seriesHolder.listenCountView.setText("");
                // Counts above 10000 are shown as whole units of 万, truncated: 25300 becomes "2万";
                // 10000 itself stays as the raw string. "集全" is then appended in both cases.
                int num = StringUtils.toInt(info.getCollectnum());
                if (num > 10000) {
                    int wan = num / 10000;
                    seriesHolder.listenCountView.append(wan + "万");
                } else {
                    seriesHolder.listenCountView.append(info.getCollectnum());
                }
                seriesHolder.listenCountView.append("集全");
                seriesHolder.itemView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {//若无网络
                            Toast.makeText(activity, "无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                        }else {
                            Intent intent = new Intent(activity, OneSeriesDetailActivity.class);
                            // The detail screen is opened with the entry's list id under "sid".
                            intent.putExtra("sid", info.getListid());
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                        }
                    }
                });
            } else {
                // Footer states, checked in order: offline with retry, more pages loading,
                // finished with entries, finished with none.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    final FooterHolder footerHolder = (FooterHolder) holder;
                    footerHolder.textView.setText("无网络，请检查手机能否上网");
                    footerHolder.tryLayout.setVisibility(View.VISIBLE);
                    footerHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            if (!NetworkUtils.isNetworkAvailable(activity)) {
                                Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            } else {
                                restartLoading();
                            }
                        }
                    });
                } else {
                    if (currentPage < totalPages) {
                        ((FooterHolder) holder).textView.setText("正在努力加载中...");
                    } else {
                        // With entries and no pages left, both inner layouts are hidden so the
                        // footer row shows nothing.
                        if (data.size() > 0) {
                            FooterHolder footerHolder = (FooterHolder) holder;
                            footerHolder.loadingLayout.setVisibility(View.GONE);
                            footerHolder.tryLayout.setVisibility(View.GONE);
                        } else {
                            final FooterHolder footerHolder = (FooterHolder) holder;
                            footerHolder.textView.setText("抱歉，没找到数据");
                            footerHolder.textView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                            footerHolder.tryLayout.setVisibility(View.VISIBLE);
                            footerHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                                @Override
                                public void onSafeClick(View view) {
                                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                    } else {
                                        restartLoading();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two types from getItemViewType reach here.
            if (viewType == itemType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.series_list_item, parent, false);
                return new SeriesItemHolder(view);
            } else if (viewType == footerType) {
                // The footer uses the same layout as the full-screen loading view, which supplies
                // its text, retry and loading parts.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                return new FooterHolder(view);
            }
            return null;
        }

        class SeriesItemHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView artView;
            private TextView nameView;
            private TextView listenCountView;

            public SeriesItemHolder(View itemView) {
                super(itemView);
                artView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameView = (TextView) itemView.findViewById(R.id.playlist_name);
                listenCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count);
            }
        }

        class FooterHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private LinearLayout tryLayout, loadingLayout;

            public FooterHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.anim_text);
                tryLayout = (LinearLayout) itemView.findViewById(R.id.trylayout);
                loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadinglayout);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the activity would keep delivering
        // broadcasts to this destroyed fragment.
        activity.unregisterReceiver(classChangedReceiver);
        super.onDestroy();
    }
}
