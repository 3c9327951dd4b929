/*
 * Shows the saved computers in a list and lets the user wake one by tapping it, or several by
 * ticking them, and edit, delete, sort or search entries. A DataSource supplies every list shown
 * here; it is opened in onCreate and closed in Exit or onDestroy. listViewSetup installs a
 * CustomArrayAdapter over that list, and the other methods read the adapter back from lv, so
 * listViewSetup must run before them. Selection lives on each Computer through isSelected, which
 * the wake and delete methods scan, while the onClick methods taking a View only forward to those
 * methods.
 */
package com.almevo.wol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class ListActivity extends Activity {
	private DataSource datasrc;
	private EditText txtsearch;
	private ListView lv;
	/**
	 * False until the first onResume, which follows onCreate; it lets onResume skip rebuilding a
	 * list that onCreate has just built.
	 */
	private boolean bHasResumed;
	
	/**
	 * DataSource is built here but only opened in onCreate; it stays open until Exit or onDestroy.
	 */
	public ListActivity() {
		datasrc = new DataSource(this);
		bHasResumed = false;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_v2);
		txtsearch = (EditText)findViewById(R.id.editTextSearch);
		// Opened before listViewSetup and searchSetup because both query it.
		datasrc.open();
		listViewSetup();
		searchSetup();
		hideKeyboard();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!bHasResumed) {
			bHasResumed = true;
		} else {
			// Later resumes, such as coming back from the edit screen that editComputer starts,
			// reload the list from the data source so changes show up.
			listViewSetup();
		}
	}
	
	public void hideKeyboard() {
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtsearch.getWindowToken(), 0);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.
			     SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public void listViewSetup() {
		ArrayList<Computer> comps = datasrc.allSortedByName();
		// Each call builds a new adapter from datasrc.allSortedByName() and registers both
		// listeners again, replacing the previous adapter and whatever sort order or search filter
		// it held.
		lv = (ListView)findViewById(R.id.listViewComputers);
		CustomArrayAdapter ad = new CustomArrayAdapter(this, comps); 
		lv.setAdapter(ad);
		
		lv.setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		        onListItemClick((ListView) parent, view, pos, id);
		    }
		});
		
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		        onListItemLongClick((ListView) parent, pos);
		        // Returning true consumes the long press, so the item's plain click, which wakes
		        // it, does not also fire.
		        return true;
		    }
		}); 
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		Computer c = (Computer)l.getAdapter().getItem(position);
		// A tap wakes only this computer, wrapped in a one-element list because the wake task
		// takes the same list that wakeSelected builds.
		ArrayList<Computer> selected = new ArrayList<Computer>();
		selected.add(c);
		Utils.Wake wt = new Utils.Wake();
		wt.setContext(this);
    	wt.execute(selected);		
	}
	
	public void onListItemLongClick(ListView l, int pos) {
		// These finals let the dialog's button callbacks, which run after this method returns,
		// reach the item, adapter, position and view.
		final Computer c = (Computer)l.getAdapter().getItem(pos);
		final CustomArrayAdapter ad = (CustomArrayAdapter)l.getAdapter();
		final int p=pos;
		final ListView lv=l;
		
		AlertDialog.Builder b1 = new AlertDialog.Builder(this);
		b1.setTitle(c.getName());
		b1.setMessage("Please choose option below:");
		
		b1.setNeutralButton("Edit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editComputer(c);
			}
		});
		
		b1.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		b1.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String c_name = c.getName();
				// Removes the entry from the database first, then drops the row at position p from
				// the adapter and redraws; the name is read beforehand for the toast.
				datasrc.removeComputer(c);
				ad.remove(p);
				lv.invalidateViews();
				Utils.DisplayToast(c_name + " deleted.", getApplicationContext());
			}
		});
		b1.show();
	}

	public void editComputer(Computer c) {
		Intent add_activity = new Intent(this, AddActivity.class);
		// Passes the current values as extras with mode Edit, so AddActivity opens prefilled;
		// onResume reloads the list on return.
		add_activity.putExtra("name", c.getName());
		add_activity.putExtra("ip", c.getIp());
		add_activity.putExtra("mac", c.getMac());
		add_activity.putExtra("port", c.getPort());
		add_activity.putExtra("pass", c.getPass());
		add_activity.putExtra("mode", "Edit");
		startActivity(add_activity);
	}
	
	public void clearCheckAll() {
		((CheckBox)findViewById(R.id.checkBoxCheckAll)).setChecked(false);
	}
	
	public void sortComputerList() {
		sortByPrompt();
	}
	
	public void sortByPrompt() {
					
		// The item order must match the switch below: index 0 is name, 1 is IP and 2 is MAC.
		final CharSequence[] items = {" Name ", " Broadcast IP ", " MAC Address "}; 
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setTitle("Sort By");
		final CustomArrayAdapter caa = (CustomArrayAdapter)lv.getAdapter();
		// Passing -1 preselects no item; tapping one sorts, refreshes the list and closes the
		// dialog at once.
		ad.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch(which){
				case 0:
					caa.sortByName();
					break;
				case 1:
					caa.sortByIp();
					break;
				case 2:
					caa.sortByMac();
					break;
				}
				caa.notifyDataSetChanged();
				dialogInterface.dismiss();
			}
		});
		
		ad.create();
		ad.show();
	}
	
	public void deleteChecked() {
		CustomArrayAdapter ad = (CustomArrayAdapter)lv.getAdapter();
		int count = 0;
		for(int i = 0; i < ad.getCount(); i++) {
			Computer c = (Computer)ad.getItem(i);
			if(c.isSelected()) {
				count++;
				ad.remove(c);
				datasrc.removeComputer(c);
				// Removing item i shifts the next one into slot i and lowers getCount, so i--
				// makes the loop recheck that slot. With A and B both ticked, A is removed at 0, B
				// moves to 0, i returns to 0 and B is removed too, leaving count at 2.
				i--;
			}
		}
		if(count > 0) {
			lv.invalidateViews();
			Utils.DisplayToast(String.valueOf(count) + " computer(s) deleted.", this);
		}
	}
	
	public void verifyAndDeleteChecked() {
		CustomArrayAdapter ad = (CustomArrayAdapter)lv.getAdapter();
		// This only counts; the confirmation dialog appears just when at least one item is ticked,
		// and the deletion itself happens in deleteChecked on Yes.
		Integer count = 0;
		for(int i = 0; i < ad.getCount(); i++) {
			Computer c = (Computer)ad.getItem(i);
			if(c.isSelected()) {
				count++;
			}
		}
		if (count != 0) {
					
			AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
			
			ad2.setTitle("Delete " + count.toString()+ " Computer(s)");
			ad2.setMessage("Are you sure?");
			ad2.setPositiveButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			ad2.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteChecked();
					// After deleting, the check-all box is unticked so it does not stay set over
					// the remaining items.
					clearCheckAll();
				}
			});	
			ad2.show();			
		} 
	}
	
	public void searchSetup() {
		txtsearch.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void afterTextChanged(Editable s) {
				// Runs on every edit: a fresh search result replaces the adapter's list, and
				// check-all is unticked because the shown items change.
				clearCheckAll();
				updateListAfterSearch();
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, 
		      int count, int after) {

		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
			  
		    }
		});
	}

	public void updateListAfterSearch() {
		String s = txtsearch.getText().toString();
		CustomArrayAdapter cad = ((CustomArrayAdapter)lv.getAdapter());
		// Queries the database again with the full text each time rather than filtering the
		// current list.
		cad.setComputerList(datasrc.search(s));
		lv.invalidate();		
	}
	
	public void toggleCheckAll() {
		CustomArrayAdapter cad = ((CustomArrayAdapter)lv.getAdapter());
		CheckBox chkAll = (CheckBox)findViewById(R.id.checkBoxCheckAll);
		// The box's state is read after the click, so its new value ticks or unticks every item in
		// the adapter.
		cad.toggleSelectAll(chkAll.isChecked());
		lv.invalidate();		
	}
	
	public void wakeSelected() {
		CustomArrayAdapter ad = (CustomArrayAdapter)lv.getAdapter();
		ArrayList<Computer> selected = new ArrayList<Computer>();
		for(int i = 0; i < ad.getCount(); i++) {
			Computer c = (Computer)ad.getItem(i);
			if(c.isSelected()) {
				selected.add(c);
			}
		}
		// Nothing is started when no item is ticked.
		if(selected.size() != 0) {
			Utils.Wake wt = new Utils.Wake();
			wt.setContext(this);
	    	wt.execute(selected);
		}
	}
	
	/**
	 * Closes the database before finishing; onDestroy closes it on other ways out of the activity.
	 */
	public void Exit() {
		datasrc.close();
		finish();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		datasrc.close();
	}
	
	public void onClickBack(View view) {
		Exit();
	}
	
	public void onClickSort(View view) {
		sortComputerList();
	}
	
	public void onClickWolList(View view) {
		wakeSelected();
	}
	
	public void onClickDelete(View view) {
		verifyAndDeleteChecked();
	}

	public void onClickCheckAll(View view) {
		toggleCheckAll();
	}
}
