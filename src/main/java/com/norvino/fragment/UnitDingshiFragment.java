/*
 * Offers a sleep timer for the music player as a bottom dialog listing eight choices: off, stop
 * after the current piece, or stop after 10, 20, 30, 60, 90 or 120 minutes. onCreateView sets up
 * the RecyclerView, then populateOptions fills the option list and builds the adapter.
 * setupAdapter then attaches a click listener that writes a stop mode and stop time into
 * MusicPlayerService's static state and broadcasts a change or cancel action to this app's own
 * package. Each of the eight cases ends by dismissing the dialog.
 */
package com.norvino.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvino.R;
import com.norvino.adapter.DingshiAdapter;
import com.norvino.adapter.DingshiItem;
import com.norvino.service.MusicPlayerService;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class UnitDingshiFragment extends AttachDialogFragment {
	
	private RecyclerView recyclerView;
	private DingshiAdapter adapter;
	private List<DingshiItem> items = new ArrayList<DingshiItem>();
	private LinearLayoutManager layoutManager;
	
	private LinearLayout closedLayout;
	
	/**
	 * Scratch values for the timed choices; playTime holds an absolute wall-clock time in
	 * milliseconds for the minute options but a remaining span for the end-of-piece option.
	 */
	private long startTime;
	private long duration;
	private long playTime;
	
	/**
	 * Each option's value equals the stop mode its click case sets, such as 5 for end of piece and
	 * 30 for thirty minutes.
	 */
	private void populateOptions() {
		addOption("不开启", 0);
		addOption("播完当前戏曲后停止", 5);
		addOption("10分钟后停止播放", 10);
		addOption("20分钟后停止播放", 20);
		addOption("30分钟后停止播放", 30);
		addOption("60分钟后停止播放", 60);
		addOption("90分钟后停止播放", 90);
		addOption("120分钟后停止播放", 120);
		adapter = new DingshiAdapter(activity,items,0L,0L);
	}
	
	public static UnitDingshiFragment newInstance() {
		UnitDingshiFragment fragment = new UnitDingshiFragment();
        return fragment;
	}
	
	private void setupAdapter() {
		if (adapter != null) {
			adapter.setOnItemClickListener(new DingshiAdapter.OnItemClickListener() {

				@Override
				public void onItemClick(View view, String message) {
					// The message is parsed as an int, and cases 0 to 7 line up with the eight
					// options in the order populateOptions adds them, since each case's stop mode
					// equals that option's value; a non-numeric message throws
					// NumberFormatException, and a number outside 0 to 7 matches no case and
					// leaves the dialog open.
					switch (Integer.parseInt(message)) {
						case 0://不开启
							// Turning the timer off zeroes both mode and time, then sends the
							// cancel action, whose string must match the receiver's filter exactly
							// as spelled.
							MusicPlayerService.setStopMode(0);
							MusicPlayerService.setStopTime(0);
							Intent intent = new Intent("com.norvino.stopplaytimecancle");   
							// setPackage limits delivery of the broadcast to receivers in this
							// app.
							intent.setPackage(activity.getPackageName());
							activity.sendBroadcast(intent);
							dismiss();
							break;
						case 1:
							// For the end-of-current-piece mode, the stop time is a span (the
							// track's duration minus its position), not a wall-clock time. For
							// example, 95000 minus 20000 gives 75000.
							long trackDuration = MusicPlayerService.getDuration();
							long playedTime = MusicPlayerService.getCurrentPosition();
							playTime = trackDuration - playedTime;
							// The timer is set and announced only when at least one second
							// remains; otherwise the dialog closes with the current mode and time
							// unchanged.
							if (playTime >= 1000) {
								MusicPlayerService.setStopTime(playTime);
								MusicPlayerService.setStopMode(5);
								Intent intent1 = new Intent("com.norvino.stopplaytimechanged");   
								intent1.setPackage(activity.getPackageName());
								activity.sendBroadcast(intent1);
							}
							dismiss();
							break;
						case 2:
							MusicPlayerService.setStopMode(10);
							startTime = System.currentTimeMillis();
							// Minute options compute a deadline: 10 minutes is 1000 × 60 × 10 =
							// 600000 ms, added to the current time; the largest, 120 minutes, is
							// 7200000 ms, well within int range before widening to long.
							duration = 1000 * 60 * 10;
							playTime = startTime + duration;
							MusicPlayerService.setStopTime(playTime);
							// The broadcast goes out only after both mode and time are stored, so
							// receivers see the new values.
							Intent intentA = new Intent("com.norvino.stopplaytimechanged");   
							intentA.setPackage(activity.getPackageName());
							activity.sendBroadcast(intentA);
							dismiss();
							break;
						case 3:
							MusicPlayerService.setStopMode(20);
							startTime = System.currentTimeMillis();
							duration = 1000 * 60 * 20;
							playTime = startTime + duration;
							MusicPlayerService.setStopTime(playTime);
							Intent intentB = new Intent("com.norvino.stopplaytimechanged");   
							intentB.setPackage(activity.getPackageName());
							activity.sendBroadcast(intentB);
							dismiss();
							break;
						case 4:
							MusicPlayerService.setStopMode(30);
							startTime = System.currentTimeMillis();
							duration = 1000 * 60 * 30;
							playTime = startTime + duration;
							MusicPlayerService.setStopTime(playTime);
							Intent intentC = new Intent("com.norvino.stopplaytimechanged");   
							intentC.setPackage(activity.getPackageName());
							activity.sendBroadcast(intentC);
							dismiss();
							break;
						case 5:
							MusicPlayerService.setStopMode(60);
							startTime = System.currentTimeMillis();
							duration = 1000 * 60 * 60;
							playTime = startTime + duration;
							MusicPlayerService.setStopTime(playTime);
							Intent intentD = new Intent("com.norvino.stopplaytimechanged");   
							intentD.setPackage(activity.getPackageName());
							activity.sendBroadcast(intentD);
							dismiss();
							break;
						case 6:
							MusicPlayerService.setStopMode(90);
							startTime = System.currentTimeMillis();
							duration = 1000 * 60 * 90;
							playTime = startTime + duration;
							MusicPlayerService.setStopTime(playTime);
							Intent intentE = new Intent("com.norvino.stopplaytimechanged");   
							intentE.setPackage(activity.getPackageName());
							activity.sendBroadcast(intentE);
							dismiss();
							break;
						case 7:
							MusicPlayerService.setStopMode(120);
							startTime = System.currentTimeMillis();
							duration = 1000 * 60 * 120;
							playTime = startTime + duration;
							MusicPlayerService.setStopTime(playTime);
							Intent intentF = new Intent("com.norvino.stopplaytimechanged");   
							intentF.setPackage(activity.getPackageName());
							activity.sendBroadcast(intentF);
							dismiss();
							break;
					}
				}
				
			});
			// The adapter is attached only here, after its listener is set; if populateOptions had
			// not created it, the list would stay empty.
			recyclerView.setAdapter(adapter);
		}
	}
	
	private void addDividerDecoration() {
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
				activity, 1, false);
		recyclerView.addItemDecoration(dividerItemDecoration);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        View view = inflater.inflate(R.layout.fragment_unit_dingshi, container);
        recyclerView = (RecyclerView) view.findViewById(R.id.pop_list);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
    	closedLayout = (LinearLayout)view.findViewById(R.id.closed_layout);
    	closedLayout.setOnClickListener(new SafeClickListener(){

			@Override
			public void onSafeClick(View paramView) {
			    dismiss();
			}
        	
        });
        // Order matters: recyclerView must be assigned before setupAdapter and
        // addDividerDecoration use it, and populateOptions must run before setupAdapter, which
        // does nothing while the adapter is null.
        populateOptions();
    	setupAdapter();
		addDividerDecoration();
        return view;
    }
	
	@Override
	public void onStart() {
		super.onStart();
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
	}

	/**
	 * Appends to items, the list passed to the adapter; the value is a count of minutes, or 5 for
	 * the end-of-piece choice and 0 for off.
	 */
	public void addOption(String title, int minutes) {
		DingshiItem item = new DingshiItem();
		item.setValue(minutes);
		item.setTitle(title);
		items.add(item);
	}
	
}
