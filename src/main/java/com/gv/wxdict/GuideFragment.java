/*
 * Shows one page of a guide: an image, and on the last page a finish button. newInstance sets the
 * image resource and the last-page flag, and onSaveInstanceState and onCreate carry them across
 * re-creation. Pressing finish closes the hosting activity, adds a row holding the app's version
 * code to the guides table and starts the Dict activity.
 */
package com.gv.wxdict;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public final class GuideFragment extends Fragment {
	private final static String KEY_RESOURCE = "GuideFragment:Resource";
	private final static String KEY_LAST = "GuideFragment:Last";
	/**
	 * -1 until newInstance or saved state gives a real drawable id.
	 */
	private int mResource = -1;

	private boolean mLastFrag = false;

	public static GuideFragment newInstance(int resource, boolean last) {
		GuideFragment f = new GuideFragment();
		// Set straight on the fields rather than in arguments, so they survive re-creation only
		// through onSaveInstanceState.
		f.mResource = resource;
		f.mLastFrag = last;
		return f;
	}
	
	/**
	 * When re-creating, restore the image resource and the last-page flag from the saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_RESOURCE)) {
			mResource = savedInstanceState.getInt(KEY_RESOURCE);
			mLastFrag = savedInstanceState.getBoolean(KEY_LAST);
		}
	}

	/**
	 * The Fragment's UI shows a guide image, plus a finish button on the last page.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.guide_pager, container, false);
		ImageView i = (ImageView) v.findViewById(R.id.image_view_guide);
		i.setImageResource(mResource);
		
		Button btn = (Button) v.findViewById(R.id.btn_guide_finish);
		// Only the last page changes the button; on other pages it keeps the visibility the layout
		// gives it.
		if (mLastFrag) {
			btn.setVisibility(View.VISIBLE);
			
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Dismiss guide activity
					getActivity().finish();
					
					// Write guide status into database.
					DBConnection helper = new DBConnection(getActivity()
							.getApplicationContext());
					SQLiteDatabase db = helper.getWritableDatabase();

					ContentValues values = new ContentValues();
					// The row stores only the current version code, marking the guide as done for
					// this version.
					values.put("version", Functional
							.getVersionCode(getActivity()
									.getApplicationContext()));
					db.insert("guides", null, values);
							
					// The database is opened and closed within this click.
					db.close();
					
					// Start up dict activity
					Intent call = new Intent(getActivity()
							.getApplicationContext(), Dict.class);
					startActivity(call);
				}	
			});
		}
		
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_RESOURCE, mResource);
		outState.putBoolean(KEY_LAST, mLastFrag);
	}
}
