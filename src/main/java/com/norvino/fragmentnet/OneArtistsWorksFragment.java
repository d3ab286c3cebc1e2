/*
 * Fetches one artist's song list and shows it in a scrolling list, where tapping a row opens that
 * song in ShowOneMusicActivity. onCreateView reads the artist id from the arguments and calls
 * loadIntro. When the intro request finishes, loadIntro stores the intro as plain text and calls
 * loadWorks, which checks the network and runs LoadWorksTask. That task turns each entry of the
 * response's "content" array into a MusicInfo that carries the intro, then replaces works and
 * installs a new adapter. The intro, works, adapter and currentMusic fields are state shared by
 * these steps.
 */
package com.norvino.fragmentnet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.ShowOneMusicActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.info.MusicInfo;
import com.norvino.json.ContentGson;
import com.norvino.json.GeDanGeInfo;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.net.NetworkUtils;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class OneArtistsWorksFragment extends AttachFragment{

	
	private View rootView;
	/**
	 * Set from the "artistid" argument in onCreateView and used by both requests. It stays 0 if
	 * the fragment has no arguments.
	 */
	private int artistId;
	/**
	 * Written by loadIntro's onPostExecute and copied into every loaded row's albumId.
	 */
	private String intro;
	private EmptyRecyclerView recyclerView;
	private RelativeLayout emptyLayout;
	private TextView emptyText;
	private MyAdapter adapter;
	/**
	 * The list the adapter shows. onPostExecute clears it and refills it on the main thread.
	 */
	private ArrayList<MusicInfo> works = new ArrayList<MusicInfo>();
	private LoadWorksTask loadTask;
	/**
	 * Holds the size of the last parsed "content" array. It is written from the background thread.
	 */
	private int worksCount;

	/**
	 * Holds the row bound most recently by onBindViewHolder, not the row the user tapped.
	 */
	private MusicInfo currentMusic;
	
	private void loadIntro(){
		BackgroundTask<Void, Void, String> asyncTask = new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// A failed fetch, or content that parses to null, yields null and leads to the
				// placeholder intro.
				String url = ApiUrls.getArtistIntroUrl(artistId);
				JsonObject json = ResponseParser.fetchJson(url);
				if (json == null) {
					return null;
				}
				ContentGson content = MainApplication.getGson()
						.fromJson(json, ContentGson.class);
				if (content != null) {
					return content.getContent();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The placeholder stays unless the result is non-blank. For example, both null and
				// "  " keep it.
				intro = "大师简介(暂无)";
				if(result != null && !result.trim().equals("")){
					// HTML tags and entities in the intro are reduced to plain text before it is
					// stored.
					intro = Html.fromHtml(result).toString();
				}
				// The works are loaded once the intro is known, since each work carries it.
				loadWorks();
			}
		};
		asyncTask.execute();
	}

	private void loadWorks() {
		if (NetworkUtils.isNetworkAvailable(activity)) {
			loadTask = new LoadWorksTask();
			loadTask.execute();
		} else {
			// Without a network, no list request is made, so works stays as it was and only the
			// toast appears.
			Toast.makeText(activity, "无网络，请检查手机能否上网",
					Toast.LENGTH_SHORT).show();
		}

	}

	class LoadWorksTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * Filled only in the background, so the shown list never holds half-parsed rows.
		 */
		private final List<MusicInfo> loaded = new ArrayList<>();
		@Override
		protected Boolean doInBackground(Void... params) {
			JsonObject jsonObject = null;
			try {
				// Rows are built apart from the shown list, which onPostExecute replaces on the main
				// thread.
				String url = ApiUrls.artistSongsUrl(artistId+"");
				jsonObject = ResponseParser.fetchJson(url);
				// A null response or a missing "content" key throws here, and the catch below
				// returns false.
				JsonArray array = jsonObject.get("content").getAsJsonArray();
				worksCount = array.size();
				for (int i = 0; i < worksCount; i++) {
					GeDanGeInfo geDan = MainApplication.getGson().fromJson(array.get(i),
							GeDanGeInfo.class);
					MusicInfo info = new MusicInfo();
					// A song id that is not a number throws NumberFormatException. Rows added
					// before that one stay in loaded.
					info.id = Long.parseLong(geDan.getSong_id());
					info.path = geDan.getTitle();
					info.downloaded = false;
					// The album id goes through parseIntSafe instead of Integer.parseInt, so that
					// field alone does not abort the loop.
					info.quality = AppUtils.parseIntSafe(geDan.getAlbum_id());
					info.title = geDan.getAlbum_title();
					info.artist = geDan.getPic();
					info.coverUrl= geDan.getPath();
					info.album = geDan.getDuration();
					info.trackNumber = geDan.getPlaycount();
					info.lyricPath = geDan.getCatename();
					info.sourceType = geDan.getCoin();
					// loadIntro's task has finished before this one starts, so intro is set.
					info.albumId=AppUtils.trimOrEmpty(intro);
					loaded.add(info);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// This runs whatever result is, so after a failure the list shows only the rows built
			// so far, possibly none.
			works.clear();
			works.addAll(loaded);
			// If the fragment has left its activity, works is still refreshed but no adapter is
			// set on the old view.
			if(isAdded()){
				adapter = new MyAdapter(activity,works);
				recyclerView.setAdapter(adapter);
			}
		}
	}
	
	
	class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private int viewType = 1;
		private Activity activity;
		
		public ArrayList<MusicInfo> musics;	
		
		public MyAdapter(Activity activity,ArrayList<MusicInfo> items) {
			this.musics = items;
			this.activity = activity;
		}

		public void updateMusics(ArrayList<MusicInfo> items) {
			this.musics = items;
			this.notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// A null list counts as empty rather than throwing.
			return musics == null ? 0 : musics.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Every row reports the same type, 1, so onCreateViewHolder always builds an
			// ItemViewHolder.
			return viewType;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				final int position) {
			if (holder instanceof ItemViewHolder) {
				currentMusic = musics.get(position);
				ItemViewHolder vh = (ItemViewHolder) holder;
				// The adapter shows path, lyricPath and artist. LoadWorksTask filled these from
				// title, catename and pic.
				vh.nameText.setText(currentMusic.path);
				vh.albumText.setText(currentMusic.lyricPath);
				// The image URI comes from the same artist field.
				vh.artImage.setImageURI(Uri.parse(currentMusic.artist));
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
				int viewType) {
			return new ItemViewHolder(LayoutInflater.from(
					viewGroup.getContext()).inflate(
					R.layout.fragment_oneartistsworks_item, viewGroup, false));
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder implements
				View.OnClickListener {
			
			protected TextView nameText;
			protected TextView albumText;
			SimpleDraweeView artImage;

			public ItemViewHolder(View itemView) {
				super(itemView);
				nameText = (TextView) itemView.findViewById(R.id.playlist_name);
				albumText = (TextView) itemView.findViewById(R.id.album_name);
				artImage = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				// A tap without a network only shows the toast and does not open the song.
				if(!NetworkUtils.isNetworkAvailable(activity)){
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				int position = getAdapterPosition();
				// getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the row is not
				// bound, for example during a list change, so taps then are ignored.
				if (position > -1) {
					MusicInfo music = musics.get(position);
					Intent intent = new Intent(activity, ShowOneMusicActivity.class);
					// The whole MusicInfo goes in the intent under "music", so MusicInfo must be a
					// type that putExtra accepts, such as Parcelable or Serializable.
					intent.putExtra("music", music);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_no_anim);

				}
			}
		}
	}
	public static OneArtistsWorksFragment newInstance(int artistId) {
		OneArtistsWorksFragment f = new OneArtistsWorksFragment();
		Bundle args = new Bundle();
		// The key "artistid" must match the one read in onCreateView.
		args.putInt("artistid", artistId);
		f.setArguments(args);
		return f;
	}
	@Override
	public void refreshAdapter() {
		// Does nothing until the first load has installed an adapter.
		if (adapter != null)
			adapter.notifyDataSetChanged();

	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (getArguments() != null) {
			artistId = getArguments().getInt("artistid");
		}
		// loadIntro starts loadWorks when it has finished.
		loadIntro();
		// Passing false leaves attaching the view to the fragment system.
		rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_oneartists_txt,container, false);
		recyclerView = (EmptyRecyclerView)rootView.findViewById(R.id.my_recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setHasFixedSize(true);
		recyclerView.setHasHeader(false);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(
				activity, LinearLayoutManager.VERTICAL, true);
		recyclerView.addItemDecoration(itemDecoration);
		emptyText = (TextView) rootView.findViewById(R.id.iv_empty_txt);
		emptyText.setGravity(Gravity.CENTER | Gravity.CENTER);
		emptyLayout = (RelativeLayout) rootView.findViewById(R.id.empty);
		// The empty layout is given to the list so it can be shown while there are no rows.
		recyclerView.setEmptyView(emptyLayout);
		return rootView;		
	}
}
