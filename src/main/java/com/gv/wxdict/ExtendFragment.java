/*
 * Builds one page of the extension catalog as a four-by-four grid of tiles taken from the
 * extend_lists table, starting at row mPage * 16. newInstance sets the page number, which is also
 * saved in the instance state. The database is opened in onCreate and closed in onDestroy, and
 * onResume rebuilds the grid each time the fragment comes back into view. Tapping a tile clears
 * its new flag and opens the web view or the login screen. The context menu copies the tile's row
 * into extend_favs while the favorites stay under ShareParams.MAX_EXTEND_FAVORITE.
 */
package com.gv.wxdict;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public final class ExtendFragment extends Fragment {
    /**
     * Bundle key for mPage; newInstance writes the field directly rather than through arguments,
     * so this saved value is what brings the page back after the fragment is recreated.
     */
    private static final String KEY_PAGE = "ExtendFragment:Resource";

    private int mPage = -1;
    private SQLiteDatabase mDb;
    private TableLayout mTable;
    private Context mContext;
    private boolean mLastFlag = false;
    
    public static ExtendFragment newInstance(int page, boolean last) {
    	ExtendFragment fragment = new ExtendFragment();
        fragment.mPage = page;
        fragment.mLastFlag = last;

        return fragment;
    } // newInstance()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = getActivity().getApplicationContext();
        
        DBConnection helper = new DBConnection(getActivity().getApplicationContext());
    	mDb = helper.getWritableDatabase();
    	
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PAGE)) {
        	mPage = savedInstanceState.getInt(KEY_PAGE);
        }
    } //onCreate()

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	mDb.close();
    } //onDestroy()

    @Override
	public void onResume() {
		super.onResume();
		
		// Rebuilding here lets a tile's new badge disappear once its click has cleared is_new and
		// the user returns.
		refreshTable();
	} //onResume()
    
    //當Fragment初次產生時被呼叫來產生它的UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.extend_list_tab_pager, container, false);
        
        mTable = (TableLayout)v.findViewById(R.id.extend_list_table);
        
        return v;
    } //onCreateView()

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_PAGE, mPage);
    } //onSaveInstanceState()

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);

	    TextView text = (TextView)v.findViewById(R.id.extend_item_text);
	    int id = (Integer)text.getTag();
	    
	    menu.setHeaderTitle(R.string.extend_menu_favorite_title);
	    // Unlike the favorites screen, the first item adds rather than removes; its item id is the
	    // tile's ex_id taken from the title tag.
	    menu.add(0, id, 0, R.string.extend_add_favorite);
	    menu.add(0, 0, 0, R.string.alert_cancel);
	    
	    menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    		public boolean onMenuItemClick(MenuItem item) {
    			Cursor favC=mDb.query("extend_favs", null, null, null, null, null, null);

    			if (favC != null) {
	    			// The cap counts every favorite row, so re-adding an existing favorite is also
	    			// refused once the list is full.
	    			if (favC.getCount() < ShareParams.MAX_EXTEND_FAVORITE) {
	    				String ex_id = Integer.toString(item.getItemId());
	    				Cursor c = mDb.query("extend_lists", null, "ex_id=?", new String[]{ex_id} , null, null, null);

	    				if(c!=null) {
	    					c.moveToFirst();
	    					
	    					Cursor fc = mDb.query("extend_favs", null, "ex_id=?", new String[]{ex_id} , null, null, null);
	    					
	    					// Copies the list row into the favorites by position; list column 6,
	    					// the new flag, is skipped, so the favorite fields take list columns 1
	    					// to 5, 7 and 8.
	    					ContentValues values = new ContentValues();
	    					values.put("ex_id", c.getString(1));
	    					values.put("log_id", c.getString(2));
	    					values.put("name", c.getString(3));
	    					values.put("type", c.getString(4));
	    					values.put("version", c.getInt(5));
	    					values.put("show_name", c.getString(7));
	    					values.put("login_require", c.getInt(8));

	    					// Inserts when the id is not yet a favorite and otherwise overwrites
	    					// the row, so adding the same tile twice keeps one favorite holding
	    					// the latest list data.
	    					if (fc.getCount() == 0) {
	        					mDb.insert("extend_favs", null, values);
	    					} else {
	    						String where = "ex_id = '" + ex_id + "'";
	    						mDb.update("extend_favs", values, where, null);
	    					}
	    					
	    					fc.close();
	    					c.close();
	    				}
	    			} else {
	    				Toast.makeText(mContext, R.string.extend_favorite_full, Toast.LENGTH_SHORT).show();
	    			}
	    			
	    			favC.close();
    			}
    			
    			return true;
    		} // onMenuItemClick()
    	});
	}
    
    /**
     * Clearing first makes repeated onResume calls replace the grid rather than stack new rows
     * under the old ones.
     */
    private void refreshTable() {
    	mTable.removeAllViews();
    	
    	Cursor c=mDb.query("extend_lists", null, null, null, null, null, null);
		
		if(c != null) {
			c.moveToFirst();
			// moveToFirst followed by move(mPage * 16) puts the cursor on the page's first row,
			// and count starts at the same absolute index. For page 1 of 20 rows, the cursor goes
			// to row 16 and count runs from 16 to 31, so four tiles get data and twelve are blank.
			c.move(mPage * 16);
			
			int count = mPage * 16;
			
			for (int j=0; j<4; j++){
				TableRow tr=new TableRow(mContext);
				tr.setClickable(true);
				tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
				
				for (int i=0; i<4; i++){
					LayoutInflater trInflater=LayoutInflater.from(mContext);
					
					View genericView = trInflater.inflate(R.layout.extend_list_item, null);
					
					if(count < c.getCount()) {
						DisplayMetrics metrics = new DisplayMetrics();
			            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						
						String name = c.getString(3);
			            String filePath;
			            switch(metrics.densityDpi) {
			            case DisplayMetrics.DENSITY_MEDIUM:
			            	filePath = mContext.getFilesDir().getAbsolutePath() + "/" + name + "s.png";
			            	break;
			            case DisplayMetrics.DENSITY_HIGH:
			            	filePath = mContext.getFilesDir().getAbsolutePath() + "/" + name + "m.png";
			            	break;
			            case DisplayMetrics.DENSITY_XHIGH:
			            	filePath = mContext.getFilesDir().getAbsolutePath() + "/" + name + "b.png";
			            	break;
			            default:
			            	filePath = mContext.getFilesDir().getAbsolutePath() + "/" + name + "m.png";
			            	break;
			            }
						Bitmap bmp = BitmapFactory.decodeFile(filePath);
						
						TextView title = (TextView)genericView.findViewById(R.id.extend_item_text);
						
						// List columns differ from favorites: the shown name is column 7 and the
						// login flag column 8, while column 6 holds the new flag, which shows the
						// badge when it is 1.
						final int exid = c.getInt(1);
						final String logid = c.getString(2);
						final String show_name = c.getString(7);
						final String type = c.getString(4);
						final int isLogin = c.getInt(8);
						
						title.setText(show_name);
						title.setTag(exid);
						
						if (c.getInt(6) == 1) {
							ImageView newIcon = (ImageView)genericView.findViewById(R.id.extend_item_new);
							newIcon.setVisibility(View.VISIBLE);
						}
						
						if (Functional.isConnectedOrConnecting(mContext)) {
							title.setTextColor(Color.BLACK);
							genericView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// is_new is cleared before leaving, so the badge is gone when
									// onResume rebuilds the grid; this also happens when the user
									// is sent to log in.
									String where = "ex_id = '" + exid + "'";
									ContentValues values = new ContentValues();
									values.put("is_new", 0);
									mDb.update("extend_lists", values, where, null);
									
									if(isLogin == 1 && !ExtendUtil.isLogin(mContext)) {
							    		Intent i = new Intent(mContext, LoginActivity.class);
							    		i.putExtra("linkType", 0);
							    		startActivity(i);
							    	}
									else {
							    		Intent i = new Intent(mContext, ExtendWebViewActivity.class);
							    		i.putExtra("exid", exid);
							    		i.putExtra("logid", logid);
							    		i.putExtra("type", type);
							    		i.putExtra("exname", show_name);
					   			        startActivity(i);
							    	}
							    } //onClick
							});
						} else {
							title.setTextColor(Color.GRAY);
							
							ImageView alert = (ImageView)genericView.findViewById(R.id.extend_item_alert);
							alert.setVisibility(View.VISIBLE);
							
							genericView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Toast.makeText(mContext, R.string.msg_extend_internet_error, Toast.LENGTH_SHORT).show();
							    } //onClick
							});
						}
						
						ImageView icon = (ImageView)genericView.findViewById(R.id.extend_item_icon);
						icon.setImageBitmap(bmp);
						
						c.moveToNext();
						
						registerForContextMenu(genericView);
					} else {
						ImageView icon = (ImageView)genericView.findViewById(R.id.extend_item_icon);
						icon.setBackgroundResource(R.drawable.extend_blank);
					}
					
					tr.addView(genericView);
					
					count++;
				}
				mTable.addView(tr);
			}
			
			c.close();
		}
    }
}
