/*
 * Shows three lists of diagnostic trouble codes, stored, pending and permanent, taken from
 * VehicleState arrays. Each code gets its description from VehicleState.dtcDescriptions. The
 * views, adapters and activity are static fields set in onCreate, so the static refreshLists works
 * only after an instance has been created. Each list is grown by fitListHeight to show every row,
 * and each label shows its count. The refresh and clear buttons get listeners built with this
 * activity, and the matching menu items click those buttons.
 */
package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActivityOBDDTCs extends Activity {

	/**
	 * Static references set in onCreate. Each new instance overwrites them, so refreshLists
	 * updates the most recently created screen.
	 */
	static Context context = null;
	static Activity activity = null;
	
	static Button refreshButton = null;
	static Button clearButton = null;
	
	static TextView currentLabel = null;
	static TextView pendingLabel = null;
	static TextView permanentLabel = null;
	
	static ListView currentList = null;
	static ListView pendingList = null;
	static ListView permanentList = null;
	
	static DtcListAdapter currentAdapter = null;
	static DtcListAdapter pendingAdapter = null;
	static DtcListAdapter permanentAdapter = null;
	
	Handler handler = new Handler();
	
	
	
	
	/**
	 * Picks one VehicleState array by a substring of type, checked in the order CURRENT, PENDING,
	 * PERMANENT. A null array or any other type gives an empty list. Each code becomes a DtcEntry
	 * with its description and true as the third argument. For example, stored codes {A, B} where
	 * only A is described give (A, its text) and (B, Desconhecido).
	 */
	private static List loadDtcs(String type) {
		
		List dtcs = new ArrayList();
		
		if(type.contains("CURRENT") && VehicleState.storedDtcList != null) {
			for(int i=0; i < VehicleState.storedDtcList.length; i++) {
				String dtcCode = VehicleState.storedDtcList[i];
				// Codes with no entry in dtcDescriptions keep this fallback name.
				String dtcName = "Desconhecido";
				if(VehicleState.dtcDescriptions.containsKey(dtcCode)) {
					dtcName = (String) VehicleState.dtcDescriptions.get(dtcCode);
				}
				DtcEntry dtc = new DtcEntry(dtcCode, dtcName, true);
				dtcs.add(dtc);
			}
		} else if(type.contains("PENDING") && VehicleState.pendingDtcList != null) {
			for(int i=0; i < VehicleState.pendingDtcList.length; i++) {
				String dtcCode = VehicleState.pendingDtcList[i];
				String dtcName = "Desconhecido";
				if(VehicleState.dtcDescriptions.containsKey(dtcCode)) {
					dtcName = (String) VehicleState.dtcDescriptions.get(dtcCode);
				}
				DtcEntry dtc = new DtcEntry(dtcCode, dtcName, true);
				dtcs.add(dtc);
			}
		} else if(type.contains("PERMANENT") && VehicleState.permanentDtcList != null) {
			for(int i=0; i < VehicleState.permanentDtcList.length; i++) {
				String dtcCode = VehicleState.permanentDtcList[i];				
				String dtcName = "Desconhecido";
				if(VehicleState.dtcDescriptions.containsKey(dtcCode)) {
					dtcName = (String) VehicleState.dtcDescriptions.get(dtcCode);
				}
				DtcEntry dtc = new DtcEntry(dtcCode, dtcName, true);
				dtcs.add(dtc);
			}
		} 
		
		return dtcs;		
	}
	
	/**
	 * Builds new adapters from the current VehicleState on every call instead of updating the old
	 * ones, then sizes each list and writes the counts. For example, two pending codes make the
	 * label read "2 Códigos Anteriores".
	 */
	public static void refreshLists() {
		
		List currentList_data = loadDtcs("CURRENT");
		List pendingList_data = loadDtcs("PENDING");
		List permanentList_data = loadDtcs("PERMANENT");
		
		currentAdapter = new DtcListAdapter(activity, currentList_data);
		pendingAdapter = new DtcListAdapter(activity, pendingList_data);
		permanentAdapter = new DtcListAdapter(activity, permanentList_data);		
		
		currentList.setAdapter(currentAdapter);
		pendingList.setAdapter(pendingAdapter);
		permanentList.setAdapter(permanentAdapter);
			
		ActivityOBDDTCs.fitListHeight(currentList);
		ActivityOBDDTCs.fitListHeight(pendingList);
		ActivityOBDDTCs.fitListHeight(permanentList);
		
		currentLabel.setText(String.valueOf(currentList_data.size()) + " C\u00f3digos Recentes");
		pendingLabel.setText(String.valueOf(pendingList_data.size()) + " C\u00f3digos Anteriores");
		permanentLabel.setText(String.valueOf(permanentList_data.size()) + " C\u00f3digos Permanentes");	
	
	}
	
	/**
	 * Measures every row and sums the heights, so the ListView is tall enough to show all rows at
	 * once. A list without an adapter is left unchanged.
	 */
	public static void fitListHeight(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();      
        if (myListAdapter == null) {            
            return;
        }        
        // sum of the measured item heights
        int totalHeight = 0;
        int adapterCount = myListAdapter.getCount();
        for (int i = 0; i < adapterCount; i++) { 
            View listItem = myListAdapter.getView(i, null, myListView);
            // Both measure specs use UNSPECIFIED mode, so the size passed in is not a limit and
            // each row takes its natural size.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(myListView.getHeight(), View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();            
        }        
       ViewGroup.LayoutParams params = myListView.getLayoutParams();
       // The measured heights are already pixels; the sum plus 1 is the height. For example, three
       // rows of 40 give 121, and an empty list gives 1.
       totalHeight += 1;
       params.height = totalHeight;
       myListView.setLayoutParams(params); 
       myListView.requestLayout(); 
     
    }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_obd_dtcs);
		
		context = this.getBaseContext();
		activity = this;
		
		currentLabel = (TextView) findViewById(R.id.m_lblCurrent);
		pendingLabel = (TextView) findViewById(R.id.m_lblPending);
		permanentLabel = (TextView) findViewById(R.id.m_lblPermanent);
		
		currentList = (ListView) findViewById(R.id.m_ltvCurrent);
		pendingList = (ListView) findViewById(R.id.m_ltvPending);
		permanentList = (ListView) findViewById(R.id.m_ltvPermanent);
		
		refreshButton = (Button) findViewById(R.id.m_btnRefresh);
		refreshButton.setOnClickListener(new RefreshClickListener(this));
		
		clearButton = (Button) findViewById(R.id.m_btnClearDTCCodes);
		clearButton.setOnClickListener(new ClearDtcClickListener(this));
		
		// Fills the lists once at creation from whatever VehicleState holds at that moment.
		ActivityOBDDTCs.refreshLists();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_obd_dtcs, menu);
		return true;
	}


	/**
	 * The menu entries reuse the buttons through performClick, so both paths run the same
	 * listener. Other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.item_menu_refresh: {
				refreshButton.performClick();
				break;
			}
			case R.id.item_menu_clear_dtc_codes: {
				clearButton.performClick();
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}				
			 
		}
		return result;
	}

}
