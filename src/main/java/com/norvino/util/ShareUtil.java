/*
 * Starts sharing from an activity context in three ways. It can share an image file through the
 * system chooser, or open ShareFragment with a fixed title, image link, page link and description.
 * It can also build a share card: Glide loads an image into an inflated layout, the layout is
 * rendered to a bitmap and saved in the external cache, and that file is then shared as an image.
 */
package com.norvino.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.os.StrictMode.VmPolicy;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.norvino.R;
import com.norvino.fragment.ShareFragment;

import java.io.File;

public class ShareUtil {
	static void shareImage(final Context mContext, final String path) {
		shareFile(mContext, path);
	}

	private static void shareFile(Context mContext, String file_path) {
		// An empty or null path shares nothing.
		if (TextUtils.isEmpty(file_path)) {
			return;
		}

		int sdkInt = Build.VERSION.SDK_INT;
		VmPolicy.Builder builder = new VmPolicy.Builder();
		// Installing a VM policy built with no detections replaces the current one, so file URIs
		// passed to other apps are not flagged.
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();

		Intent share_intent = new Intent(Intent.ACTION_SEND);
		Uri uri;
		// From API 24 on, a FileProvider content URI with read and write grants is used.
		// getUriForFile throws IllegalArgumentException if no provider with the
		// package-name-plus-.fileprovider authority covers the path.
		if (sdkInt >= Build.VERSION_CODES.N) {
			String packageName = mContext.getPackageName();
			share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			uri = FileProvider.getUriForFile(mContext, packageName + ".fileprovider", new File(file_path));
		} else {
			// Older versions share a plain file URI.
			uri = Uri.fromFile(new File(file_path));
		}

		share_intent.putExtra(Intent.EXTRA_STREAM, uri);
		share_intent.setType("image/*");
		mContext.startActivity(Intent.createChooser(
				share_intent, mContext.getString(R.string.share)));
	}
	
	public static void shareApp(Context mContext){
		String shareTitle = "戏曲大师-戏迷听戏看戏必备神器";
		String shareImageUrl = "http://upload.apphost.example/other/norvino_logo.png";
		String shareUrl = "http://www.apphost.example/showApp_xq.html";
		String shareDesc = "收录了京剧、豫剧、越剧、评剧、黄梅戏等戏曲名段，可听戏也能投屏电视看戏曲视频...";
		ShareFragment shareFragment = ShareFragment.newInstance(shareTitle, shareImageUrl, shareUrl, shareDesc);
		// The cast requires mContext to be an AppCompatActivity; any other context throws
		// ClassCastException.
		shareFragment.show(((AppCompatActivity)mContext).getSupportFragmentManager(), "shareframent");
	}
	
	public static void shareCard(final Context context,String path, final String name, final String content, final String tag){
		// Inflated without a parent, so the card is never on screen; it is filled in and then
		// turned into a bitmap by CoverUtils.createViewBitmap.
		final View cardView = LayoutInflater.from(context).inflate(R.layout.view_extension_share_image, null);
		final ImageView imageView = cardView.findViewById(R.id.iv_img);
		final TextView tvName = cardView.findViewById(R.id.tv_name);
		final TextView tvContent = cardView.findViewById(R.id.tv_content);
		final TextView tvTag = cardView.findViewById(R.id.tv_tag);

		// Glide loads asynchronously and delivers the bitmap to onResourceReady on the main
		// thread, where the card views are filled.
		Glide.with(context)
				.asBitmap()
				.load(path)
				.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						if (resource == null) {
							return;
						}
						imageView.setImageBitmap(resource);
						tvName.setText(name);
						tvContent.setText(content);
						tvTag.setText(tag);
						// The card is rendered at the full screen size in pixels.
						int w = context.getResources().getDisplayMetrics().widthPixels;
						int h = context.getResources().getDisplayMetrics().heightPixels;
						Bitmap bitmap = CoverUtils.createViewBitmap(cardView, w, h);
						// The file name is fixed, so each share overwrites the previous card, and
						// sharing happens only if saveBitmap reports success.
						if (CoverUtils.saveBitmap(bitmap, context.getExternalCacheDir(), "shareImage.jpg")) {
							// Rebuilds the path saveBitmap was given: the external cache directory
							// followed by /shareImage.jpg.
							String file_path = "" + context.getExternalCacheDir() + "/" + "shareImage.jpg";
							shareImage(context, file_path);
						}
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {

					}
				});
	}
}
