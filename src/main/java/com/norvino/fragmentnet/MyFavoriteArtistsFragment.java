/*
 * Shows the current user's favorites of type 3 as a list of artists, and lets the user open one,
 * delete one or clear them all. onCreateView only creates a frame container. setUserVisibleHint
 * builds the content view once, the first time the page is visible. loadFavorites then puts a
 * loading view in the frame and runs FavoriteLoadTask, whose onPostExecute refills the shared
 * favoriteList, installs a new MyAdapter and swaps the content view into the frame. Deletes and
 * clear-all update FavoriteProvider, the adapter's items and the count text directly, without
 * reloading.
 */
package com.norvino.fragmentnet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.OneArtistsActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.info.FavoriteRecord;
import com.norvino.info.MusicInfo;
import com.norvino.net.NetworkUtils;
import com.norvino.provider.FavoriteProvider;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.EmptyRecyclerView;
import com.norvino.widget.SafeClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * contentView stays null until the page first becomes visible, and reloadData uses that null as
 * its "not built yet" test.
 */
public class MyFavoriteArtistsFragment extends AttachFragment {

	private TextView orderView;
	private ImageView playAllIcon;
	private TextView playAllText;
	private TextView countView;
	private TextView clearAllView;
	private EmptyRecyclerView recyclerView;
	private RelativeLayout emptyView;
	private MyAdapter adapter;

	/**
	 * Used on the background thread to turn each record's scDate into the string kept in artistId,
	 * which binding later passes to StringUtils.formatTime.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



	/**
	 * The frame from load_framelayout; it holds the loading view during a load and the content
	 * view after it.
	 */
	private FrameLayout container;
	private View loadingView;

	private View contentView;
	/**
	 * A new instance is made for every load; loaded gathers rows off the main thread so
	 * favoriteList is only touched in onPostExecute.
	 */
	class FavoriteLoadTask extends BackgroundTask<Void, Void, Boolean> {
		private final List<MusicInfo> loaded = new ArrayList<>();

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Asks for favorites of type 3 for the user id read from settings and converted
				// with StringUtils.toInt.
				List<FavoriteRecord> list = FavoriteProvider.getInstance(activity).getFavorites(3, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
				// Rows are built apart from the shown list, which onPostExecute replaces on the main
				// thread.
				for(FavoriteRecord record : list){
					// MusicInfo fields are reused as carriers: quality holds the artist id,
					// artistId the formatted follow time, artist the picture URI, lyricPath the
					// category name. The bind and click code read them back under the same
					// mapping.
					MusicInfo one = new MusicInfo();
					one.downloaded = false;
					one.quality = record.artistId;
					one.title = record.artistName;
					one.artistId = dateFormat.format(record.scDate);
					one.artist = record.img;
					one.lyricPath = record.cateName;
					loaded.add(one);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On an exception the trace is printed and false is returned, but rows added before
			// the failure stay in loaded, and onPostExecute still shows them.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		// The list is refilled in place, so favoriteList keeps its identity and the adapter built
		// below shares it.
		favoriteList.clear();
		favoriteList.addAll(loaded);
			countView.setText("(共 " + favoriteList.size() + " 个)");
			// A fresh adapter on every load; because it holds favoriteList itself, deletes through
			// items also shrink favoriteList.
			adapter = new MyAdapter(activity, favoriteList);
			recyclerView.setAdapter(adapter);

			// removeAllViews drops the loading view and any earlier copy of the content before the
			// content view is attached again.
			container.removeAllViews();
			container.addView(contentView);
		}
	}

	private FavoriteLoadTask loadTask;
	private Handler handler;


	/**
	 * Owned by the fragment, filled by FavoriteLoadTask and handed to each new MyAdapter.
	 */
	private ArrayList<MusicInfo> favoriteList = new ArrayList<MusicInfo>();

	/**
	 * Overwritten on every bind, so it holds the last row bound, not a selection.
	 */
	private MusicInfo currentMusic;
	private int selectedIndex;
	
	class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		
		public ArrayList<MusicInfo> items;
		private Activity context;
		public MyAdapter(Activity context, ArrayList<MusicInfo> items){
			this.items = items;
			this.context = context;
		}
		
		/**
		 * Swaps the reference, so after clear-all the adapter no longer shares favoriteList until
		 * the next load installs a new adapter.
		 */
		public void setItems(ArrayList<MusicInfo> items){
			this.items = items;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getItemCount() {
			if(items == null) return 0;
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			// Writes the fragment-wide currentMusic rather than a local.
			currentMusic = items.get(position);
			ItemViewHolder itemHolder = (ItemViewHolder)holder;
			itemHolder.titleView.setText(currentMusic.title);
            itemHolder.albumNameView.setText(currentMusic.lyricPath);
			itemHolder.playStateView.setImageURI(Uri.parse(currentMusic.artist));
			// artistId holds the date text made by dateFormat during loading, not an id.
			itemHolder.operTimeView.setText(StringUtils.formatTime(currentMusic.artistId));

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_my_detail_item, parent, false));
		}
		
		 public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
			 protected TextView titleView;
			 ImageView deleteButton;

