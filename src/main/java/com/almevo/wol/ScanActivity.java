/*
 * Scans the device's current Wi-Fi subnet and lets the user pick found computers to save. onCreate
 * builds the list view over the static compScanList, opens the vendor database, hooks the search
 * box and calls startIpScan, which reads network info, derives the host range and hands an
 * IpScanner.ScanIpRange task the shared list, adapter, progress bar, database and ScanState. Two
 * flags track scanning: bScanning is the activity's own and is read by Exit, while scanState is
 * shared with the task and gates refresh and closing the database. Saving copies selected rows,
 * points them at the subnet broadcast address and writes them to DataSource, renaming on name
 * conflicts.
 */
package com.almevo.wol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/*    ScanActivity is a wrapper activity for the local subnet scanning functionality.
 *    It acts as a controller for the IpScanner asynctask, keeping the GUI scan list view,
 *    the progress bar and the databases in step with the current scan state.  It also
 *    handles user input, for example showing the sorting options dialog after the sort
 *    button is clicked.  The onCreate() callback sets up the databases, views, and
 *    starts the scan.
 */

public class ScanActivity extends Activity {
	/**
	 * Vendor database, opened during onCreate and handed to each scanner task; onDestroy closes it
	 * only when scanState says no scan is running.
	 */
	private MACDBSQLiteHelper macdb;
	private NetInfo netInfo = null;
	private ListView lv;
	private EditText txtsearch;
	private Boolean bCheckAllChecked = false;
	private int orientation;
	private static Boolean bFirstRun = false;
	private static Thread scanThread;
	private Context context;
	/**
	 * Static, so it outlives any one activity instance; the same list object backs the adapter and
	 * is also handed to the scanner, and startIpScan clears it before each scan.
	 */
	private static ArrayList<Computer> compScanList = new ArrayList<Computer>();
	private IpScanner.ScanIpRange scanner = null;
	private ProgressBar scanProgressBar = null;
	/**
	 * The activity's own scanning flag, raised after the task starts and read by Exit; it is
	 * separate from scanState.
	 */
	private Boolean bScanning = false;
	/**
	 * Shared by reference with the scanner task; onClickRefresh and onDestroy read it to tell
	 * whether a scan is still running.
	 */
	private ScanState scanState = new ScanState(false);
	private Boolean bInitDone;
	
	//scanning stage creates the layout and initiates the scanning.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_scan_v2);
	    context=this;
	    txtsearch = (EditText) findViewById(R.id.editTextScanSearch);
	    
	    // The list view must exist before startIpScan, which clears its adapter and passes it on,
	    // and the vendor database must be open before the scanner receives it.
	    listViewSetup();
	    vendordbSetup();
	    searchSetup();
	    startIpScan();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	

	
	/**
	 * Keeps the refresh button's icon and enabled state together: the normal icon with clicks
	 * allowed, or the disabled icon with clicks ignored.
	 */
	private void enableBtnRefresh(boolean enabled){
		ImageButton btnRefresh = (ImageButton)findViewById(R.id.imageButtonRefresh);
		Drawable draw;
		if (enabled){
			draw=getResources().getDrawable(R.drawable.refresh);
			btnRefresh.setEnabled(true);
		}
		else{
			draw=getResources().getDrawable(R.drawable.refresh_disabled);
			btnRefresh.setEnabled(false);
		}
		btnRefresh.setImageDrawable(draw);
	}
	
