/*
 * Supplies the catalog pages to a ViewPager, one ExtendFragment for every sixteen catalog rows.
 * The constructor computes the page count once from the size of extend_lists, and it stays fixed
 * while the adapter lives.
 */
package com.gv.wxdict;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class ExtendFragmentAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private int mPage = 0;

    public ExtendFragmentAdapter(FragmentManager fm, final Context context) {
        super(fm);
        mContext = context;
        
        DBConnection helper = new DBConnection(mContext);
    	SQLiteDatabase db = helper.getWritableDatabase();
    	
        Cursor c=db.query("extend_lists", null, null, null, null, null, null);
		
		if(c != null) {
			int count = c.getCount();
			
			// Rounds up: 33 rows give 2 full pages plus 1, so 3 pages; 32 rows give exactly 2; 0
			// rows give no pages.
			if (count % 16 == 0)
				mPage = count / 16;
			else
				mPage = count / 16 + 1;
			
			c.close();
		}
		db.close();
    } // ExtendFragmentAdapter()

    @Override
    public Fragment getItem(int position) {
    	// position runs from 0 to mPage - 1, so only the last page gets true.
    	return ExtendFragment.newInstance(position, position == mPage - 1);
    } //getItem()

    @Override
    public int getCount() {
        return mPage;
    } // getCount()
}
