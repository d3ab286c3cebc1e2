/*
 * Shows a paged list of theatres for a chosen city inside a frame that swaps between a loading or
 * retry view and the list content. Creating the view builds the list, then showLoading clears the
 * shared theatres list and a background task fetches page 1, records the page count and installs a
 * fresh adapter. When scrolling stops on the last item, LoadPageTask fetches the next page,
 * appends it to that same list and refreshes the adapter. A broadcast receiver, registered for the
 * fragment's lifetime, takes a new city code, resets paging and reloads from page 1.
 */
package com.norvino.fragmentnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.fragment.AllCityFragment;
import com.norvino.fragment.AttachFragment;
import com.norvino.json.Theatre;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;

public class TheatreTxtFragment extends AttachFragment {
    /**
     * Host frame from load_framelayout; each swap removes all children and adds one, either
     * loadingView or contentView.
     */
    private FrameLayout container;
    private TextView cityText;
    private View loadingView;
    private View contentView;

    /**
     * City filter sent with every list request; it is 0 on each new view and when a broadcast
     * carries no code, and 0 shows the province prompt instead of a name.
     */
    private int cityCode;
    private String cityName;

    private Handler handler;
    private RecyclerView recyclerView;
    /**
     * Set in onScrolled and read when scrolling settles, so it holds the last visible position
     * from the most recent scroll movement.
     */
    private int lastVisiblePosition;
    private LinearLayoutManager layoutManager;
    /**
     * currentPage is the highest page requested so far, starting at 1; totalPages comes from the
     * first-page response and bounds paging.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    private TheatreAdapter adapter;
    /**
     * Single list shared by the first-page task, LoadPageTask and the adapter; every item added is
     * a Theatre even though the element type is Object.
     */
    private ArrayList<Object> theatres = new ArrayList<>();

