/*
 * Turns the raw vertical offsets an AppBarLayout reports into three coarse states. It calls
 * onStateChanged only when the new state differs from the last one recorded, so a subclass gets
 * one callback per transition instead of one per scroll step.
 */
package com.norvino.activity;

import com.google.android.material.appbar.AppBarLayout;

/**
 * <b>创建描述：</b>AppBarLayout 拖动状态监听.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
 
 public enum State {
     EXPANDED, //展开状态
     COLLAPSED, //折叠状态
     IDLE //中间状态
 }
 
 /**
  * Starting at IDLE means a first report of a mid-range offset fires no callback, while a first
  * report of 0 or of the full range does.
  */
 private State currentState = State.IDLE; //初始状态为中间状态



 @Override 
 public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
     if (i == 0) {
         if (currentState != State.EXPANDED) {
             onStateChanged(appBarLayout, State.EXPANDED);
         }
         currentState = State.EXPANDED;
     } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
         if (currentState != State.COLLAPSED) {
             onStateChanged(appBarLayout, State.COLLAPSED);
         }
         currentState = State.COLLAPSED;
     } else{
         if (currentState != State.IDLE) {
             onStateChanged(appBarLayout, State.IDLE);
         }
         currentState = State.IDLE;
     }
 }

 public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
