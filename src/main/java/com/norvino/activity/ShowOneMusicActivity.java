/*
 * Shows the details of one music item passed in the intent extra "music": its title in the
 * toolbar, a story text, the cover image, and a blurred copy of that cover cross-faded into the
 * background image view. onCreate binds the views in a fixed order, starts the story download,
 * then posts albumArtLoader to the handler. Both results land on the UI thread and write to views
 * that must already be found by then. Every getter reads one MusicInfo field and falls back to an
 * empty string when musicInfo is null. The share menu item passes the title, cover URL, a web link
 * built from the music id and the currently shown story text to ShareFragment.
 */
package com.norvino.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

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
import com.norvino.fragment.ShareFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.info.MusicInfo;
import com.norvino.json.ContentGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.CoverUtils;
import com.norvino.util.StringUtils;

//播放音乐的详细资料
public class ShowOneMusicActivity extends BaseActivity {
    private Toolbar toolbar;
    private ActionBar actionBar;
    private TextView toolbarTitle;

    /**
     * Stays null when the intent carries no extras; every getter below checks for that before
     * reading a field.
     */
    private MusicInfo musicInfo;
    /**
     * Obtained from ContextHandler in onCreate and used only to post albumArtLoader; onDestroy
     * removes that callback and then clears the reference.
     */
    private Handler handler;
    private Context context;



    private TextView storyView;
    private ImageView albumArtView;
    private SimpleDraweeView storyImage;

    /**
     * Fetches the decoded cover from getCoverUrl through the Fresco pipeline with progressive
     * rendering. It subscribes on UiThreadImmediateExecutorService, so onNewResultImpl can touch
     * albumArtView directly on the main thread.
     */
    private Runnable albumArtLoader = new Runnable() {
        @Override
        public void run() {
            Uri imgUri = Uri.parse(getCoverUrl());
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imgUri)
                    .setProgressiveRenderingEnabled(true)
                    .build();

            DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, ShowOneMusicActivity.this);

            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(@Nullable final Bitmap bitmap) {
                    // A null bitmap, like the failure callback below, leaves albumArtView
                    // unchanged.
                    if (bitmap != null) {
                        Drawable coverDrawable = null;
                        try {
                            // The blur argument is 8. Any exception from the blur is swallowed and
                            // treated like a null result, which falls back to the solid
                            // playing_background colour below.
                            coverDrawable = CoverUtils.blur(bitmap, ShowOneMusicActivity.this, 8);
                        } catch (Exception ignored) {}

                        if (coverDrawable == null) {
                            coverDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.playing_background));
                        }

