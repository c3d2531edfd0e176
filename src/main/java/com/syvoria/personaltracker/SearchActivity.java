package com.syvoria.personaltracker;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import app.data.LogFilterFragment;

public class SearchActivity extends FragmentActivity{

	public void onBackPressed(){
		finish();
	}

	protected void onCreate(Bundle paramBundle){
		super.onCreate(paramBundle);
		MainActivity.setupActionBar(this,getActionBar());
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The container is built in code; id_frag1 is the target of the fragment transaction
		// below.
		FrameLayout layout=new FrameLayout(this);
		layout.setId(R.id.id_frag1);
		setContentView(layout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		// Added only on first creation; after recreation the restored fragment is reused rather
		// than duplicated.
		if(paramBundle==null){
			LogFilterFragment fragment=new LogFilterFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.id_frag1,fragment).commit();
		}
	}

	public void onResume(){
		super.onResume();
		// The timeout dialog reappears on every resume while the flag stays set.
		if(TrackingService.timeoutShown){
			MainActivity.showTrackingTimeoutDialog(this);
		}
	}
}
