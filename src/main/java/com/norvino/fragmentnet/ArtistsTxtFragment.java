/*
 * Shows a paged four-column grid of artists for one class, under a header with a class picker and
 * a total-count line. showLoading puts a loading view in the frame and calls loadArtists, which
 * fetches page 1 on a worker thread, fills the shared list, builds a new ArtistsAdapter and swaps
 * the header into the frame. Scrolling to the footer row starts ArtistsLoadTask for the next page,
 * and a class-change broadcast calls updateClass, which restarts from page 1. The page counter,
 * totalPages and loadCount are shared between these paths, and loadCount lets a finished task tell
 * whether it still belongs to the current class.
 */
package com.norvino.fragmentnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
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
import com.norvino.activity.OneArtistsTxtActivity;
import com.norvino.fragment.AllClassFragment;
import com.norvino.fragment.AttachFragment;
import com.norvino.json.Artists;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 名家说书 Fragment
 */

public class ArtistsTxtFragment extends AttachFragment {

    /**
     * Holds the class picker, count line and grid; it is built in initViews but placed into
     * loadFrame only once the first page finishes.
     */
    private View headerView;
    private TextView allClassText;
    private TextView storyCountText;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Shared list: the first-page load clears and refills it, later pages append to it, and the
     * adapter is handed this same instance, so every load task's rows, added on the main thread,
     * go straight into what the adapter reads.
     */
    private ArrayList<Object> artists = new ArrayList<>();
    /**
     * The 1-based page last requested; the scroll listener advances it and a failed
     * ArtistsLoadTask steps it back.
     */
    private int page = 1;
    // Counts first-page loads, so a task started for an earlier class drops its result.
    private int loadCount;
    /**
     * Container whose single child is either the loading view or headerView.
     */
    private FrameLayout loadFrame;
    private View loadingView;
    /**
     * Class currently shown; 0 is shown as the generic class label by updateClass.
     */
    private int classCode;
    private String className;
    private SpannableString countSpannable;
    /**
     * Set only by the first-page load from the response's page count, and compared with page to
     * decide whether more pages exist.
     */
    private int totalPages = 1;
    private int totalNum = 0;
    private ArtistsAdapter adapter;
    /**
     * Written by onScrolled on every scroll and read when scrolling stops.
     */
    private  int lastVisiblePosition;