    private void startIpScan() {
		// setNetInfo blocks until the network lookup finishes and leaves netInfo null when there
		// is no Wi-Fi, in which case nothing is cleared and no scan starts.
		setNetInfo();
		// Lowered first and raised only after execute, so with no Wi-Fi it stays false and a later
		// refresh is still allowed.
		scanState.setScanning(false);
		if (netInfo!=null){
			ScanArrayAdapter saa = (ScanArrayAdapter) lv.getAdapter();
			saa.clear();
			compScanList.clear();
			hideKeyboard();
			scanProgressBar = (ProgressBar) findViewById(R.id.progressBarScan);
			scanProgressBar.setProgress(0);
			// The host range leaves out the subnet value and the value with all bits outside the
			// mask set; e.g. subnet 0xC0A80100 with mask 0xFFFFFF00 gives low 0xC0A80101 and high
			// (0x000000FF | 0xC0A80100) - 1 = 0xC0A801FE.
			Integer intlow = netInfo.getSn()+1;
			Integer inthigh = (~netInfo.getMask() | netInfo.getSn())-1;
			scanner = new IpScanner.ScanIpRange();
			scanner.setProgressBar(scanProgressBar);
			scanner.setContext(this);
			scanner.setScanAdapter((ScanArrayAdapter)lv.getAdapter());
			scanner.setMacdb(macdb);
			scanner.setScanState(scanState);
			scanner.setCompScanList(compScanList);
			
			ImageButton btnRefresh = (ImageButton)findViewById(R.id.imageButtonRefresh);
			Drawable drawRef = getResources().getDrawable(R.drawable.refresh);
			Drawable drawRefDis = getResources().getDrawable(R.drawable.refresh_disabled);
			// Passes the button with both drawables, the same pair enableBtnRefresh chooses
			// between.
			scanner.setBtnRefresh(btnRefresh, drawRef, drawRefDis);
			Integer[] range = {intlow, inthigh};
			
			// The range goes in as a two-element array, low bound first.
			scanner.execute(range);
			// Both flags are raised only once execute has been called.
			setScanning(true);
			scanState.setScanning(true);
		}
    }
    
	/**
	 * Each failure only shows the same toast and setup carries on, ending with open() on the
	 * helper.
	 */
	private void vendordbSetup() throws SQLiteException {
		try {
			macdb = new MACDBSQLiteHelper(this);
		}
		catch(SQLiteException e)
		{
			Utils.DisplayToast(getResources().getString(R.string.toast_err_vendordb),this);
		}		
		try {
			macdb.createDataBase();
		 	} 
		catch (IOException e) {
			Utils.DisplayToast(getResources().getString(R.string.toast_err_vendordb),this);
		}
		macdb.open();
	}
	
    public void addComputer(Computer c){
		Intent intent = new Intent(this, AddActivity.class);
		intent.putExtra("name", c.getName());
		intent.putExtra("ip", c.getIp());
		intent.putExtra("mac", c.getMac());
		intent.putExtra("port",c.getPort());
		intent.putExtra("pass", c.getPass());
		intent.putExtra("mode", "Add");
		startActivity(intent);	    	
    }

