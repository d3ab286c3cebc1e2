/*
 * Shows one artist's detail page from values passed in the launching Intent: id, name, picture
 * URL, category name and description. It fills the toolbar title, the description text and the
 * picture, and adds a fragment built from the artist id into list_frame. When the passed
 * description is blank, it is fetched in the background and shown on completion. A Runnable posted
 * to a handler loads the same picture through Fresco, turns it into a drawable and cross-fades it
 * into the header background. A favorite button reads and writes FavoriteProvider for the current
 * user and sends a package-scoped broadcast after each change.
 */
package com.norvino.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.fragmentnet.OneArtistsTabTxtFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.json.ContentGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.CoverUtils;
import com.norvino.util.SettingsManager;
import com.norvino.util.ShareUtil;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;

public class OneArtistsTxtActivity extends BaseActivity {
	private Context context;
	private Handler handler;
	/**
	 * Built in the constructor, posted in initViews and removed in onDestroy; it reads artistPic
	 * only when it runs, so it sees the value that onCreate copied from the Intent.
	 */
	private Runnable picLoader;
	private ImageRequest imageRequest;

	private Toolbar toolbar;
	private ActionBar actionBar;

	private SimpleDraweeView artistsPic;
	private TextView artistDesc;
	private ImageView topPicBg;
	private TextView toolbarTitle;
	private ImageView favButton;
	private ImageView shareButton;

	/**
	 * Mirrors the favorite icon; the click handler picks add or remove from this flag rather than
	 * querying the provider again.
	 */
	private boolean favorited = false;

	private int artistId;
	private String artistName;
	private String artistPic;
	private String description;
	private String categoryName;

