/*
 * Shows one artist's page: a header with picture, name, description, favorite and share buttons,
 * above a tab fragment that lists the artist's content. onCreate copies the intent extras into
 * fields, then calls setupToolbar, bindViews and addTabFragment, and each of these reads those
 * fields. The header background is fetched on a posted task, blurred and cross-faded in. The
 * description is loaded in the background when none was passed in. The favorite flag, the provider
 * record and the button icon are kept in step, with an in-app broadcast on each change.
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
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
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
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.fragment.ArtistsDescFragment;
import com.norvino.fragment.ShareFragment;
import com.norvino.fragmentnet.OneArtistsTabFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.json.ContentGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.MainPlayJumpActionProvider;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.CoverUtils;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;

/**
 * BaseActivity supplies setStateCallbacks, which receives the action provider once the menu
 * exists.
 */
public class OneArtistsActivity extends BaseActivity {

    private Context context;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Stays null until onCreateOptionsMenu runs, so the app bar listener checks for null and skips
     * icon changes that arrive before the menu is built.
     */
    public MainPlayJumpActionProvider actionProvider;
    private int artistId;
    private String artistName;
    /**
     * Defaults to empty so that Uri.parse in bindViews and loadPicTask gets a string even when the
     * activity starts without extras.
     */
    private String picUrl = "";
    private String cateName;
    private String artistDesc;

    private TextView titleView;
    private ImageView topPicBg;
    private TextView artistNameView;
    private SimpleDraweeView picView;
    private ImageView moreBtn;
    private ImageView favBtn;
    private ImageView shareBtn;
    private TextView descView;
    private AppBarLayout appBarLayout;
    /**
     * Decides whether the next click on favBtn removes or adds. It is set by refreshFavoriteState
     * and by each successful click.
     */
    private boolean favorite = false;
    private Handler handler;
    private ImageRequest picRequest;