	public void listViewSetup(){
		lv = (ListView) findViewById(R.id.listViewScan);
		// The adapter is built over compScanList itself, so clearing either one empties the other.
		lv.setAdapter(new ScanArrayAdapter(this, compScanList));
		lv.setBackgroundColor(getResources().getColor(R.color.Gray0));
				
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
				ListView l = (ListView) adapterView;
				// getItem reads the filtered list while a search is active, so the tapped row's
				// own computer is used even when its position differs in compScanList.
				Computer c = (Computer)l.getAdapter().getItem(i);
				addComputer(c);
			}
	    });
	 }
    
    public void wifiSettingsPrompt(){
		// "Yes" sits on the neutral button and opens the system Wi-Fi settings; "No" sits on the
		// positive button and only closes the dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("WiFi not Connected");
		ad.setMessage("Network scan requires WiFi connection.  Open settings?");
		ad.setNeutralButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}});			
		ad.setPositiveButton("No", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				dialog.cancel(); 
			}});			
		ad.show();
    }

    public void setNetInfo() {
    	// Network info is fetched on a separate thread while this thread waits on the latch, so
    	// the method goes on only after netInfo has been written.
    	final CountDownLatch latch = new CountDownLatch(1);
		TextView txtssid = (TextView) findViewById(R.id.textViewSSID);
		TextView txtip = (TextView) findViewById(R.id.textViewLocalIP);
		TextView txtsn = (TextView) findViewById(R.id.textViewSN);
		
		Thread t = new Thread(new Runnable() {
		 	@Override
			public void run() {				
				netInfo = Utils.getNetworkInfo(context);
				latch.countDown();
			}});
		t.start();
		
		try { 
			latch.await();
		} catch (InterruptedException e) 
		{	
			// Interrupted while waiting: returns without updating any of the three labels.
			return;		
		}
		// No Wi-Fi: shows the settings prompt and placeholder labels, and startIpScan then skips
		// the scan.
		if (netInfo==null){
			wifiSettingsPrompt();
			txtssid.setText("No WiFi Connection");
			txtip.setText("");
			txtsn.setText("N/A");
		}
		else{
			txtssid.setText(netInfo.getSsid());		
			txtip.setText("(" + netInfo.getIpString() + ")");
			txtsn.setText(netInfo.getCidrSnString());
		}
    }
    
	public void toastDetectedNetInfo(NetInfo ni){
		// Puts each detected field on its own line of a single toast.
		String info = ni.getSsid()+"\n"+
                      ni.getHost()+"\n"+
                      ni.getMac()+"\n"+
                      ni.getIpString()+"\n"+
                      ni.getMaskString()+"\n"+
                      ni.getGwString()+"\n"+
                      ni.getSnString();
		Utils.DisplayToast(info, this);
	}
	
	public Boolean isScanning(){ return bScanning; }
	
	public void setScanning(Boolean bScanning) { this.bScanning = bScanning; }
	
	public void sortByPrompt(){
		final CharSequence[] items = {" Name ", " IP Address ", " MAC Address "};
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Sort By");
		final ScanArrayAdapter saa = (ScanArrayAdapter)lv.getAdapter();
		// -1 opens the list with no option checked; a tap sorts at once and closes the dialog,
		// with index 0, 1 and 2 mapping to name, IP and MAC.
		ad.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int i) {
		        switch(i)
		        {
		        case(0):
					// The sorted list becomes both adapter lists, so a later search filters it in
					// sorted order.
					saa.setComputerList(Utils.sortCompArrayName(compScanList));
					break;
		        case(1):
					saa.setComputerList(Utils.sortCompArrayIp(compScanList));
					break;
		        case(2):
					saa.setComputerList(Utils.sortCompArrayMac(compScanList));
					break;
		        }
		        saa.notifyDataSetChanged();
		        dialogInterface.dismiss();
		    }
		});
		ad.create();
		ad.show();		
	}

	public void sortScanList(){
		sortByPrompt();
	}
	
    public void updateScanListAfterSearch(){
    	// Search text is set first so that setComputerList's notify rebuilds the filter from
    	// compScanList with the new text; an empty box turns filtering off and deselects every
    	// row.
    	String s = txtsearch.getText().toString();
    	
    	ScanArrayAdapter saa = (ScanArrayAdapter) lv.getAdapter();
    	saa.setSearchText(s);
    	
    	saa.setComputerList(compScanList);
    	lv.invalidate();
    }
    
    public void hideKeyboard(){
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Hides the keyboard now, and the window mode keeps it hidden when the window next gains
    	// focus.
    	imm.hideSoftInputFromWindow(txtsearch.getWindowToken(), 0);
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
	public void searchSetup(){
		// Filtering reruns after every edit of the search box, including deletions down to an
		// empty string.
		txtsearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateScanListAfterSearch();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				}});
	}
	
	/**
	 * invalidateViews redraws the rows so their checkboxes match.
	 */
	public void toggleSelectAll(Boolean isChecked){
    	ScanArrayAdapter saa = (ScanArrayAdapter)lv.getAdapter();
    	saa.toggleSelectAll(isChecked);
    	lv.invalidateViews();	
	}
	
	public void saveCheckedComputers(ArrayList<Computer> checkedComps){
		DataSource datasrc = new DataSource(this);
		datasrc.open();
		datasrc.allComputers();
		// Conflicts are gathered in a first pass and resolved only after every non-conflicting
		// computer has been added.
		ArrayList<Computer> conflictComps = new ArrayList<Computer>();
		for (Computer c:checkedComps){
			if (!datasrc.addComputer(c)){ //compname exists.
				conflictComps.add(c);
			}
		}
		if (conflictComps.size()>0){
			for (Computer c:conflictComps){
				Computer dbcomp = datasrc.getComputerByName(c.getName());
				// A matching MAC counts as the same machine: the stored row is removed and the new
				// one added under the same name.
				if(c.getMac().equals(dbcomp.getMac())){ //same mac just replace
					datasrc.removeComputer(c.getName());
					datasrc.addComputer(c);
				}
				else { //add with (x) where X<=20.
					// Otherwise tries suffixes " (1)" to " (20)" and takes the first free one;
					// e.g. "NAS" with "NAS (1)" taken is saved as "NAS (2)", and with all twenty
					// taken the computer is not saved. The rename acts on the copies built in
					// onClickSave.
					for (Integer i=1; i<21; i++){
						String incName = c.getName() +" ("+ i.toString() + ")";
						if(!datasrc.nameExists(incName)){
							c.setName(incName); //add with unique name.
							datasrc.addComputer(c);
							break;
							}
						}
					}
				}
			}
		// While the check-all box is on, selection is reapplied to every row in view and the list
		// redrawn.
		CheckBox chkAll = (CheckBox) findViewById(R.id.checkBoxCheckAll);
		if (chkAll.isChecked())
			toggleSelectAll(true);
		datasrc.close();
	}
	
	public void onClickSave(View view){
		final ScanArrayAdapter saa = ((ScanArrayAdapter) lv.getAdapter());
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		//get broadcast address for scanned subnet, or the fallback address when there is no WiFi.
		String bcip = netInfo == null ? getResources().getString(R.string.str_fallback_ip) : Utils.ipIntToString(netInfo.getBcip());
		final ArrayList<Computer> checkedComps = new ArrayList<Computer>();
		
		//the list view objects are left unchanged; only copies of the
		//selected computers get the broadcast address and default port.
		for (Computer c:saa.allComputersInView()){
			if (c.isSelected()){
				Computer c2 = new Computer(c);
				c2.setIp(bcip);
				c2.setPort("9");
				checkedComps.add(c2);
			}
		}
		// With nothing selected only a toast appears and no dialog opens.
		Integer size = checkedComps.size();
		if(size>0){
			ad.setTitle("Save "+size.toString()+" Selected Computer(s)");
			ad.setMessage("Save computers with default settings? WARNING: conflicting computer names will be overwritten.");
			// Saving runs only from "Yes" on the neutral button; "Cancel" sits on the positive
			// button and just closes the dialog.
			ad.setNeutralButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveCheckedComputers(checkedComps);
				}});			
			ad.setPositiveButton("Cancel", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
					dialog.cancel(); 
				}});			
			ad.show();
		}
		else {    
			Utils.DisplayToast("No computers selected for save.",this); 
		}
	}
	
	public void onClickCheckAll(View view){
		CheckBox chkAll = (CheckBox)findViewById(R.id.checkBoxCheckAll);
		toggleSelectAll(chkAll.isChecked());
	}
	
	public void onClickRefresh(View view){
		// Reads the scanState shared with the task, so taps during a scan do nothing; otherwise
		// check-all is reset and the list emptied before the new scan.
		if (!scanState.isScanning()){ //allow re-scan.
			CheckBox chkAll = (CheckBox)findViewById(R.id.checkBoxCheckAll);
			chkAll.setChecked(false);
			bCheckAllChecked = false;
			ScanArrayAdapter saa = (ScanArrayAdapter)lv.getAdapter();
			saa.clear();
			saa.notifyDataSetInvalidated();
			startIpScan();
		}
	}
	
	public void onClickScanSort(View view){
		sortScanList();
	}
	
	 public void cancelScanOnExitDialog(){
			// Asks before leaving only while the task's AsyncTask status is RUNNING; in any other
			// state, or after "Yes", Exit runs.
			if(scanner!=null&&scanner.getStatus()==AsyncTask.Status.RUNNING){		
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("Exit Scan");
				ad.setMessage("Network scan is in progress.  Cancel?");
				ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Exit();
					}});			
				ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.cancel(); 
					}});			
				ad.show();
			}
			else {
				Exit();
			}
		}

	
	public void onClickScanBack(View view){
		Exit();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled scan leaves its workers looking up vendors, so the database stays open for them.
		if (!scanState.isScanning()) macdb.close();
	}

	@Override
	public void onBackPressed() {
		// Back goes straight to Exit, cancelling a running task without asking.
		Exit();
	}	
	
	public void Exit(){
		//if isScanning then we must stop the ipScanner process.
		//otherwise return to main activity.
		if (isScanning()){
			scanner.cancel(true);
			setScanning(false);
			enableBtnRefresh(true);
		}
		netInfo = null;
		finish(); 
	}
}