			 SimpleDraweeView playStateView;
             protected TextView albumNameView;
			 protected TextView durationView;
			 protected TextView operTimeView;
	            public ItemViewHolder(final View view) {
	                super(view);
	                titleView = (TextView) view.findViewById(R.id.song_title);
	                deleteButton = (ImageView) view.findViewById(R.id.my_delete);
	                
	                deleteButton.setOnClickListener(new SafeClickListener() {
    					@Override
    					public void onSafeClick(View v) {
    						if(!NetworkUtils.isNetworkAvailable(context)) {
    	    		    			Toast.makeText(context, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
    	    		    			return;
    	    		    	}
    						// getAdapterPosition gives -1 when the holder has no current position,
    						// such as during a removal, so such clicks do nothing.
    						int pos = ItemViewHolder.this.getAdapterPosition();
    						if(pos > -1) {
    							// quality carries the artist id set during loading.
    							int id = items.get(pos).quality;
    							FavoriteProvider.getInstance(context).removeFavorite(3, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), 0, 0, id);
    							items.remove(pos);
    							notifyItemRemoved(pos);
    							// Rebinds the rows that moved up. For example, with 5 rows and pos
    							// 1 removed, size becomes 4 and rows 1 to 3 are rebound. Removing
    							// pos 4 leaves size 4, equal to pos, so this step is skipped.
    							if(pos != items.size()){
    								notifyItemRangeChanged(pos, items.size() - pos);
    							}
    							notifyDataSetChanged();
    							// The count is taken from items after the removal.
    							countView.setText("(共 " + items.size() + " 个)");
    						}
    					}

    				});

	                //查找
	                playStateView = (SimpleDraweeView) itemView.findViewById(R.id.play_state);
	                albumNameView = (TextView) itemView.findViewById(R.id.album_name);
	                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
	                // Artist rows have no duration, so the shared item layout's duration field is
	                // hidden.
	                durationView.setVisibility(View.GONE);
	                operTimeView = (TextView) itemView.findViewById(R.id.oprtime);

                    view.setOnClickListener(this);
	            }

	            @Override
                public void onClick(View v) {
	            	if(!NetworkUtils.isNetworkAvailable(context)) {
	    		    	Toast.makeText(context, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
	    		    	return;
	    		    }
                    int position = getAdapterPosition();
                    if (position > -1) {
                        final MusicInfo artist = items.get(position);
                        Intent intent = new Intent(context, OneArtistsActivity.class);
						// The extras reuse the field mapping from loading: quality is the id,
						// artist the picture, title the name, lyricPath the category.
						intent.putExtra("id", artist.quality);
						intent.putExtra("pic", artist.artist);
                        intent.putExtra("name", artist.title);
						intent.putExtra("catename", artist.lyricPath);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);//跳转动画
                    }
                }
	        }
	}
	
	@Override
	public void reloadData(){
		if(contentView != null) {
			loadFavorites();
		}
	}

	private void initContentView(){

		// Inflated with container as parent for layout params but not attached; onPostExecute
		// attaches it once data is in.
		contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_myfavorite, container, false);
		orderView = contentView.findViewById(R.id.order);
		orderView.setVisibility(View.GONE);
		playAllIcon = (ImageView) contentView.findViewById(R.id.play_all);
		playAllIcon.setImageResource(R.mipmap.icon_art);
		playAllText = (TextView) contentView.findViewById(R.id.play_all_text);
		playAllText.setText("关注的大师");
		countView = contentView.findViewById(R.id.play_all_number);
		clearAllView = contentView.findViewById(R.id.clear_all);

		clearAllView.setOnClickListener(new SafeClickListener() {
			@Override
    		public void onSafeClick(View v) {
				if(!NetworkUtils.isNetworkAvailable(activity)) {
	    			Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
	    			return;
	    		}
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle("确定要清空吗?")
						.setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								// Removes every type 3 favorite for the user in a single provider
								// call on the main thread.
								FavoriteProvider.getInstance(activity).removeFavoritesByType(3, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));

								// The adapter is null until the first load has finished, and then
								// only the count is reset.
								if(adapter != null) {
									adapter.setItems(new ArrayList<MusicInfo>());
								}
								countView.setText("(共 " + "0 个)");

								dialog.dismiss();
							}
						}).setNegativeButton(activity.getString(R.string.cancel),new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						}).show();
				// The dialog's buttons can be fetched only after show(), so styling comes after
				// it.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity,R.color.dialogSureBg));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity,R.color.dialogCancelBg));
			}
		});
		
		recyclerView = (EmptyRecyclerView) contentView.findViewById(R.id.my_recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setHasFixedSize(true);
		
		DividerItemDecoration itemDecoration = new DividerItemDecoration(activity,1,true);
		recyclerView.addItemDecoration(itemDecoration);
		
		emptyView = (RelativeLayout) contentView.findViewById(R.id.empty);
		// EmptyRecyclerView shows emptyView when the adapter has no items, such as after a
		// clear-all.
		recyclerView.setEmptyView(emptyView);

		loadFavorites();
	}

	private void loadFavorites() {
		// With no network, no loading view is added and on first build the content view is never
		// attached, so the frame stays blank until reloadData succeeds.
		if(!NetworkUtils.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
			return;
		}

		// Each call inflates a new loading view; onPostExecute clears it with removeAllViews.
		loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
		container.addView(loadingView);
		loadTask = new FavoriteLoadTask();
		loadTask.execute();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
		// Only sets up the frame; the real content is inflated in setUserVisibleHint, which runs
		// from here too when the page is already shown.
		handler = ContextHandler.getInstance(activity);
		View view = inflater.inflate(R.layout.load_framelayout, container, false);
		this.container = (FrameLayout) view.findViewById(R.id.loadframe);
		// A page shown before its view existed is built now.
		if (getUserVisibleHint()) {
			setUserVisibleHint(true);
		}
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// contentView == null builds the content only once. container != null is needed because
		// the hint can arrive before onCreateView has created the frame.
		if (isVisibleToUser && contentView == null && container != null) {
			initContentView();
		}
	}
}