	public OneArtistsTxtActivity() {
		super();
		picLoader = new Runnable() {
			@Override
			public void run() {
				imageRequest = ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(artistPic))
						.setProgressiveRenderingEnabled(true).build();
				DataSource<CloseableReference<CloseableImage>> dataSource = Fresco
						.getImagePipeline().fetchDecodedImage(imageRequest,
								OneArtistsTxtActivity.this);
				// Results are delivered on the UI-thread executor, so crossFadeBackground can
				// touch topPicBg directly.
				dataSource
						.subscribe(
								new BaseBitmapDataSubscriber() {
									@Override
									public void onNewResultImpl(
											@Nullable Bitmap bitmap) {
										// A null bitmap leaves the current background unchanged.
										if (bitmap != null) {
											Drawable drawable = null;
											// If the blur call throws or returns null, a solid
											// color from R.color.playing_background is used
											// instead.
											try{//处理bitmap/bitmap炸了的情况！
											drawable = CoverUtils.blur(bitmap,
													OneArtistsTxtActivity.this,
													8);
											} catch (Exception e) {
												drawable = null;
											}
											if (drawable == null)
												drawable = new ColorDrawable(
														ContextCompat
																.getColor(
																		context,
																		R.color.playing_background));
											crossFadeBackground(drawable);
										}
									}

									// Load failures are ignored and the header keeps its previous
									// background.
									@Override
									public void onFailureImpl(
											DataSource dataSource) {
									}
								}, UiThreadImmediateExecutorService
										.getInstance());
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initViews, because the favorite calls and the picLoader fallback color both
		// use context.
		context = this;

		setContentView(R.layout.activity_oneartists_txt);

		handler = ContextHandler.getInstance(this);
		// With no extras, artistId stays 0 and the string fields stay null.
		if (getIntent().getExtras() != null) {
			artistId = getIntent().getIntExtra("id", 0);
			artistName = getIntent().getStringExtra("name");
			artistPic = getIntent().getStringExtra("pic");
			categoryName = getIntent().getStringExtra("catename");
			description = AppUtils.trimOrEmpty(getIntent().getStringExtra(
					"descdetail"));
		}
		// The toolbar must be found before setupToolbar, and initViews must run after the Intent
		// fields are read because it shows them and posts picLoader.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar();
		initViews();
		addListFragment();
	}

	/**
	 * Returns the content field of the intro JSON for artistId, or null if either the fetch or the
	 * Gson mapping yields null.
	 */
	private void loadDescription() {
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				JsonObject jo = ResponseParser.fetchJson(ApiUrls
						.getArtistIntroUrl(artistId));
				if (jo == null) {
					return null;
				} else {
					ContentGson contentGson = MainApplication.getGson()
							.fromJson(jo, ContentGson.class);
					if (contentGson != null) {
						return contentGson.getContent();
					} else {
						return null;
					}
				}
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				// Starts from a placeholder and replaces it only with non-blank HTML, converted to
				// plain text. The field is overwritten so that a later share uses the fetched
				// text.
				description = "大师简介(暂无)";
				if (s != null && !s.trim().equals("")) {
					description = Html.fromHtml(s).toString();
				}
				artistDesc.setText(AppUtils.trimOrEmpty(description));
			}
		}.execute();
	}

	private void initViews() {
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setText(artistName);

		topPicBg = (ImageView) findViewById(R.id.top_pic_bg);
		
		artistDesc = (TextView) findViewById(R.id.artist_desc);
	    // The network fetch happens only when the Intent gave no usable description.
	    if (AppUtils.isBlank(AppUtils.trimOrEmpty(description))) {
	    	loadDescription();
	    } else {
	    	artistDesc.setText(AppUtils.trimOrEmpty(description));
	    }
		artistsPic = (SimpleDraweeView) findViewById(R.id.artists_pic);
		// The small picture loads the URL directly; picLoader fetches it separately for the
		// background.
		artistsPic.setImageURI(Uri.parse(artistPic));

		favButton = (ImageView) findViewById(R.id.btn_fav);
		favButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				// Without a network connection the click only shows a toast; neither the provider
				// nor the icon changes.
				if (!NetworkUtils.isNetworkAvailable(context)) {
					Toast.makeText(OneArtistsTxtActivity.this, "无网络，请检查手机能否上网",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Removal uses the same key arguments as isFavorite in updateFavoriteState, so the
				// icon and the stored state stay in step.
				if (favorited) {
					FavoriteProvider.getInstance(context).removeFavorite(3,
							StringUtils.toInt(SettingsManager
									.getInstance(MainApplication.appContext)
									.getUserId()), 0, 0, artistId);
					favButton.setImageResource(R.drawable.rcd_icn_love_white);
					favorited = false;
					// setPackage limits the broadcast to receivers inside this app.
					Intent favChanged = new Intent(
							"com.norvino.favorite_list_changed");
					favChanged.setPackage(getPackageName());
					sendBroadcast(favChanged);
					Toast.makeText(OneArtistsTxtActivity.this, "取消收藏",
							Toast.LENGTH_SHORT).show();
				} else {
					FavoriteProvider.getInstance(context).addFavorite(3,
							StringUtils.toInt(SettingsManager
									.getInstance(MainApplication.appContext)
									.getUserId()), 0, "", 0, "", artistId,
							artistName, artistPic, "", 0, 0, "", categoryName,
							0);
					favButton
							.setImageResource(R.drawable.rcd_icn_love_selected_white);
					favorited = true;
					Intent favChanged = new Intent(
							"com.norvino.favorite_list_changed");
					favChanged.setPackage(getPackageName());
					sendBroadcast(favChanged);
					Toast.makeText(OneArtistsTxtActivity.this, "收藏成功",
							Toast.LENGTH_SHORT).show();

				}
			}
		});
		shareButton = (ImageView) findViewById(R.id.btn_share);
		// The button is hidden, so its listener cannot be reached while it stays GONE.
		shareButton.setVisibility(View.GONE);
		shareButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				shareArtistInfo();
			}
		});
		// The load is posted rather than run inline; the icon is then set from the stored favorite
		// state.
		handler.post(picLoader);
		updateFavoriteState();
	}

	private void addListFragment() {
		// 构造Fragment
		OneArtistsTabTxtFragment tabFragment = OneArtistsTabTxtFragment
				.newInstance(artistId);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// 使用动态加载的方式添加进当前的Activity里
		transaction.add(R.id.list_frame, tabFragment);
		// Unlike commit, this does not throw if the activity state is already saved, but the add
		// may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * On the first call the previous layer is null, so transparent fades to the new drawable. On a
	 * later call the previous layer is a TransitionDrawable, so its layer 1, the last target,
	 * becomes the new start and the layers do not nest.
	 */
	private void crossFadeBackground(Drawable drawable) {
		if (drawable != null) {
			Drawable previousDrawable = topPicBg.getDrawable();
			if (previousDrawable == null) {
				previousDrawable = new ColorDrawable(Color.TRANSPARENT);
			} else if (previousDrawable instanceof TransitionDrawable) {
				previousDrawable = ((TransitionDrawable) previousDrawable)
						.getDrawable(1);
			}
			TransitionDrawable transitionDrawable = new TransitionDrawable(
					new Drawable[] { previousDrawable, drawable });
			transitionDrawable.setCrossFadeEnabled(true);
			// Cross-fade takes 800 ms.
			transitionDrawable.startTransition(800);
			topPicBg.setImageDrawable(transitionDrawable);
		}

	}

	private void setupToolbar() {
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		// The built-in title is hidden because toolbar_title shows the artist name.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_white);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The up arrow behaves the same as the back button.
				onBackPressed();
			}
		});
	}

	private void shareArtistInfo() {
		String title = artistName;
		String content;
		// With a blank description the share text falls back to the artist name plus a fixed
		// phrase; otherwise StringUtils.summarize shortens the description.
		if (StringUtils.isEmpty(AppUtils.trimOrEmpty(description))) {
			content = artistName + " 大师的简介及相关作品。";
		} else {
			content = StringUtils.summarize(description);
		}
		String url = artistPic;
		String by = "戏曲 | 免费 | " + categoryName;

		ShareUtil.shareCard(OneArtistsTxtActivity.this, url, title, content, by);
	}

	/**
	 * Public so that code holding this activity can refresh the icon; it sets both the drawable
	 * and the favorited flag from the provider.
	 */
	public void updateFavoriteState() {
		if (FavoriteProvider.getInstance(context).isFavorite(3,
				StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext)
						.getUserId()), 0, 0, artistId)) {
			favButton
					.setImageResource(R.drawable.rcd_icn_love_selected_white);
			favorited = true;
		} else {
			favButton.setImageResource(R.drawable.rcd_icn_love_white);
			favorited = false;
		}

	}

	@Override
	public void onDestroy() {
		// Drops a picLoader post that has not run yet, so it cannot start a load after the
		// activity is gone.
		handler.removeCallbacks(picLoader);
		super.onDestroy();
	}
}
