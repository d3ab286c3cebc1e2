/*
 * Lets the user pick a city tag from a four-column grid in a bottom dialog. onCreateView builds
 * the frame and content views, then calls loadTags. loadTags shows a loading view, adds a default
 * tag with an empty name and id 0, and fetches the remaining tags on a background thread. When the
 * fetch ends, the fetched tags are appended to the shared tags list, the grid replaces the loading
 * view, and the dialog height is recomputed from the row count. Picking a tag broadcasts its id
 * and name inside the app and dismisses the dialog.
 */
package com.norvino.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.adapter.AllClassAdapter;
import com.norvino.adapter.AllClassAdapter.OnItemClickListener;
import com.norvino.json.StoryTag;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class AllCityFragment extends AttachDialogFragment {
	private AllClassAdapter adapter;
	private RecyclerView recyclerView;
	private LinearLayout closeLayout;
	private FrameLayout loadFrame;
	private View contentView;
	private View loadingView;
	/**
	 * Current tag code from the arguments, passed to the adapter's constructor; it stays 0 when no
	 * arguments are set.
	 */
	private int tagCode;
	/**
	 * Shared by addTag, the adapter and the click handler, so grid positions index straight into
	 * it: position 0 is the default tag and later positions hold the fetched tags in server order.
	 */
	private List<StoryTag> tags = new ArrayList<StoryTag>();

	/**
	 * Needs loadFrame, contentView and recyclerView already set, which is why onCreateView calls
	 * it last.
	 */
	private void loadTags() {
		// 显示loading布局
		loadingView = LayoutInflater.from(activity).inflate(R.layout.loading,
				loadFrame, false);
		// The loading view stays in the frame until onPostExecute clears it.
		loadFrame.addView(loadingView);
		// 设置默认tag
		addTag("", 0);

		// 从网上加载标签列表
		BackgroundTask<Void, Void, List<StoryTag>> task = new BackgroundTask<Void, Void, List<StoryTag>>() {

			@Override
			protected List<StoryTag> doInBackground(Void... paramArrayOfParams) {
				List<StoryTag> list = new ArrayList<StoryTag>();
				String str = ResponseParser.fetchString(ApiUrls.getCityTagsUrl());
				if (null == str)
					return null;
				JsonObject json = ResponseParser.parseJson(str);
				if (null == json)
					return null;

				JsonArray jsonArray = ResponseParser.contentArray(json);
				if (null == jsonArray) {
					return null;
				} else {
					int count = jsonArray.size();
					for (int i = 0; i < count; i++) {
						list.add(MainApplication.getGson().fromJson(
								jsonArray.get(i), StoryTag.class));
					}

					if (list.size() > 0)
						return list;
					return null;

				}
			}

			@Override
			protected void onPostExecute(List<StoryTag> dataList) {
				super.onPostExecute(dataList);
				// On a null result the grid is still shown, holding only the default tag.
				if (dataList != null) {
					for (StoryTag tag : dataList) {
						addTag(tag.getName(), tag.getId());
					}
				} 
				adapter = new AllClassAdapter(activity, tags,tagCode);
				adapter.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(View view, int position) {
						// The broadcast is restricted to this app's own package; the receiver gets
						// the chosen tag's id and name.
						StoryTag tag = tags.get(position);
						adapter.notifyDataSetChanged();
						Intent intent = new Intent("com.norvino.theatrecitychanged"); 
						 intent.putExtra("curClassCode", tag.getId());
						 intent.putExtra("curClassName", tag.getName());
						 intent.setPackage(activity.getPackageName());
						activity.sendBroadcast(intent);     
						dismiss();
					}
				});
				recyclerView.setAdapter(adapter);
				// The loading view is removed first, so the frame ends up holding only the
				// content.
				loadFrame.removeAllViews();
				loadFrame.addView(contentView);
				
				// Called only after tags is complete, so the height matches the final row count.
				updateHeight();
			}

		};
		task.execute();
	}

	public static AllCityFragment newInstance(int curTagCode) {
		AllCityFragment fragment = new AllCityFragment();
		Bundle args = new Bundle();

		args.putInt("curTagCode", curTagCode);
		fragment.setArguments(args);

		return fragment;
	}

	// 按每行4个计算行数，据此调整dialog高度
	private void updateHeight() {
		// Rows are the tag count divided by the 4 columns, rounded up, with at least one row; 10
		// tags give 10 / 4 + 1 = 3 rows. If dipToPxFloat(45) returned 90 and dipToPxFloat(50)
		// returned 100, the height would be (int)(91 * 3) + 100 + 3 = 376.
		int rowCount = 0;
		if (tags != null) {
			int count = tags.size();
			if (count < 4) {
				rowCount = 1;
			}else{
				if (count%4==0) {
					rowCount =count / 4;
				}else{
					rowCount =count / 4+1;
				}
			}			
		}
		
		int dialogHeight = 	(int)((AppUtils.dipToPxFloat(45) + 1f)* rowCount)+ (int) AppUtils.dipToPxFloat(50) + 3;
		// The task can finish after the dialog is dismissed, so the dialog and window are checked
		// before resizing.
		if ((getDialog()!=null)&&(getDialog().getWindow()!=null)) {
			getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT,
					dialogHeight);
		}				
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set here, before the dialog is created.
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(0x00000000));
		WindowManager.LayoutParams lp = getDialog().getWindow()
				.getAttributes();
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setAttributes(lp);
		getDialog().setCanceledOnTouchOutside(true);
		
		if (getArguments() != null) {
			tagCode = getArguments().getInt("curTagCode");
		}

		// 设置弹出窗
		View view = inflater.inflate(R.layout.load_framelayout, container,
				false);// 设置边框布局
		loadFrame = (FrameLayout) view.findViewById(R.id.loadframe);
		// Inflated against loadFrame for its layout params but not attached; onPostExecute adds it
		// once the data is in.
		contentView = inflater.inflate(R.layout.all_city_fragment, loadFrame, false);
		recyclerView = (RecyclerView) contentView
				.findViewById(R.id.pop_list);
		// The span of 4 has to match the divisor used in updateHeight, or the computed height will
		// not fit the rows.
		recyclerView.setLayoutManager(new GridLayoutManager(activity, 4,
				GridLayoutManager.VERTICAL, false));

		recyclerView.setHasFixedSize(true);
		// 设置分隔线
		DividerItemDecoration dividerDecoration = new DividerItemDecoration(
				activity, 1, false);
		recyclerView.addItemDecoration(dividerDecoration);

		closeLayout = (LinearLayout) contentView
				.findViewById(R.id.closed_layout);
		closeLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View paramView) {
				dismiss();
			}
		});
		loadTags();
		return view;
	}

	/**
	 * Appends without checking for duplicates, so the order of calls decides grid positions.
	 */
	public void addTag(String tagName, int tagID) {
		StoryTag tag = new StoryTag();
		tag.setName(tagName);
		tag.setId(tagID);
		tags.add(tag);
	}

}