    /**
     * Public no-argument constructor, which the framework needs to re-create a fragment.
     */
    public ArtistsTxtFragment(){
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each new view starts at class 0, so a re-created view loads class 0 rather than the last
        // chosen class.
        classCode = 0;
        View mView = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) mView.findViewById(R.id.loadframe);
        initViews();
        return mView;
    }

    /**
     * 初始化控件
     */
    private void initViews() {

        // Inflated against loadFrame for its layout parameters but not attached, because the frame
        // shows the loading view first.
        headerView = LayoutInflater.from(activity).inflate(R.layout.fragment_mingjia_txt,loadFrame,false);

        allClassText = (TextView) headerView.findViewById(R.id.all_class);
        storyCountText = (TextView) headerView.findViewById(R.id.unit_story_count);
        allClassText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes the current class and the same action string that classChangedReceiver
                // listens for.
                AllClassFragment fragment = AllClassFragment.newInstance(classCode, "com.norvino.artistclasschanged");
                fragment.show(((AppCompatActivity)activity).getSupportFragmentManager(), "allclass");
            }
        });
        recyclerView = (RecyclerView) headerView.findViewById(R.id.story_list_recyclerview);
        // Four columns per row.
        layoutManager = new GridLayoutManager(activity, 4,GridLayoutManager.VERTICAL,false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Artist cells take one of the four columns, and the footer row spans the full
                // width. Example: with nine artists the rows hold 4, 4 and 1 cells, and the
                // footer, needing all four spans, sits alone on the next row.
                return (adapter.getItemViewType(position) == adapter.TYPE_ARTIST) ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Adds spacing around the cells of the four-column grid, with the sizes converted from dp
        // to pixels.
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(4, AppUtils.dipToPx(activity, 15), AppUtils.dipToPx(activity, 8)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // True once the footer, the last adapter position, is visible when scrolling
                // stops. Example: 9 artists give an item count of 10; the footer is at position 9,
                // and 9 + 1 == 10.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()){
                    if (page >= totalPages){
                        // No page is left, so the footer is rebound and can switch to its
                        // end-of-list or no-data state.
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(activity)){
                        // Without network nothing is requested and page stays put, so the next
                        // idle scroll tries again.
                        return;
                    }
                    // The page counter moves before the request, and a failed task decrements it
                    // again.
                    int newPage = ++page;
                    new ArtistsLoadTask(newPage).execute();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kept current on every scroll, so the idle check above sees the latest position.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();//获取最后一个可见view的位置
            }
        });

        // Puts the loading view in the frame and starts the first-page load.
        showLoading();

    }

    /**
     * 加载大师列表
     */
    private void loadArtists(){
        if (NetworkUtils.isNetworkAvailable(activity)){
            // The list is emptied and paging restarts before the request, so a failed or empty
            // response leaves zero artists and the footer shows the "no data" state.
            artists.clear();
            page = 1;
            // Token for this load; onPostExecute compares it with loadCount to drop a result once
            // a newer load has started.
            final int load = ++loadCount;

            new BackgroundTask<Void,Void,Void>(){
                // Filled on the worker thread; the shown list takes it on the main thread.
                private final List<Artists> loaded = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... params) {
                    // Asks for page 1 of the current classCode.
                    String res = ResponseParser.fetchString(ApiUrls.buildArtistsUrl(1,classCode,null,9));
                    // Each early return leaves loaded empty, and onPostExecute still runs and
                    // shows the header.
                    if (res == null) return null;

                    JsonObject object = null;
                    object = ResponseParser.parseJson(res);
                    if (object == null) return null;

                    // Only this first-page load sets the totals; later pages leave them as they
                    // are.
                    totalPages = ResponseParser.intField(object, "allpage");
                    totalNum = ResponseParser.intField(object, "allnum");
                    JsonArray contentArray = ResponseParser.contentArray(object);
                    if (contentArray == null) {
                        return null;
                    }
                    int length = contentArray.size();
                    for (int i=0; i<length; i++){
                        Artists aitem = MainApplication.getGson().fromJson(contentArray.get(i),Artists.class);
                        loaded.add(aitem);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // A newer first-page load has begun, for example after a class change, so this
                    // result is dropped and the newer load will swap the frame.
                    if (load != loadCount) {
                        return;
                    }
                    // Runs on the main thread, so the list the adapter reads changes only there.
                    artists.addAll(loaded);
                    // The adapter and count text are set only while the fragment is attached; the
                    // frame swap below happens either way.
                    if (isAdded()) {
                        // A new adapter is made for every first-page load, each one on the same
                        // artists list.
                        adapter = new ArtistsAdapter(artists);
                        recyclerView.setAdapter(adapter);
                        adapter.updateItems(artists);

                        // The total comes from the response's count field, not from the number of
                        // rows loaded.
                        storyCountText.setText(buildCountSpan(""+totalNum));
                    }

                    // Replaces the loading view with the header, which makes the grid visible.
                    loadFrame.removeAllViews();
                    loadFrame.addView(headerView);
                }
            }.execute();
        }else {
            // No network: instead of a request, the loading view stays in the frame with a message
            // and a retry area.
            loadFrame.removeAllViews();

            ((TextView)(loadingView.findViewById(R.id.anim_text))).setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            // Retry checks the network again and, once it is back, rebuilds the loading view and
            // calls loadArtists.
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(activity)){
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showLoading();
                }
            });
            loadFrame.addView(loadingView);
        }
    }

    /**
     * Loads one more page for the current class and appends its artists to the shared list on the
     * main thread, unless the class changed meanwhile; it does not clear the list and does not
     * update totalPages. A failed page is asked for again on the next scroll.
     */
    class ArtistsLoadTask extends BackgroundTask{

        private int page;
        /**
         * Captured when the task is built on the main thread, before any later class change raises
         * loadCount.
         */
        private final int load = loadCount;
        private final List<Artists> loaded = new ArrayList<>();
        public ArtistsLoadTask(int page){
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Asks for the given page of whatever classCode holds when the worker runs.
            JsonObject object = ResponseParser.fetchJson(ApiUrls.buildArtistsUrl(page,classCode,null,9));
            if (object == null) return null;

            JsonArray contentArray = ResponseParser.contentArray(object);
            if (contentArray == null) {
                return null;
            }
            int length = contentArray.size();
            for (int i=0; i<length; i++){
                Artists aitem = MainApplication.getGson().fromJson(contentArray.get(i),Artists.class);
                loaded.add(aitem);
            }

            // A non-null result marks success; each early return gives null, which onPostExecute
            // treats as failure.
            return loaded;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The class changed while this page loaded, so its rows belong to the old class and
            // are dropped.
            if (load != loadCount) {
                return;
            }
            if (o == null) {
                // Undoes the scroll listener's increment. Example: page 2 is shown, a scroll asks
                // for 3, the request fails, page goes back to 2, and the next scroll asks for 3
                // again.
                ArtistsTxtFragment.this.page--;
            } else {
                artists.addAll(loaded);
            }

            // Notifies even after a failure so the footer is rebound.
            adapter.updateItems(artists);
        }
    }

    /**
     * 加载中动画及提示
     */
    private void showLoading() {
        // Clears whatever the frame shows and adds a freshly inflated loading view, which the
        // no-network branch of loadArtists then edits.
        loadFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);

        loadFrame.addView(loadingView);

        // Every first-page load, including retries and class changes, starts here.
        loadArtists();

    }

    /**
     * Lists the artists followed by one footer row that shows loading, no-network, no-data or
     * nothing, depending on the network and paging state.
     */
    class ArtistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int TYPE_ARTIST = 0;
        private int TYPE_LOADING = 1;

        private Bitmap countIcon;
        private ImageSpan iconSpan;
        private SpannableString iconText;

        /**
         * The same list instance as the fragment's artists, so rows added by the load tasks appear
         * after a notify.
         */
        private ArrayList<Object> items;

        public ArtistsAdapter(ArrayList<Object> items){

            this.items = items;
            // Builds an image span that draws the count icon in place of the four characters of
            // "icon", aligned to the text baseline.
            countIcon = BitmapFactory.decodeResource(activity.getResources(),R.mipmap.one_series_count);
            iconSpan = new ImageSpan(activity,countIcon, ImageSpan.ALIGN_BASELINE);
            iconText = new SpannableString("icon");
            iconText.setSpan(iconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        /**
         * Swaps in the list and notifies through the fragment's adapter field, which holds the
         * most recently created adapter.
         */
        public void updateItems(ArrayList<Object> its){
            this.items = its;
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // One row more than the list holds, for the footer, so an empty list still shows the
            // footer alone.
            if (items == null) return 0;
            return items.size()+1;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the last artist is the footer, at position items.size().
            if (position >= items.size()){
                return TYPE_LOADING;
            }else {
                return TYPE_ARTIST;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ArtistViewHolder) {
                // Positions below items.size() hold Artists objects, since both load tasks add
                // only those.
                final Artists artist = (Artists) items.get(position);

                ((ArtistViewHolder) holder).getPicView().setImageURI(Uri.parse(artist.pic));
                ((ArtistViewHolder) holder).getNameView().setText(artist.name);
                ((ArtistViewHolder) holder).getCateView().setText(artist.catename);

                holder.itemView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {

                        if (!NetworkUtils.isNetworkAvailable(activity)){
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(activity, OneArtistsTxtActivity.class);
                        intent.putExtra("id", artist.id);
                        intent.putExtra("pic", artist.pic);
                        intent.putExtra("name", artist.name);
                        intent.putExtra("catename", artist.catename);
                        // A blank description is replaced by placeholder text before it is passed
                        // to the detail screen.
                        intent.putExtra("descdetail", AppUtils.isBlank(artist.descdetail) ? "大师简介(暂无)" : artist.descdetail);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                });
            }else {

                // Without network the footer shows a retry area; retry goes through showLoading,
                // so it reloads from page 1 rather than the next page.
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    ((LoadingViewHolder)holder).getAnimText().setText("无网络，请检查手机能否上网");
                    ((LoadingViewHolder)holder).getTryLayout().setVisibility(View.VISIBLE);
                    ((LoadingViewHolder)holder).getTryLayout().setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (!NetworkUtils.isNetworkAvailable(activity)){
                                Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            showLoading();
                        }
                    });
                }else {
                    // More pages remain, so the footer shows the loading text while the scroll
                    // listener fetches them.
                    if (page < totalPages){
                        ((LoadingViewHolder)holder).getAnimText().setText("正在努力加载中...");
                    }else {
                        // All pages are loaded: with artists the footer's loading and retry areas
                        // are hidden, and with none it shows the no-data text.
                        if (items.size() > 0){

                            ((LoadingViewHolder)holder).getLoadingLayout().setVisibility(View.GONE);
                            ((LoadingViewHolder)holder).getTryLayout().setVisibility(View.GONE);

                        }else {
                            ((LoadingViewHolder)holder).getAnimText().setText("抱歉，没找到数据");
                            ((LoadingViewHolder)holder).getAnimText().setTextColor(ContextCompat.getColor(activity,R.color.bottom_text_dark));
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Artist rows use the list item layout, and the footer reuses the loading layout, so
            // LoadingViewHolder finds the same ids as the fragment's loading view.
            RecyclerView.ViewHolder holder = null;
            if (viewType== TYPE_ARTIST){
                holder = new ArtistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_list_item, parent, false));
            }else if (viewType == TYPE_LOADING){
                holder = new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
            }
            return holder;
        }

        /**
         * Caches the picture, name and category views of one artist cell.
         */
        class ArtistViewHolder extends RecyclerView.ViewHolder{
            private SimpleDraweeView picView;
            private TextView nameView;
            private TextView cateView;

            public ArtistViewHolder(View itemView) {
                super(itemView);
                picView = (SimpleDraweeView) itemView.findViewById(R.id.pic);
                nameView = (TextView) itemView.findViewById(R.id.name);
                cateView = (TextView) itemView.findViewById(R.id.catename);
            }

            public SimpleDraweeView getPicView() {
                return picView;
            }

            public TextView getNameView() {
                return nameView;
            }

            public TextView getCateView() {
                return cateView;
            }
        }

        /**
         * Holds the footer's text, retry area and loading area, looked up once when the row is
         * created.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder{

            private LinearLayout tryLayout,loadingLayout;
            private TextView animText;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                animText = (TextView) itemView.findViewById(R.id.anim_text);
                tryLayout = (LinearLayout) itemView.findViewById(R.id.trylayout);
                loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadinglayout);
            }

            public LinearLayout getLoadingLayout() {
                return loadingLayout;
            }

            public TextView getAnimText() {
                return animText;
            }

            public LinearLayout getTryLayout() {
                return tryLayout;
            }
        }
    }




    /**
     * 刷新分类
     */
    private void updateClass(int classCode, String className) {
        // Stores the new class before showLoading, so the first-page request uses it.
        this.classCode = classCode;
        this.className = className;
        // Class 0 shows the generic class label from resources instead of the passed name.
        if (classCode == 0) {
            allClassText.setText(activity.getString(R.string.dramaclass));
        } else {
            allClassText.setText(className);
        }

        page = 1;
        showLoading();

    }

    /**
     * 构造收录数
     */
    private SpannableString buildCountSpan(String artistCount) {
        // Example: artistCount "12" gives "共收录 12 位大师", and the spans below cover characters 4 to
        // 6, the two digits.
        String textToShow = "共收录 " + artistCount + " 位大师";
        countSpannable = new SpannableString(textToShow);
        // 高亮数字部分，前缀 "共收录 " 长 4 个字符
        countSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF9800")),
                4, artistCount.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Enlarges the same range to 18sp, converted to pixels.
        countSpannable.setSpan(new AbsoluteSizeSpan(AppUtils.spToPx(18.0F)),
                4, artistCount.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return countSpannable;
    }


    /**
     * 刷新分类标签的广播接收器
     */
    private BroadcastReceiver classChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to the class-changed action, the same string given to the class picker.
            if (action.equals("com.norvino.artistclasschanged")) {

                // Missing extras fall back to class 0 and a null name, which updateClass shows as
                // the generic label.
                updateClass(intent.getIntExtra("curClassCode", 0),
                        intent.getStringExtra("curClassName"));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norvino.artistclasschanged");
        // Registered in onCreate and unregistered in onDestroy, so the receiver lasts as long as
        // the fragment, across view re-creation.
        activity.registerReceiver(classChangedReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {

        // Pairs with the registration in onCreate.
        activity.unregisterReceiver(classChangedReceiver);

        super.onDestroy();
    }
}