    /**
     * Builds the list view with its city picker, divider and paging scroll listener, then shows
     * the loading view, which starts the first-page fetch.
     */
    private void initView() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_theatre_txt, container, false);

        cityText = (TextView) contentView.findViewById(R.id.all_class);
        cityText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Without a network the city picker is not opened; only a toast is shown.
                if(!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The picker receives the current code and is tagged "allcity" in the activity's
                // fragment manager.
                AllCityFragment fragment = AllCityFragment.newInstance(cityCode);
                fragment.show(((AppCompatActivity)activity).getSupportFragmentManager(), "allcity");
            }
        });

        recyclerView = (RecyclerView) contentView.findViewById(R.id.story_list_recyclerview);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration decor = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, true);
        recyclerView.addItemDecoration(decor);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Load the next page once scrolling stops at the last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // When the last page is already loaded, only a refresh is done. Example:
                    // totalPages 3 and currentPage 3 stops here; with currentPage 1, it becomes 2
                    // before the task starts, so the next idle event at the bottom asks for page 3
                    // rather than page 2 again.
                    if (currentPage >= totalPages) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // With no network nothing is requested and currentPage keeps its value, so a
                    // later idle event at the bottom tries the same page again.
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        int nextPage = ++currentPage;
                        new LoadPageTask(nextPage).execute();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        showLoading();
    }

    /**
     * A new loading view is inflated on each call and kept in loadingView, which the no-network
     * branch of loadTheatres reuses for its message and retry panel.
     */
    private void showLoading() {
        container.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
        container.addView(loadingView);

        loadTheatres();
    }

    /**
     * Always requests page 1; rows from any earlier load are dropped by clearing the list on the
     * main thread before the task starts, and the task then fills that same list.
     */
    private void loadTheatres() {
        if(NetworkUtils.isNetworkAvailable(activity)) {
            theatres.clear();
            new BackgroundTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    String response = ResponseParser.fetchString(ApiUrls.getTheatreListUrl(1, cityCode, null, 1));
                    // A null response, unparsable JSON or a missing content array makes the task
                    // return before adding any items; in the last case totalPages has already been
                    // updated.
                    if(response == null) return null;

                    JsonObject json = ResponseParser.parseJson(response);
                    if(json == null) return null;

                    // totalPages is written on the worker thread and read on the main thread by
                    // the scroll listener. A response without "allpage" gives 0.
                    totalPages = ResponseParser.intField(json, "allpage");

                    JsonArray jsonArray = ResponseParser.contentArray(json);
                    if (jsonArray == null) return null;

                    int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        Theatre theatre = MainApplication.getGson().fromJson(jsonArray.get(i), Theatre.class);
                        theatres.add(theatre);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);

                    // A new adapter is built per load over the same list; the isAdded check
                    // decides whether the adapter is installed, while the content view swap below
                    // happens in both cases.
                    if(isAdded()) {
                        adapter = new TheatreAdapter(theatres);
                        recyclerView.setAdapter(adapter);
                        adapter.setTheatres(theatres);
                    }

                    container.removeAllViews();
                    container.addView(contentView);
                }
            }.execute();

        } else {
            // Without a network the loading view becomes a retry panel: the message text is set,
            // the retry layout shown, and its click reruns showLoading only when a network is
            // present.
            container.removeAllViews();

            TextView textView = (TextView) loadingView.findViewById(R.id.anim_text);
            textView.setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if(!NetworkUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showLoading();
                }
            });
            container.addView(loadingView);
        }
    }

    /**
     * Fetches one later page for the current cityCode and appends its items to the shared list, so
     * rows from earlier pages stay in place.
     */
    class LoadPageTask extends BackgroundTask {
        private int page;

        public LoadPageTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Unlike the first load, totalPages is not read here, so the count from page 1 remains
            // the bound.
            JsonObject json = ResponseParser.fetchJson(ApiUrls.getTheatreListUrl(page, cityCode, null, 1));
            if(json == null) return null;

            JsonArray jsonArray = ResponseParser.contentArray(json);
            if (jsonArray == null) return null;

            int size = jsonArray.size();
            for (int i = 0; i < size; i++) {
                Theatre theatre = MainApplication.getGson().fromJson(jsonArray.get(i), Theatre.class);
                theatres.add(theatre);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The list reference is unchanged; this call triggers the refresh through the
            // fragment's adapter field.
            adapter.setTheatres(theatres);
        }
    }

    /**
     * Adapter over the fragment's list with one row type; getItemViewType always returns
     * viewTypeItem, so onCreateViewHolder always inflates theatre_list_item and never returns its
     * null result.
     */
    class TheatreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int viewTypeItem = 0;
        private int viewTypeFooter = 1;

        private ArrayList<Object> theatres;
        private Bitmap bitmap;
        private ImageSpan span;
        private SpannableString spannableString;

        public TheatreAdapter(ArrayList<Object> array) {
            this.theatres = array;
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
            span = new ImageSpan(activity, bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
            spannableString = new SpannableString("icon");
            spannableString.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Notifies the fragment's adapter field rather than this instance; those are the same
         * object once loadTheatres has installed it, and the null check covers any call before
         * that.
         */
        public void setTheatres(ArrayList<Object> list) {
            this.theatres = list;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return viewTypeItem;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TheatreViewHolder) {
                // Items are cast to Theatre, matching what both loading tasks add.
                Theatre theatre = (Theatre) theatres.get(position);
                TheatreViewHolder viewHolder = (TheatreViewHolder) holder;
                viewHolder.getPicture().setImageURI(Uri.parse(theatre.pic));
                viewHolder.getNameView().setText(theatre.name);
                viewHolder.getAddressView().setText(theatre.address);
                String tel = "";
                // An empty phone field leaves the view blank instead of showing a bare label;
                // otherwise the label is prefixed, e.g. tel "123" shows "电话：123".
                if (!theatre.tel.equals("")) {
                    tel = "电话："+theatre.tel;
                }
                viewHolder.getTelView().setText(tel);
                viewHolder.getProvinceView().setText(theatre.province);
                // The seat count is wrapped in label text, e.g. zuowei 800 shows "座位：800 个".
                viewHolder.getSeatView().setText("座位："+theatre.zuowei+" 个");
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result = null;
            if (viewType == viewTypeItem) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                result = new TheatreViewHolder(inflater.inflate(R.layout.theatre_list_item, parent, false));
            }
            return result;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the RecyclerView shows no rows.
            if(theatres == null) return 0;
            return theatres.size();
        }

        /**
         * Looks up the row's subviews once per inflated row, so binding reuses them without
         * further lookups.
         */
        class TheatreViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView picture;
            private TextView nameView;
            private TextView addressView;
            private TextView seatView;
            private TextView telView;
            private TextView provinceView;

            public TheatreViewHolder(View itemView) {
                super(itemView);
                picture = (SimpleDraweeView) itemView.findViewById(R.id.pic);
                nameView = (TextView) itemView.findViewById(R.id.name);
                addressView = (TextView) itemView.findViewById(R.id.address);
                seatView = (TextView) itemView.findViewById(R.id.zuowei);
                telView = (TextView) itemView.findViewById(R.id.tel);
                provinceView = (TextView) itemView.findViewById(R.id.province);
            }

            public SimpleDraweeView getPicture() {
                return picture;
            }

            public TextView getNameView() {
                return nameView;
            }

            public TextView getAddressView() {
                return addressView;
            }

            public TextView getSeatView() {
                return seatView;
            }

            public TextView getTelView() {
                return telView;
            }

            public TextView getProvinceView() {
                return provinceView;
            }
        }
    }

    /**
     * Only the city-changed action updates the city; a missing code extra gives 0 and a missing
     * name gives null.
     */
    private BroadcastReceiver cityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if(intent.getAction().equals("com.norvino.theatrecitychanged")) {
                int curCode = intent.getIntExtra("curClassCode", 0);
                String curCity = intent.getStringExtra("curClassName");
                updateCity(curCode, curCity);
            }
        }
    };

    /**
     * Resets paging to page 1 and reloads; code 0 shows the province prompt in place of the city
     * name, so a null name is not displayed in that case.
     */
    private void updateCity(int curCode, String curCity) {
        cityCode = curCode;
        cityName = curCity;

        if(curCode == 0) {
            cityText.setText("选择省份");
        } else {
            cityText.setText(cityName);
        }
        currentPage = 1;
        showLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered on the activity here and unregistered in onDestroy, so it
        // stays registered across any destroy and rebuild of the fragment's view.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvino.theatrecitychanged");
        activity.registerReceiver(cityChangedReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each new view starts with no city filter, regardless of any code chosen before.
        cityCode = 0;
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        // Assigned before initView, which inflates into and fills this frame.
        this.container = (FrameLayout) view.findViewById(R.id.loadframe);

        initView();

        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        activity.unregisterReceiver(cityChangedReceiver);
        super.onDestroy();
    }
}
