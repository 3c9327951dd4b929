/*
 * Backs a list view of Computer rows with a list of Computer objects that it sorts, searches and
 * marks as selected. getView builds or reuses each row from list_row, caches its widgets in a
 * ViewHolder, and fills them from the Computer at that position. Each row's CheckBox writes its
 * state back into that Computer, so the selection flags in the list stay in step with what is
 * shown. Lookups by Computer (getIndex, select, setChecked, deselect, update) match on name rather
 * than on object identity.
 */
package com.almevo.wol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class CustomArrayAdapter extends BaseAdapter {
	/**
	 * Set true by selectAll and false by deselectAll, deselect, or setChecked(Computer, false).
	 */
	private Boolean bAllSelected = false;
	/**
	 * Each adapter keeps its own list and inflater.
	 */
	private ArrayList<Computer> cmpArray;
	private LayoutInflater mInflater;

	/**
	 * Stores the caller's list itself, so changes made through the adapter are visible to the
	 * caller's reference, and allComputers returns the same list.
	 */
	public CustomArrayAdapter(Context context, ArrayList<Computer> cmps){
		cmpArray = cmps;
		mInflater = LayoutInflater.from(context);
	}
	
	public ArrayList<Computer> allComputers(){
		return cmpArray;
	}
	
	public void add(Computer c){
		cmpArray.add(c);
		notifyDataSetChanged();
	}
	
	public void deselectAll(){
		for (Computer c : cmpArray){
			c.setSelect(false);
		}
		bAllSelected = false;
		notifyDataSetChanged();
	}
	
	public void selectAll(){
		for (Computer c : cmpArray){
			c.setSelect(true);
		}
		bAllSelected = true;
		notifyDataSetChanged();
	}
	
	/**
	 * Lets a single "select all" checkbox drive every row: checked selects all, unchecked clears
	 * all.
	 */
	public void toggleSelectAll(boolean bAllChecked){
		if (bAllChecked){
			selectAll();
		} else {
			deselectAll();
		}
	}
	
	// Return ArrayList of Computers whose names contain match 
	public ArrayList<Computer> search(String match){
		// The match is case-sensitive, and an empty match returns every Computer.
		ArrayList<Computer> result = new ArrayList<Computer>();

		for (Computer c : cmpArray){
			if (c.getName().contains(match)) {
				result.add(c);
			}
		}	
		return result;
	}
	
	public Computer remove(int index){
		Computer c = cmpArray.remove(index);
		notifyDataSetChanged();
		return c;
	}

	/**
	 * Unlike remove(int), this does not call notifyDataSetChanged, so the view refreshes only on a
	 * later notify.
	 */
	public Boolean remove(Computer c){
		return cmpArray.remove(c);
	}
	
	public void sortByName(){
		Collections.sort(cmpArray, new Utils.computerComparatorName());
		notifyDataSetChanged();
	}
	
	public void sortByMac(){
		Collections.sort(cmpArray, new Utils.computerComparatorMac());
		notifyDataSetChanged();
	}

	public void sortByIp(){
		Collections.sort(cmpArray, new Utils.computerComparatorIp());
		notifyDataSetChanged();
	}

	/**
	 * Sets the flag without notifying the view; returns false when no Computer has that name.
	 */
	public Boolean select(Computer c) {
		Boolean b = false;
		Integer i = getIndex(c);
		
		if (i!=null){
			cmpArray.get(i).setSelect(true);
			b = true;
		}
		return b;
	}

	public Boolean setChecked(Computer c, Boolean bIsChecked) {
		Integer i = getIndex(c);
		Boolean b = false;
		
		// Any single uncheck means the list is no longer fully selected, even when the name is not
		// found.
		if (!bIsChecked) bAllSelected = false;
		
		if (i!=null){
			cmpArray.get(i).setSelect(bIsChecked);
			b = true;
		}
		return b;
	}
	
	public void setChecked(int index, Boolean bChecked){
		cmpArray.get(index).setSelect(bChecked);		
	}

	public Boolean deselect(Computer c) {
		Integer i = getIndex(c);
		Boolean b = false;
		if (i!=null){
			cmpArray.get(i).setSelect(false);
			b = true;
			notifyDataSetChanged();
			bAllSelected = false;
		}
		return b;
	}	

	public void clear(){
		cmpArray.clear();
	}
	
	/**
	 * Returns the first position whose name equals c's name, for example 1 for "B" in [A, B, B],
	 * or null when there is none.
	 */
	public Integer getIndex(Computer c){
		Integer i=null;
		for (i=0; i<cmpArray.size(); i++){
			if (cmpArray.get(i).getName().equals(c.getName())) return i;
		}
		return null;
	}

	public Boolean update(Computer c) {
		Computer c2;
		Boolean found = false;
		// Does not stop at the first match, so every entry with that name is overwritten; the view
		// is notified even when nothing matched.
		for (int i=0; i<cmpArray.size(); i++){
			if (cmpArray.get(i).getName().equals(c.getName())) { 
				found = true;
				c2 = cmpArray.get(i);
				copy(c, c2);
			}
		}
		notifyDataSetChanged();
		return found;
	}

	/**
	 * Copies all fields except the selection flag, so c2 keeps its checked state.
	 */
	public void copy(Computer c1, Computer c2) {
		c2.setMac(c1.getMac());
		c2.setIp(c1.getIp());
		c2.setPort(c1.getPort());
		c2.setName(c1.getName());
		c2.setPass(c1.getPass());
		c2.setVendor(c1.getVendor());
	}
	
	/**
	 * Replaces the backing list with the given one and refreshes the view.
	 */
	public void setComputerList(ArrayList<Computer> cmps) {
		cmpArray = cmps;
		notifyDataSetChanged();
	}

    
	@Override
	public int getCount() { return cmpArray.size(); }

	@Override
	public Object getItem(int position) { return cmpArray.get(position); }

	/**
	 * Row ids are positions, so an id changes after a sort or a removal.
	 */
	@Override
	public long getItemId(int position) { return position; }


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Inflates only when no recycled row is available; otherwise reuses the widgets cached in
		// the row's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_row, null); 

			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.row_name);
			holder.txtMac = (TextView) convertView.findViewById(R.id.row_mac);
			holder.txtIP = (TextView) convertView.findViewById(R.id.row_ip);
			holder.txtPort = (TextView) convertView.findViewById(R.id.row_port);
			holder.txtVendor = (TextView) convertView.findViewById(R.id.row_vendor);
			holder.chkBox = (CheckBox) convertView.findViewById(R.id.row_checkBox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final View v = convertView; // ConvertView from getView method
		
		// Create a two-way event listener to update Computer list items
		CheckBox cBox = holder.chkBox;
		// The listener is replaced before the box is set below, so a recycled row's old listener
		// cannot write this row's state into its previous position.
		cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        // Get the CheckBox of this row
		    	CheckBox cb = (CheckBox) v.findViewById(R.id.row_checkBox);
		    	if (cb.isChecked()) {
		    		setChecked(position,true);
		    	} else if (!cb.isChecked()){
		    		setChecked(position,false);
		    	}
		    } 
		});

		// Set the value of the CheckBox
		cBox.setChecked(cmpArray.get(position).isSelected());
		
		if (position<cmpArray.size()){
			holder.txtName.setText(cmpArray.get(position).getName());
			holder.txtVendor.setText(cmpArray.get(position).getVendor());
			holder.txtMac.setText(cmpArray.get(position).getMac());
			holder.txtIP.setText(cmpArray.get(position).getIp());
			holder.txtPort.setText(cmpArray.get(position).getPort());
			holder.chkBox.setChecked(cmpArray.get(position).isSelected());
		}
		return convertView;
	}

	static class ViewHolder {
		TextView txtName;
		TextView txtVendor;
		TextView txtMac;
		TextView txtIP;
		TextView txtPort;
		CheckBox chkBox;
	}
}
