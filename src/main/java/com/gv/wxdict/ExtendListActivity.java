/*
 * Hosts the paged extension catalog, a ViewPager fed by ExtendFragmentAdapter with an underline
 * indicator bound to it. It uses the same two-press back exit as the favorites screen, through the
 * same Functional flag methods.
 */
package com.gv.wxdict;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.viewpagerindicator.UnderlinePageIndicator;

public class ExtendListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extend_list_tab);
        
        ViewPager pager = (ViewPager)findViewById(R.id.extend_list_pager);

        // The adapter counts pages while it is built here, so catalog rows added later need a new
        // adapter before they gain pages.
        pager.setAdapter(new ExtendFragmentAdapter(getSupportFragmentManager(), this));

        UnderlinePageIndicator indicator = (UnderlinePageIndicator)findViewById(R.id.extend_list_indicator);
        indicator.setViewPager(pager);
	}
	
	@Override
    public void onBackPressed() {
		doubleBackToExit();
    }
    
    void doubleBackToExit() {
    	if(Functional.getDoubleBackFlag())
    		super.onBackPressed();
    	else {
    		Functional.setDoubleBackFlag(true);
    		Toast.makeText(this, R.string.msg_back_to_exit, Toast.LENGTH_SHORT).show();
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				Functional.setDoubleBackFlag(false);
    			}
    		}, 2000);
    	}
    } //doubleBackToExit()
}
