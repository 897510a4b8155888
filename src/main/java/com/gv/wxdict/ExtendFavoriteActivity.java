/*
 * Shows the saved favorite extensions as a fixed four-by-four grid of icon tiles. onCreate opens a
 * writable database through DBConnection and calls refreshView, which fills the TableLayout from
 * the extend_favs table; mDb stays open until onDestroy closes it. Tapping a filled tile opens the
 * web view or the login screen. Its context menu has a remove item that deletes the favorite and
 * rebuilds the grid. Back presses go through a two-press exit timed with a Handler.
 */
package com.gv.wxdict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class ExtendFavoriteActivity extends Activity {
	private SQLiteDatabase mDb;
	private TableLayout mTable;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extend_favorite_tab);

		mTable = (TableLayout)findViewById(R.id.extend_favorite_table);
		mContext = getApplicationContext();
		
		DBConnection helper = new DBConnection(mContext);
    	mDb = helper.getWritableDatabase();
    	
    	refreshView();
	}
	
	/**
	 * Appends four rows of four tiles without clearing mTable, so a caller that rebuilds the grid
	 * must remove the old rows first. With 5 favorites, cells 0 to 4 get data and the other 11
	 * show the blank drawable; rows past the sixteenth are never shown.
	 */
	private void refreshView() {
		Cursor c=mDb.query("extend_favs", null, null, null, null, null, null);
		
		if(c != null) {
			c.moveToFirst();
			int count = 0;
			
			for (int j=0; j<4; j++){
				TableRow tr=new TableRow(mContext);
				tr.setClickable(true);
				tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
				
				for (int i=0; i<4; i++){
					LayoutInflater trInflater=LayoutInflater.from(mContext);
					
					View genericView = trInflater.inflate(R.layout.extend_list_item, null);
					
					// The cursor advances only in this branch, which keeps it on the row that
					// matches count.
					if(count < c.getCount()) {
						DisplayMetrics metrics = new DisplayMetrics();
			            getWindowManager().getDefaultDisplay().getMetrics(metrics);
						
						String name = c.getString(3);
			            String filePath;
			            // Medium density loads name + s.png, extra high loads name + b.png, and
			            // high or any other density loads name + m.png, all from the files
			            // directory; when the file is missing, decodeFile returns null and the
			            // icon stays empty.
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
						
						// Favorite columns are read by position: 1 is the id, 2 the log id, 6 the
						// shown name, 4 the type and 7 the login flag. The id goes into the
						// title's tag so the context menu can tell which favorite was pressed.
						final int exid = c.getInt(1);
						final String logid = c.getString(2);
						final String show_name = c.getString(6);
						final String type = c.getString(4);
						final int isLogin = c.getInt(7);
						
						title.setText(show_name);
						title.setTag(exid);
						
						// Connectivity is checked while the grid is built, not on click, so a tile
						// built offline keeps its gray text, alert image and toast until the grid
						// is rebuilt.
						if (Functional.isConnectedOrConnecting(mContext)) {
							title.setTextColor(Color.BLACK);
							genericView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A login flag of 1 sends a logged-out user to LoginActivity
									// instead of the web view.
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
		}
		
		c.close();
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		mDb.close();
    } //onDestroy()
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    TextView text = (TextView)v.findViewById(R.id.extend_item_text);
	    int id = (Integer)text.getTag();
	    
	    menu.setHeaderTitle(R.string.extend_menu_favorite_title);
	    // The remove entry is added first, which is why getItem(0) gets the listener; its item id
	    // carries the favorite's id, while cancel uses id 0.
	    menu.add(0, id, 0, R.string.extend_remove_favorite);
	    menu.add(0, 0, 0, R.string.alert_cancel);
	    
	    menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    		public boolean onMenuItemClick(MenuItem item) {
    			String ex_id = Integer.toString(item.getItemId());
    			Cursor c = mDb.query("extend_favs", null, "ex_id=?", new String[]{ex_id} , null, null, null);
    			
    			if(c!=null) {
    				c.moveToFirst();
    				// The delete runs only after the query finds the row; mTable is cleared before
    				// refreshView because refreshView only appends.
    				if (c.getCount() != 0) {
    					String where = "ex_id = '" + ex_id + "'";
    					mDb.delete("extend_favs", where, null);
    				}
    				c.close();
    			}
    			
    			mTable.removeAllViews();
    			refreshView();
    			
    			return true;
    		} // onMenuItemClick()
    	});
	}
	
	@Override
    public void onBackPressed() {
		doubleBackToExit();
    }
    
    /**
     * The first press sets the flag through Functional and shows a toast; a second press before
     * the Handler resets the flag 2000 ms later runs the normal back action.
     */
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