                        crossFadeAlbumArt(coverDrawable);
                    }
                }

                @Override
                protected void onFailureImpl(DataSource dataSource) {
                    // No cleanup required here.
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }
    };

    /**
     * Returns musicInfo.lyricPath as text, or an empty string when musicInfo or that field is
     * null.
     */
    private String getDescription(){
        String dateId = "";
        if (musicInfo != null) {
            dateId = dateId + StringUtils.nullToEmpty(musicInfo.lyricPath);
        }
        return dateId;
    }

    /**
     * The local story text is read from musicInfo.albumId; loadStoryText shows it only when the
     * server returns no text.
     */
    private String getStoryText() {
        String dateId = "";
        if (musicInfo != null) {
            dateId = dateId + StringUtils.nullToEmpty(musicInfo.albumId);
        }
        return dateId;
    }

    /**
     * Concatenation turns musicInfo.id into a string. The result keys the story request, the share
     * link and the cover published through CoverUtils.
     */
    private String getMusicId() {
        String dateId = "";
        if (musicInfo != null) {
            dateId = dateId + musicInfo.id;
        }
        return dateId;
    }

    /**
     * The cover URL is taken from musicInfo.artist; it feeds both albumArtLoader and the unblurred
     * storyImage.
     */
    private String getCoverUrl() {
        String coverURL = "";
        if (musicInfo != null) {
            coverURL = coverURL + StringUtils.nullToEmpty(musicInfo.artist);
        }
        return coverURL;
    }

    /**
     * The title comes from musicInfo.path and is used for the toolbar and as the share title.
     */
    private String getMusicTitle(){
        String title = "";
        if (musicInfo != null) {
            title = title + StringUtils.nullToEmpty(musicInfo.path);
        }
        return title;
    }

    /**
     * Fades from whatever albumArtView shows now to coverDrawable over 800 ms, then publishes the
     * result through CoverUtils.instance, keyed by the URL-encoded music id.
     */
    private void crossFadeAlbumArt(Drawable coverDrawable) {
        if (coverDrawable != null) {
            Drawable current = albumArtView.getDrawable();

            if (current == null) {
                current = new ColorDrawable(Color.TRANSPARENT);
            } else if (current instanceof TransitionDrawable) {
                current = ((TransitionDrawable) current).getDrawable(1);
            }
            TransitionDrawable newImage = new TransitionDrawable(new Drawable[] {current, coverDrawable});
            // Cross-fade mode fades the old layer out while the new one fades in, instead of
            // drawing the new layer over a fully opaque old one.
            newImage.setCrossFadeEnabled(true);
            newImage.startTransition(800);
            albumArtView.setImageDrawable(newImage);
            // The key and the drawable are published together after the view is updated. The key
            // is the same URL-encoded id that loadStoryText sends.
            CoverUtils.instance.setCoverUrl(StringUtils.urlEncode(getMusicId()));
            CoverUtils.instance.setCoverDrawable(newImage);
        }
    }

    /**
     * Fetches the story off the UI thread from the URL built with the encoded music id, and parses
     * it into ContentGson; a null at either step yields null. onPostExecute then picks, in order,
     * the server text, the local albumId text, or a centred placeholder, and sets the gravity to
     * match.
     */
    private void loadStoryText(){
        new BackgroundTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                JsonObject returnData = ResponseParser.fetchJson(ApiUrls.buildStoryUrl(StringUtils.urlEncode(getMusicId())));
                if (returnData == null)
                    return null;

                ContentGson gson = MainApplication.getGson().fromJson(returnData, ContentGson.class);
                if (gson != null)
                    return gson.getContent();

                return null;
            }

            @Override
            protected void onPostExecute(String storyText) {
                super.onPostExecute(storyText);
                // Null and empty server text both fall through to the local text.
                if (storyText == null || StringUtils.nullToEmpty(storyText).equals("")){//如果没有得到后台的数据，则在本地加载
                    if ((musicInfo == null) || getStoryText().equals("")) {
                        storyView.setGravity(Gravity.CENTER);
                        storyView.setText(Html.fromHtml("\n\n\n\n详细的文本内容还未录入"));
                    } else {
                        storyView.setGravity(Gravity.LEFT);
                        storyView.setText(Html.fromHtml(getStoryText()));
                    }
                }else {
                    storyView.setGravity(Gravity.LEFT);
                    storyView.setText(Html.fromHtml(storyText));
                }
            }
        }.execute();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The built-in title is hidden because toolbarTitle shows the title; the down-arrow
        // navigation icon calls onBackPressed.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.arrow_down);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void shareMusic(){
        String link = AppUtils.getWebDir(MainApplication.appContext) + "action/viewOneMusicTxtIndex?musicId=" + getMusicId();
        String title = getMusicTitle();
        // The summary is whatever storyView shows at tap time, so sharing before loadStoryText
        // finishes sends the text shown at that moment.
        String summary = StringUtils.nullToEmpty(storyView.getText().toString());
        String image = getCoverUrl();

        ShareFragment shareFragment = ShareFragment.newInstance(title, image, link, summary);
        shareFragment.show(getSupportFragmentManager(), "shareframent");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_playing_txt);
        Bundle extras = getIntent().getExtras();
        // getParcelableExtra is reached only when extras exist; otherwise musicInfo remains null.
        if(extras != null){
            musicInfo = (MusicInfo) getIntent().getParcelableExtra("music");
        }

        handler = ContextHandler.getInstance(this);
        //加载toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        setupToolbar();
        toolbarTitle.setText(getMusicTitle());

        storyView = (TextView)findViewById(R.id.storycontent);
        // Started only after storyView is found, because onPostExecute writes to it.
        loadStoryText();

        // Must be found before albumArtLoader is posted, because crossFadeAlbumArt reads its
        // current drawable.
        albumArtView = (ImageView)findViewById(R.id.albumArt);

        storyImage = (SimpleDraweeView)findViewById(R.id.story_image);
        //使用原来的图片来填充控件
        storyImage.setImageURI(Uri.parse(getCoverUrl()));

        // Posted through the handler so that onDestroy can remove it if it has not run yet.
        handler.post(albumArtLoader);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public void onDestroy(){
        // The pending loader is removed before the handler reference is cleared, so it cannot run
        // after destroy.
        handler.removeCallbacks(albumArtLoader);
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_share) {
            shareMusic();
        }

        // The share item is handled above and still passed to super, whose result is returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }
}