    /**
     * Asks FavoriteProvider with kind 3, the user id converted by StringUtils.toInt, two zeros and
     * artistId. addFavorite and removeFavorite in the click handler use the same kind, user and
     * artistId, so a change to one must be made to all three. It needs favBtn, so it is only valid
     * after bindViews has found it.
     */
    public void refreshFavoriteState() {
        boolean currentItemFavorite = FavoriteProvider
                .getInstance(context).isFavorite(
                        3,
                        StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext)
                                .getUserId()), 0, 0,
                        artistId);

        if (currentItemFavorite) {
            favBtn.setImageResource(R.drawable.rcd_icn_love_selected_white);
            favorite = true;
        } else {
            favBtn.setImageResource(R.drawable.rcd_icn_love_white);
            favorite = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_oneartists);
        // Used to post loadPicTask. onDestroy removes that task again.
        handler = ContextHandler.getInstance(this);
        // With no extras, artistId stays 0, the picture address stays empty and the other strings
        // stay null. A single missing "id" extra also gives 0.
        if (getIntent().getExtras() != null) {
            artistId = getIntent().getIntExtra("id", 0);
            artistName = getIntent().getStringExtra("name");
            picUrl = getIntent().getExtras().getString("pic", "");
            cateName = getIntent().getStringExtra("catename");
            artistDesc = getIntent().getStringExtra("descdetail");
        }
        // The toolbar must be found before setupToolbar. bindViews must run after the extras are
        // read, because it shows artistName, artistDesc and picUrl.
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        bindViews();
        addTabFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        // The cast requires the menu item's action provider to be a MainPlayJumpActionProvider.
        // White matches the initial expanded header.
        actionProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.main_play_audio_jump));
        actionProvider.setIconColor(this, R.color.white);
        setStateCallbacks(actionProvider);
        return true;
    }

    private void bindViews() {
        titleView = findViewById(R.id.toolbar_title);
        topPicBg = findViewById(R.id.top_pic_bg);
        artistNameView = findViewById(R.id.artist_name);
        artistNameView.setText(artistName);
        descView = findViewById(R.id.artist_desc);
        // descView is assigned before the fetch starts because onPostExecute writes into it.
        if (AppUtils.isBlank(artistDesc)) {
            loadArtistDesc();
        } else {
            descView.setText(artistDesc);
        }
        picView = findViewById(R.id.artists_pic);
        // picView shows the picture itself. The blurred header copy is fetched separately by
        // loadPicTask from the same address.
        picView.setImageURI(Uri.parse(picUrl));
        moreBtn = findViewById(R.id.btn_more);
        moreBtn.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                // artistDesc is read at click time, so after loadArtistDesc finishes the dialog
                // gets the fetched text or the placeholder.
                ArtistsDescFragment frag = ArtistsDescFragment.newInstance(
                        artistId + "", artistName, artistDesc);
                frag.show(
                        ((AppCompatActivity) context)
                                .getSupportFragmentManager(),
                        "artistsDescFragment");
            }
        });

        favBtn = findViewById(R.id.btn_fav);
        favBtn.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                // Without a network, neither the favorite record nor the icon changes; only a
                // short toast appears.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    Toast.makeText(OneArtistsActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else {
                    if (favorite) {
                        // Order of removal: provider record first, then icon and flag, then the
                        // broadcast.
                        FavoriteProvider.getInstance(context)
                                .removeFavorite(3,
                                        StringUtils
                                                .toInt(SettingsManager.getInstance(MainApplication.appContext)
                                                        .getUserId()),
                                        0, 0, artistId);

                        favBtn.setImageResource(R.drawable.rcd_icn_love_white);
                        favorite = false;
                        Intent favListBroadcast = new Intent(
                                "com.norvino.favorite_list_changed");
                        // setPackage limits the broadcast to receivers in this app.
                        favListBroadcast.setPackage(getPackageName());
                        sendBroadcast(favListBroadcast);

                        Toast.makeText(OneArtistsActivity.this,
                                "取消收藏", Toast.LENGTH_SHORT).show();
                    } else {
                        // Stores artistId, name, picUrl and cateName under kind 3. The other slots
                        // get zeros or empty strings.
                        FavoriteProvider
                                .getInstance(context)
                                .addFavorite(
                                        3,
                                        StringUtils
                                                .toInt(SettingsManager.getInstance(MainApplication.appContext)
                                                        .getUserId()),
                                        0, "", 0, "", artistId,
                                        artistName, picUrl,
                                        "",
                                        0, 0, "",
                                        cateName,
                                        0);

                        favBtn.setImageResource(R.drawable.rcd_icn_love_selected_white);
                        favorite = true;
                        Intent favListBroadcast = new Intent(
                                "com.norvino.favorite_list_changed");
                        favListBroadcast.setPackage(getPackageName());
                        sendBroadcast(favListBroadcast);
                        Toast.makeText(OneArtistsActivity.this,
                                "收藏成功", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        shareBtn = findViewById(R.id.btn_share);
        shareBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showShareDialog();
            }

        });
        appBarLayout = findViewById(R.id.appbar);
        // Only the fully collapsed state gets the light toolbar background, dark back icon, blue
        // provider icon and the artist name as title. The expanded state and every intermediate
        // state use a transparent toolbar, white icons and an empty title.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.EXPANDED) {

                    if (toolbar != null) {
                        toolbar.setNavigationIcon(R.drawable.actionbar_back_white);
                        toolbar.setBackgroundColor(Color.TRANSPARENT);
                    }
                    if (actionProvider != null) {
                        actionProvider.setIconColor(OneArtistsActivity.this, R.color.white);
                    }
                    titleView.setText("");
                } else if (state == State.COLLAPSED) {

                    if (toolbar != null) {
                        toolbar.setNavigationIcon(R.drawable.actionbar_back);
                        toolbar.setBackgroundColor(
                                context.getResources()
                                        .getColor(R.color.background_material_light_1));
                    }
                    if (actionProvider != null) {
                        actionProvider.setIconColor(OneArtistsActivity.this, R.color.blue);
                    }

                    titleView.setText(artistName);
                } else {
                    if (toolbar != null) {
                        toolbar.setNavigationIcon(R.drawable.actionbar_back_white);
                        toolbar.setBackgroundColor(Color.TRANSPARENT);
                    }

                    if (actionProvider != null) {
                        actionProvider.setIconColor(OneArtistsActivity.this, R.color.white);
                    }
                    titleView.setText("");
                }
            }
        });
        // Posting defers the image fetch until after onCreate returns.
        handler.post(loadPicTask);
        // Must follow the findViewById for favBtn, since the refresh sets its icon.
        refreshFavoriteState();
    }

    // Loads the artist picture and shows a blurred copy as the header background.
    private Runnable loadPicTask = new Runnable() {
        @Override
        public void run() {
            // Because progressive rendering is enabled, the pipeline may deliver more than one
            // result. Each result is blurred and cross-faded again from the previously shown
            // layer.
            picRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(picUrl))
                    .setProgressiveRenderingEnabled(true).build();
            DataSource<CloseableReference<CloseableImage>> dataSource =
                    Fresco.getImagePipeline().fetchDecodedImage(picRequest, OneArtistsActivity.this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {

                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    Drawable blurred = null;
                    if (bitmap != null) {
                        try {
                            blurred = CoverUtils.blur(bitmap, OneArtistsActivity.this, 8);
                        } catch (Exception e) {
                        }
                        Drawable backgroundDrawable;
                        if (blurred != null) {
                            backgroundDrawable = blurred;
                        } else {
                            backgroundDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.playing_background));
                        }
                        setBlurredBackground(backgroundDrawable);
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }
    };

    private void addTabFragment() {
        OneArtistsTabFragment mRadioTabFragment = OneArtistsTabFragment.newInstance(artistId);
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.list_frame, mRadioTabFragment);
        // The commit goes ahead even if the state has already been saved, so it does not throw
        // then. The addition can then be lost when the state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * A null drawable is ignored, so the current background stays.
     */
    private void setBlurredBackground(final @Nullable Drawable backgroundDrawable) {
        if (backgroundDrawable != null) {
            final int fadeDuration = 800;
            // The fade starts from whatever is shown now. If that is a TransitionDrawable left by
            // an earlier call, its layer 1 (the earlier target) is used, so transitions never
            // nest. For example, a second result fades from the first blurred image to the second
            // one.
            Drawable currentDrawable = topPicBg.getDrawable();
            if (currentDrawable == null) {
                currentDrawable = new ColorDrawable(Color.TRANSPARENT);
            } else if (currentDrawable instanceof TransitionDrawable) {
                currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
            }

            TransitionDrawable transitionDrawable =
                    new TransitionDrawable(new Drawable[]{currentDrawable, backgroundDrawable});
            transitionDrawable.setCrossFadeEnabled(true);
            // The cross-fade takes 800 ms.
            transitionDrawable.startTransition(fadeDuration);
            topPicBg.setImageDrawable(transitionDrawable);
        }
    }


    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The built-in title is hidden because titleView carries the artist name, and only when
        // collapsed.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_white);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toolbar's back arrow behaves like the system back action.
                OneArtistsActivity.this.onBackPressed();

            }
        });
    }


    private void showShareDialog() {
        // The share target is a local path under the app's web directory; artistId 42 gives
        // ".../html/artists/42.html".
        String fileName = AppUtils.getWebDir(MainApplication.appContext) + "html/artists/"
                + artistId + ".html";
        String title = artistName;
        String desc = "";
        // A fixed sentence built around the artist name is used only while artistDesc is empty.
        // After loadArtistDesc has finished, artistDesc is never empty, so the summary branch is
        // taken.
        if (StringUtils.isEmpty(artistDesc)) {
            desc = "【" + artistName + "】 大师的简介及相关作品。想免费听戏、看戏就用戏曲大师APP";
        } else {
            desc = StringUtils.summarize(artistDesc);
        }
        ShareFragment frag = ShareFragment.newInstance(title, picUrl, fileName, desc);
        frag.show(getSupportFragmentManager(),
                "shareframent");
    }

    @Override
    public void onDestroy() {
        // Removes loadPicTask if it is still pending, so it cannot start a fetch for a destroyed
        // activity.
        handler.removeCallbacks(loadPicTask);
        super.onDestroy();
    }

    private void loadArtistDesc() {
        new BackgroundTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Returns null when the request yields no JSON or Gson maps it to null, so
                // onPostExecute falls back to the placeholder.
                JsonObject obj = ResponseParser.fetchJson(ApiUrls.getArtistIntroUrl(artistId));
                if (obj == null) {
                    return null;
                } else {
                    ContentGson gson = MainApplication.getGson().fromJson(obj,
                            ContentGson.class);
                    if (gson != null) {
                        return gson.getContent();
                    } else {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The placeholder is set first and replaced only by a non-blank result. The field
                // is updated as well, so the more and share dialogs see the same text as descView.
                artistDesc = "大师简介(暂无)";
                if (result != null && !result.trim().equals("")) {
                    // The content is treated as HTML and reduced to plain text before display.
                    artistDesc = Html.fromHtml(result).toString();

                }
                descView.setText(artistDesc);

            }

        }.execute();

    }

}
