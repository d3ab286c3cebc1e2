/*
 * Shows a three-column grid of story tags that are fetched page by page from a server, with a
 * loading or no-network screen in a frame until the first page arrives. onCreateView inflates the
 * frame and builds the grid. showLoadingAndFetch then shows the loading view, and fetchStoryTags
 * requests page 1 in the background. Its result fills dataList, creates the adapter and swaps the
 * grid into the frame. When scrolling stops on the footer cell, a LoadMoreTask fetches the next
 * page and appends it to the same dataList. Both kinds of task compare their captured loadCount
 * with the current one, so results from an outdated first-page load are dropped.
 */
package com.norvino.fragmentnet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.ShowOneCateActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.json.StoryTag;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.GridSpaceItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class DramaTypeFragment extends AttachFragment {

    private RecyclerView recyclerView;

    private GridLayoutManager gridLayoutManager;
    private StoryAdapter adapter;
    /**
     * Shared list shown by the adapter. It holds StoryTag objects, is cleared and refilled by
     * fetchStoryTags and is appended to by LoadMoreTask, with both changes made in onPostExecute.
     */
    private ArrayList<Object> dataList = new ArrayList<Object>();//数据

    /**
     * 当前页
     */
    private int currentPage = 1;
    // Counts first-page loads, so a task started for an earlier load drops its result.
    private int loadCount;
    /**
     * Set from the "allpage" field of the first-page response. It starts at 1, so before any load
     * currentPage >= totalPages and reaching the footer does not request page 2.
     */
    private int totalPages = 1;
    private int totalNum = 0;

    /**
     * Compared with getItemCount so that reaching the footer triggers paging. With 30 tags the
     * count is 31 and the footer sits at index 30, so 30 + 1 == 31 matches.
     */
    private int lastVisiblePosition;//列表中当前最后一项的索引

    private View contentView;
    private View loadingView;
    private FrameLayout loadFrame;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The frame's single child is swapped between the loading view and contentView.
        View v = inflater.inflate(R.layout.load_framelayout, container, false);
        this.loadFrame =  (FrameLayout)v.findViewById(R.id.loadframe);

        setupRecyclerView();

        return v;
    }

    private void setupRecyclerView() {
        // Inflated with loadFrame only for layout params and not attached, because it is added to
        // the frame only after the first page loads.
        contentView = LayoutInflater.from(this.activity).inflate(R.layout.fragment_drama_type, loadFrame, false);
        this.recyclerView = (RecyclerView)contentView.findViewById(R.id.story_list_recyclerview);
        this.gridLayoutManager = new GridLayoutManager(this.activity, 3, GridLayoutManager.VERTICAL, false);//3(spanCount)列
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {//每一行展示几个项  1或3
            @Override
            public int getSpanSize(int position) {
                // Tag cells take one of the three spans and the footer takes all three, so it
                // fills its own row. With 4 tags, positions 0 to 3 span 1 and position 4 spans 3.
                return adapter.getItemViewType(position) == adapter.typeItem ? 1 : gridLayoutManager.getSpanCount();
            }
        });
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.recyclerView.setHasFixedSize(true);
        // The decoration gets the same span count of 3 as the grid, plus two spacings converted
        // from 15 dp and 8 dp to pixels.
        this.recyclerView.addItemDecoration(new GridSpaceItemDecoration(3, AppUtils.dipToPx(this.activity, 15), AppUtils.dipToPx(this.activity, 8)));

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisiblePosition + 1 == adapter.getItemCount()) {//滑动到底部
                    // Every page is already loaded, so a refresh rebinds the footer into its
                    // finished state: hidden, or the not-found message when the list is empty.
                    if (currentPage >= totalPages) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // Without network nothing is requested and currentPage is left unchanged.
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        // currentPage is advanced before the task runs; a page that fails to load
                        // takes it back, so the next scroll asks for that page again.
                        new DramaTypeFragment.LoadMoreTask(++currentPage).execute();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
            }

        });
        showLoadingAndFetch();
    }

    private void showLoadingAndFetch() {
        // Removes whatever the frame shows before adding a freshly inflated loading view. The
        // no-network branch of fetchStoryTags edits this newest loadingView.
        loadFrame.removeAllViews();
        this.loadingView = LayoutInflater.from(this.activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(this.loadingView);
        this.fetchStoryTags();
    }

    private void fetchStoryTags() {
        if (NetworkUtils.isNetworkAvailable(this.activity)) {
            // Cleared before the first-page request so a retry starts from an empty list instead
            // of appending a second copy of page 1; paging starts again from page 1 too.
            this.dataList.clear();
            this.currentPage = 1;
            // Captures this load's number. The increment also makes stale any LoadMoreTask built
            // earlier, since each one captured loadCount when it was constructed.
            final int load = ++loadCount;
            new BackgroundTask<Void, Void, Void>() {
                // Filled on the worker thread; the shown list takes it on the main thread.
                private final List<Object> loaded = new ArrayList<>();
                @Override
                protected Void doInBackground(Void... params) {
                    // A null response, a parse failure or a missing content array leaves loaded
                    // empty. onPostExecute still shows the grid with only the footer, and with
                    // totalPages still 1 the footer shows the not-found message.
                    String response = ResponseParser.fetchString(ApiUrls.storyTagsUrl(1, null));
                    if(response == null) return null;

                    final JsonObject jsonObject = ResponseParser.parseJson(response);
                    if(jsonObject == null) return null;

                    //获取json数据
                    totalPages = ResponseParser.intField(jsonObject, "allpage");
                    totalNum = ResponseParser.intField(jsonObject, "allnum");
                    JsonArray jsonArray = ResponseParser.contentArray(jsonObject);
                    if(jsonArray == null) return null;

                    int size = jsonArray.size();
                    for(int i = 0; i < size; i++){
                        // Each element of "content" becomes one StoryTag, appended to the shared
                        // dataList, which the adapter holds by reference, on the main thread.
                        StoryTag cate = MainApplication.getGson().fromJson(jsonArray.get(i), StoryTag.class);
                        loaded.add(cate);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    super.onPostExecute(nothing);
                    // A newer first-page load has started since this one. Dropping this result
                    // keeps stale page-1 data out of the list the newer load cleared.
                    if (load != loadCount) {
                        return;
                    }
                    dataList.addAll(loaded);
                    // When the fragment is not added, the adapter field keeps its previous value,
                    // but the frame still switches to the content view.
                    if(DramaTypeFragment.this.isAdded()) {
                        // A new adapter is created for each first load and holds dataList by
                        // reference. updateItems then notifies through the adapter field, which
                        // now points to it.
                        adapter = new StoryAdapter(dataList);
                        recyclerView.setAdapter(adapter);
                        adapter.updateItems(dataList);
                    }
                    loadFrame.removeAllViews();
                    loadFrame.addView(contentView);
                }
            }.execute();
        } else {
            // No network: the current loadingView is reused to show the message and the retry
            // area, then added back into the cleared frame.
            loadFrame.removeAllViews();
            ((TextView)loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The retry checks the network again. Only with network does it rebuild the
                    // loading view and fetch page 1; otherwise it shows a toast.
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    } else {
                        showLoadingAndFetch();
                    }
                }
            });
            loadFrame.addView(loadingView);
        }
    }

    /**
     * 加载更多的线程
     */
    class LoadMoreTask extends BackgroundTask {
        /**
         * A first-page load started after this task was built changes loadCount, so this task's
         * result is ignored.
         */
        private final int load = loadCount;
        private final List<Object> loaded = new ArrayList<>();

        /**
         * The page number has already been incremented by the scroll listener.
         */
        private int page;
        public LoadMoreTask(int page) {
            this.page = page; //要加载第几页数据
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A failed request or a missing content array returns null, which onPostExecute treats
            // as a failure. On success the loaded list itself is returned, even when it is empty.
            JsonObject resultData = ResponseParser.fetchJson(ApiUrls.storyTagsUrl(page, null));
            if (resultData == null) {
                return null;
            }
            JsonArray jArray = ResponseParser.contentArray(resultData);
            if(jArray == null) return null;

            int size = jArray.size();
            for(int i = 0; i < size; i++){
                StoryTag cate = MainApplication.getGson().fromJson(jArray.get(i), StoryTag.class);
                loaded.add(cate);
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (load != loadCount) {
                return;
            }
            // An empty content array still counts as success, so that page is not requested again.
            if (result == null) {
                DramaTypeFragment.this.currentPage--;
            } else {
                dataList.addAll(loaded);
            }
            // Runs on both branches so the footer is rebound.
            adapter.updateItems(dataList);
        }
    }

    class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * After construction and after each updateItems call in this class, this is the same list
         * object as dataList.
         */
        private ArrayList<Object> items;
        private SpannableString iconText;
        private ImageSpan iconSpan;
        private Bitmap countIcon;

        /**
         * The span lookup in setupRecyclerView reads typeItem directly, so it must stay equal to
         * the type returned for tag cells.
         */
        private  int typeItem = 0;
        private int typeLoading = 1;

        public StoryAdapter(ArrayList<Object> items) {
            this.items = items;
            this.countIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
            this.iconSpan = new ImageSpan(activity, countIcon, DynamicDrawableSpan.ALIGN_BASELINE);
            this.iconText = new SpannableString("icon");
            // The span covers characters 0 to 4, which is the whole four-letter text, so the
            // string renders as the count bitmap.
            this.iconText.setSpan(iconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void updateItems(ArrayList<Object> items) {
            this.items = items;
            // Notifies through the fragment's adapter field rather than through this object. After
            // fetchStoryTags assigns that field, the two are the same adapter.
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if(null == this.items) return 0;
            return this.items.size() + 1;//+1是底部加载项
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the list size is the footer. With 6 tags, position 6 is the
            // footer.
            if(position >= items.size()){
                return typeLoading;
            }else {
                return typeItem;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == typeItem) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cates_list_item, parent, false);
                return new StoryViewHolder(itemView);
            }else if(viewType == typeLoading){
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                return new LoadingViewHolder(itemView);
            }
            // Only the two types defined above are returned by getItemViewType, so this return is
            // not reached for them.
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof StoryViewHolder){
                // The cast holds because dataList only receives StoryTag objects from the two
                // loaders.
                final StoryTag storyTag = (StoryTag) items.get(position);
                StoryViewHolder holders = (StoryViewHolder)holder;
                // The SimpleDraweeView loads the picture from the URL string in pic.
                holders.picView.setImageURI(Uri.parse(storyTag.pic));
                holders.nameView.setText(storyTag.getName());

                ((StoryViewHolder)holder).itemView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Passes id, pic, name and descdetail as extras. The new screen slides in
                        // from the right while the current one uses slide_no_anim.
                        Intent i = new Intent(activity, ShowOneCateActivity.class);
                        i.putExtra("id", storyTag.getId());
                        i.putExtra("pic", storyTag.getPic());
                        i.putExtra("name", storyTag.getName());
                        i.putExtra("descdetail", storyTag.getDescdetail());
                        activity.startActivity(i);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                });

            }else if(!NetworkUtils.isNetworkAvailable(activity)){
                // Footer states are checked in this order: no network first, then pages remaining,
                // then finished. The retry here reloads from page 1 through showLoadingAndFetch,
                // which replaces the whole grid with the loading view.
                TextView textView = ((LoadingViewHolder)holder).messageView;
                textView.setText("无网络，请检查手机能否上网");
                ((LoadingViewHolder)holder).tryLayout.setVisibility(View.VISIBLE);
                ((LoadingViewHolder)holder).tryLayout.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        } else {
                            showLoadingAndFetch();
                        }
                    }
                });
            }else if(currentPage<totalPages){
                // Only the text is set here. The next page is requested by the scroll listener,
                // not during binding.
                TextView textView = ((LoadingViewHolder)holder).messageView;
                textView.setText("正在努力加载中...");
            }else{
                // All pages are loaded. With items, the footer's loading and retry areas are
                // hidden. With none, the not-found message is shown in a darker color.
                if (items.size() > 0) {
                    ((LoadingViewHolder)holder).loadingLayout.setVisibility(View.GONE);
                    ((LoadingViewHolder)holder).tryLayout.setVisibility(View.GONE);
                } else {
                    ((LoadingViewHolder)holder).messageView.setText("抱歉，没找到数据");
                    ((LoadingViewHolder)holder).messageView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                }
            }
        }

        /**
         * Holder for a tag cell, showing its picture and name.
         */
        class StoryViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView picView;
            TextView nameView;

            public StoryViewHolder(View itemView) {
                super(itemView);
                this.picView = (SimpleDraweeView)itemView.findViewById(R.id.pic);
                this.nameView = (TextView)itemView.findViewById(R.id.name);
            }
        }

        /**
         * Built from the same loading layout as the full-screen loading view, so it finds the same
         * message, retry and loading areas by id.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            TextView messageView;
            LinearLayout tryLayout;
            LinearLayout loadingLayout;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                this.messageView = (TextView)itemView.findViewById(R.id.anim_text);
                this.tryLayout = (LinearLayout) itemView.findViewById(R.id.trylayout);
                this.loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadinglayout);
            }
        }
    }

}
