/*
 * Pager with one GuideFragment per image in GUIDE_IMAGES. Only the fragment at the last position
 * is built with the finish flag set.
 */
package com.gv.wxdict;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * 首次安装启动的指引界面：逐页显示指引图片，最后一页有完成按钮
 */
public class GuideActivity extends FragmentActivity {
	private static final int[] GUIDE_IMAGES = { R.drawable.guide_1, R.drawable.guide_2 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// position runs from 0 to length-1, so with two images only position 1 gets true.
				// Adding an image moves the finish button to the new last page.
				return GuideFragment.newInstance(GUIDE_IMAGES[position],
						position == GUIDE_IMAGES.length - 1);
			}

			@Override
			public int getCount() {
				return GUIDE_IMAGES.length;
			}
		});
	}
}
