/*
 * Shows a bottom-anchored dialog menu of actions for one track passed in as a MusicInfo: toggling
 * a favorite, adding it to the play queue, sharing it, and opening its series. onCreateView
 * inflates the layout, then loadArguments copies the MusicInfo fields into local strings, builds
 * the rows and creates the adapter, after which setupItemClickListener attaches click handling and
 * sets the adapter. Row clicks are dispatched by position, and because the playlist row exists
 * only for TYPE_DEFAULT, the same position means a different action in each show type. A receiver
 * registered in onCreate and removed in onDestroy re-checks the favorite state when login changes,
 * and onStart sizes the window to the row count.
 */
package com.norvino.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.OneSeriesDetailActivity;
import com.norvino.adapter.DingshiItem;
import com.norvino.adapter.MusicFlowAdapter;
import com.norvino.info.MusicInfo;
import com.norvino.json.ContentGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.service.MusicPlayerService;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.RewardAdManager;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreFragment extends AttachDialogFragment {
	
	
	/**
	 * The constant TYPE_DEFAULT.
	 */
	public static final int TYPE_DEFAULT = 0;

	/**
	 * The constant TYPE_ALBUM.
	 */
	public static final int TYPE_ALBUM   = 1;

	/**
	 * Menu rows in display order; buildMenu always adds the favorite row first, so
	 * refreshFavoriteState can update index 0 directly.
	 */
	private List<DingshiItem> list=new ArrayList<DingshiItem>();

	private MusicFlowAdapter adapter;
	private LinearLayoutManager mLayoutManager;
	private RecyclerView mRecyclerView;
	private TextView titleTxt;
	private LinearLayout closedLayout;

	/** The id. */
	private String id, albumId, name, audioUrl = "", albumName, picUrl;
	private String lyricPath = "";
	private String album = "";
	private int playCount = 0, sourceType = 0;
	/**
	 * With TYPE_DEFAULT the playlist row sits at position 1, pushing share to 2 and the series row
	 * to 3; any other value leaves share at 1 and the series row at 2, which is why the click
	 * handler switches on both.
	 */
	private int showType = TYPE_DEFAULT;
	
	private MusicInfo musicInfo;
	/**
	 * Set by refreshFavoriteState; decides whether a click on row 0 removes or adds the favorite.
	 */
	private boolean favorited = false;

	/**
	 * Instantiates a new more fragment.
	 */
	public MoreFragment() {
		
	}

	/**
	 * Appends one row to list, storing the drawable id as the item's value.
	 */
	public void addMenuItem(String title, int imgid, String desc) {
		DingshiItem item = new DingshiItem();
		item.setTitle(title);
		item.setValue(imgid);
		item.setGotoText(desc);
		list.add(item);
	}

	private void buildMenu() {
		addMenuItem("放入我的收藏", R.drawable.rcd_icn_love_blue, "");
		if (showType == TYPE_DEFAULT) {
			addMenuItem("加入播放列表", R.drawable.addto_playqueen_blue, "");
		}
		addMenuItem("分享给好朋友", R.drawable.actionbar_share_blue, "");
		// The series row appears only when a title was supplied, so the list ends up with two to
		// four rows.
		if (StringUtils.isNotEmpty(albumName)) {
			addMenuItem("专辑：" + albumName, R.drawable.more_menu_alb_blue, "");
		}
		
		// Runs after the rows exist because it rewrites the icon of row 0.
		refreshFavoriteState();
	}

	/**
	 * Share music.
	 */
	private void shareMusic() {
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread: fetches the content JSON for the numeric id and
				// returns its content text, or null if the fetch or parsing yields nothing.
				JsonObject json_obj = ResponseParser.fetchJson(ApiUrls.getContentUrl(StringUtils.toInt(id)));
				if(json_obj == null){
					return null;
				}
				ContentGson cont_gson = MainApplication.getGson().fromJson(json_obj, ContentGson.class);
				if(cont_gson != null){
					return cont_gson.getContent();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Falls back to the album text when no content came back; otherwise the HTML
				// content is reduced to plain text.
				String share_contents = album;
				if (AppUtils.isNotBlank(result)) {
					share_contents = Html.fromHtml(AppUtils.trimOrEmpty(result)).toString();
				}

				String share_link = AppUtils.getWebDir(MainApplication.appContext);
				// For id 42 this appends html/unit/42.html to the web directory.
				share_link += "html/unit/"+ StringUtils.toInt(id) +".html";

				ShareFragment shareFrag = ShareFragment.newInstance(name, picUrl, share_link, share_contents);
				shareFrag.show(((AppCompatActivity) activity).getSupportFragmentManager(), "shareframent");
			}
		}.execute();
	}

	/**
	 * Load arguments.
	 */
	private void loadArguments() {
		if(getArguments() != null){
			musicInfo = getArguments().getParcelable("music");
			showType = getArguments().getInt("showType");
		}
		// A missing argument yields an empty MusicInfo, so the field reads below always have an
		// object to read from.
		if(musicInfo == null){
			musicInfo = new MusicInfo();
		}
		// Fields are copied under the names used here: albumId from quality, albumName from title,
		// name from path, picUrl from artist, audioUrl from coverUrl.
		id = "" + musicInfo.id;
		albumId = "" + musicInfo.quality;
		albumName = musicInfo.title;
		name = musicInfo.path;
		picUrl = musicInfo.artist;
		audioUrl = musicInfo.coverUrl;
		lyricPath = musicInfo.lyricPath;
		album = musicInfo.album;
		sourceType = musicInfo.sourceType;
		playCount = musicInfo.trackNumber;

		
		// titleTxt must already be bound, which holds because onCreateView calls this after its
		// view lookups.
		titleTxt.setText(name);
		adapter = new MusicFlowAdapter(activity,list,musicInfo);
		buildMenu();
	}


	/**
	 * New instance more fragment.
	 *
	 * @param musicinfo the musicinfo
	 * @param showType  the show type
	 * @return the more fragment
	 */
	public static MoreFragment newInstance(MusicInfo musicinfo, int showType) {
		MoreFragment frag = new MoreFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("music", musicinfo);
		bundle.putInt("showType", showType);
		frag.setArguments(bundle);
		return frag;
	}
	
	

	private void setupItemClickListener() {
		if (adapter != null) {
			adapter.setOnItemClickListener(new MusicFlowAdapter.OnItemClickListener() {

				@Override
				public void onItemClick(View view, String position) {

					// Every row goes through this check first; without a connection nothing else
					// happens and the dialog stays open.
					if (!NetworkUtils.isNetworkAvailable(activity)) {
						Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					
					// The position arrives as a string and is parsed; its meaning depends on
					// showType, following the row order in buildMenu.
					switch (Integer.parseInt(position)) {
					case 0:
						// 放入我的收藏，或取消收藏
						if (favorited) {
							// Removal and insertion use the same key as isFavorite: type 1,
							// current user id, track id, albumId and 0.
							FavoriteProvider.getInstance(activity).removeFavorite(1, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), StringUtils.toInt(id),
									StringUtils.toInt(albumId), 0);
							// The package-restricted broadcast tells other screens in the app that
							// the favorite list changed.
							Intent send = new Intent("com.norvino.favorite_list_changed");
							send.setPackage(activity.getPackageName());
							activity.sendBroadcast(send);
							Toast.makeText(activity, "取消收藏", Toast.LENGTH_SHORT).show();
						} else {
							FavoriteProvider.getInstance(activity).addFavorite(1, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), StringUtils.toInt(id), name,
									StringUtils.toInt(albumId), albumName, 0, "", picUrl, album, playCount, 0,
									audioUrl, lyricPath,
									sourceType);
							
							Intent send = new Intent("com.norvino.favorite_list_changed");
							send.setPackage(activity.getPackageName());
							activity.sendBroadcast(send);
							
							Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show();
						}
						dismiss();
						break;
					case 1:
						switch (showType) {
						case TYPE_DEFAULT:
							// When the check reports too few coins, the handler returns early
							// without dismissing.
							if(RewardAdManager.getInstance(activity).checkCoinsInsufficient(musicInfo.sourceType)){
								return;
							}
							// 加入播放列表
							HashMap<Long, MusicInfo> infoList = new HashMap<Long, MusicInfo>();
							// addToPlaylist takes a map from id to MusicInfo plus the ids to add,
							// and here both hold the single track; a result of 1 means added, 2
							// means already queued, and anything else is shown as an error.
							long[] musinfo = new long[1];
							musinfo[0] = musicInfo.id;
							infoList.put(musinfo[0], musicInfo);
							int resinfo = MusicPlayerService.addToPlaylist(infoList, musinfo);
							if (resinfo == 1) {
								Toast.makeText(activity, "加入播放列表,成功", Toast.LENGTH_SHORT).show();
							} else if (resinfo == 2) {
								Toast.makeText(activity, "已在播放列表中", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity, "出现错误,稍后重试", Toast.LENGTH_SHORT).show();
							}
							break;
						// In the album layout, position 1 is the share row.
						default:
							shareMusic();
							break;
						}
						dismiss();
						break;
					case 2:
						switch (showType) {
						case TYPE_DEFAULT:
							shareMusic();
							break;
						default:
							// The album id is the series id here; the detail screen opens only for a
							// positive value, otherwise the menu just closes.
							if (StringUtils.isNotEmpty(albumId) && StringUtils.toInt(albumId) > 0) {
								Intent intent = new Intent(activity, OneSeriesDetailActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("sid", albumId);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
							}
							break;
						}
						dismiss();
						break;
					case 3:
						
						// Position 3 exists only in TYPE_DEFAULT when the series row was added;
						// the series screen opens only for a positive id.
						if (StringUtils.isNotEmpty(albumId) && StringUtils.toInt(albumId) > 0) {
							Intent intent = new Intent(activity, OneSeriesDetailActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("sid", albumId);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
						}
						
						break;
					}
				}
			});
			// The RecyclerView gets its adapter only here, after the listener is in place.
			mRecyclerView.setAdapter(adapter);
		}
	}
	
	private void addItemDivider() {
		final DividerItemDecoration lineitem = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, false);
		mRecyclerView.addItemDecoration(lineitem);

	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.norvino.userloginchanged");
		// Paired with the unregister in onDestroy; the receiver is registered on the activity, not
		// on the view.
		activity.registerReceiver(loginReceiver, mFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// Anchors the dialog to the bottom edge of the screen, centred horizontally.
		params.gravity = Gravity.BOTTOM | Gravity.CENTER;
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setAttributes(params);
		View view = inflater.inflate(R.layout.more_fragment, container);
		titleTxt = (TextView) view.findViewById(R.id.pop_list_title);
		
		mRecyclerView = (RecyclerView) view.findViewById(R.id.pop_list);
		mLayoutManager = new LinearLayoutManager(activity);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setHasFixedSize(true);
		closedLayout = (LinearLayout) view.findViewById(R.id.closed_layout);
		closedLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				dismiss();
			}
		});
		// Order matters: loadArguments needs titleTxt and creates the adapter that
		// setupItemClickListener then wires to the list.
		loadArguments();
		setupItemClickListener();
		
		addItemDivider();
		
		return view;

	}

	
	@Override
	public void onDestroy() {
		activity.unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each row counts as 50dp plus one pixel for its divider, and another 50dp is added for
		// the rest of the layout; if dipToPxFloat(50) returned 100, four rows would give 4 × 101 =
		// 404 plus 100, a 504-pixel window.
		float divider = 1 + AppUtils.dipToPxFloat(50);
		int height = (int) (list.size() * divider);
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height + (int) AppUtils.dipToPxFloat(50));
		getDialog().setCanceledOnTouchOutside(true);

	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A login change alters the user id in the favorite key, so the state is looked up
			// again.
			if (intent.getAction().equals("com.norvino.userloginchanged")) {
				refreshFavoriteState();
			}
		}
	};
	
	public void refreshFavoriteState() {
		if (FavoriteProvider.getInstance(activity).isFavorite(1, StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()), StringUtils.toInt(id),
				StringUtils.toInt(albumId), 0)) {
			// Only a positive result changes anything: row 0 gets the selected icon and favorited
			// becomes true.
			list.get(0).setValue(R.drawable.rcd_icn_love_selected_blue);
			favorited = true;
			if (adapter != null) {
				// The adapter's items are pointed back at list before it redraws.
				adapter.items = list;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
