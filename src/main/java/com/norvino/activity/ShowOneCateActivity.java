/*
 * Shows one entry whose name, picture address and HTML description come from intent extras, then
 * builds a blurred backdrop from the same picture. The picture is set directly on the small image
 * view, and backgroundLoader, posted on a handler from ContextHandler, fetches the decoded bitmap
 * through the Fresco pipeline. On a result it blurs the bitmap with CoverUtils.blur, falls back to
 * a solid colour when that yields nothing or throws, and cross-fades the result into albumArt.
 * onDestroy removes the pending loader before dropping the handler.
 */
package com.norvino.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.norvino.R;
import com.norvino.handler.ContextHandler;
import com.norvino.util.CoverUtils;

public class ShowOneCateActivity extends BaseActivity {
	private Context context;
	private Handler handler;

	private Toolbar toolbar;
	private ActionBar mActionBar;
	private TextView toolbarTitle;

	private int storyId;

	private String storyName;
	private String picUrl = "";

	private String descDetail = "";

	private ImageView albumArt;
	private SimpleDraweeView storyImage;
	private TextView storyContent;

	private void setupToolbar() {
		setSupportActionBar(toolbar);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// The up arrow uses the arrow_down drawable and, like the navigation listener, leads to
		// onBackPressed.
		mActionBar.setHomeAsUpIndicator(R.drawable.arrow_down);
		mActionBar.setTitle("");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.setContentView(R.layout.activity_onecate_txt);
		if (getIntent().getExtras() != null) {
			// Extras are read only when present. A missing id stays 0, the name stays null and the
			// picture and description stay empty.
			storyId = getIntent().getIntExtra("id", 0);
			storyName = getIntent().getStringExtra("name");
			picUrl = getIntent().getExtras().getString("pic", "");

			descDetail = getIntent().getExtras().getString("descdetail", "");
		}
		handler = ContextHandler.getInstance(this);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		setupToolbar();

		// A missing name extra leaves storyName null.
		toolbarTitle.setText(storyName);
		storyContent = (TextView) findViewById(R.id.storycontent);
		storyContent.setGravity(Gravity.LEFT);
		// Description text is rendered as HTML; an empty description gives empty text.
		storyContent.setText(Html.fromHtml(descDetail));

		// 专辑封面
		albumArt = (ImageView) findViewById(R.id.albumArt);

		// 专辑封面小图
		storyImage = (SimpleDraweeView) findViewById(R.id.story_image);
		storyImage.setImageURI(Uri.parse(picUrl));

		// Posted rather than run inline, so the fetch starts in a later message after onCreate
		// returns.
		handler.post(backgroundLoader);
	}

	// 加载封面图并生成背景
	private Runnable backgroundLoader = new Runnable() {
		@Override
		public void run() {
			ImageRequest imageRequest = ImageRequestBuilder
					.newBuilderWithSource(Uri.parse(picUrl))
					.setProgressiveRenderingEnabled(true).build();
			// Results are delivered on the UI thread, so the subscriber may touch albumArt
			// directly.
			Fresco.getImagePipeline()
					.fetchDecodedImage(imageRequest, ShowOneCateActivity.this)
					.subscribe(new BaseBitmapDataSubscriber() {
						@Override
						public void onFailureImpl(DataSource dataSource) {
						}

						@Override
						public void onNewResultImpl(@Nullable Bitmap bitmap) {
							if (bitmap != null) {
								Drawable background = null;
								try {
									background = CoverUtils.blur(
											bitmap, ShowOneCateActivity.this, 8);
								} catch (Exception e) {
								}
								// Both a null result and a thrown exception from blur end here,
								// giving the playing_background colour instead.
								if (background == null)
									background = new ColorDrawable(
											ContextCompat
													.getColor(context,
															R.color.playing_background));
								crossFadeImage(background);
							}
						}
					}, UiThreadImmediateExecutorService.getInstance());
		}
	};

	private void crossFadeImage(Drawable newDrawable) {
		if (newDrawable == null)
			return;
		Drawable oldDrawable = albumArt.getDrawable();
		// With no previous image the fade starts from a transparent ColorDrawable.
		if (oldDrawable == null) {
			oldDrawable = new ColorDrawable(0);
		} else {
			if (oldDrawable instanceof TransitionDrawable) {
				// Layer 1 is the target of an earlier fade, so repeated fades start from what was
				// last shown instead of nesting transitions.
				oldDrawable = ((TransitionDrawable) oldDrawable).getDrawable(1);
			}
		}
		TransitionDrawable newBackg = new TransitionDrawable(
				new Drawable[] { oldDrawable, newDrawable });
		newBackg.setCrossFadeEnabled(true);
		// The cross-fade runs over 800 milliseconds.
		newBackg.startTransition(800);
		albumArt.setImageDrawable(newBackg);
	}

	@Override
	public void onDestroy() {
		// A loader still queued on the handler is removed before the field is cleared.
		handler.removeCallbacks(backgroundLoader);
		handler = null;
		super.onDestroy();
	}
}
