/*
 * Backs the scan list view with two lists of Computer objects: fullCmpArray holds every entry and
 * cmpArray is what the rows show. While no search is active both fields refer to one list, so a
 * change to either shows in both; during a search cmpArray is a filtered result rebuilt from
 * fullCmpArray on each notifyDataSetChanged, which add, remove by index, sort and setComputerList
 * call. getCount and getItem pick the list by bSearchActive, and row checkboxes write selection
 * back through getItem positions. Lookup methods match computers by name.
 */
package com.almevo.wol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScanArrayAdapter extends BaseAdapter{
	/**
	 * Each adapter keeps its own pair of lists and its own inflater.
	 */
	private ArrayList<Computer> cmpArray = new ArrayList<Computer>();
	private ArrayList<Computer> fullCmpArray = new ArrayList<Computer>();
	private LayoutInflater mInflater;
	private Boolean bAllSelected = false;
	private String searchText = null;
	private Boolean bSearchActive = false;
	
	public ScanArrayAdapter (Context context, ArrayList<Computer> cmps){
		// Stores the caller's list object in both fields; ScanActivity passes compScanList, so
		// clearing here also clears that list.
		fullCmpArray=cmps;
		cmpArray=cmps;
		mInflater = LayoutInflater.from(context);
		searchText = null;
	}
	
	public ArrayList<Computer> allComputers(){ return fullCmpArray; }
	public ArrayList<Computer> allComputersInView(){
	 return cmpArray; //returns filtered list which is the list the user sees.
	}
	
	@Override
	public void notifyDataSetChanged(){
		// Rebuilding here keeps the filtered rows current after add, remove or sort without a
		// separate refilter call.
		if (bSearchActive){ //then use filtered search list as cmpArray
			cmpArray = Utils.searchCompArray(fullCmpArray, searchText);
		}
		super.notifyDataSetChanged();
	}
		
	public void setComputerList(ArrayList<Computer> cmps){
		fullCmpArray=cmps;
		cmpArray=cmps;
		notifyDataSetChanged();
	}
	
	public void setSearchText(String s){
		searchText = s;
		// Null or empty text turns search off, points cmpArray back at the full list and clears
		// every selection.
		if (searchText!=null && !searchText.isEmpty()){
			bSearchActive = true;
			cmpArray = Utils.searchCompArray(fullCmpArray, s);
		}
		else { //no search so use complete list and clear selections.
			bSearchActive = false;
			cmpArray = fullCmpArray;
			deselectAll(); 
		}
		notifyDataSetChanged();
	}
	
	public void add(Computer c){ 
		fullCmpArray.add(c);
		notifyDataSetChanged();
	}
	
	public void clear(){ 
		// With no search both fields are one list, so the second clear finds it already empty;
		// during a search it empties the full list too.
		if (cmpArray!=null)cmpArray.clear();
		if (fullCmpArray!=null)fullCmpArray.clear();
	}
	
	public void deselectAll(){
		// Acts only on rows in view, so during a search hidden entries keep their selection.
		for(Computer c : cmpArray){
			c.setSelect(false);
		}
		bAllSelected = false;
		notifyDataSetChanged();
	}
	public void selectAll(){
		for(Computer c : cmpArray){
			c.setSelect(true);
		}
		bAllSelected = true;
		notifyDataSetChanged();
	}
	
	public void toggleSelectAll(boolean bAllChecked){
		if (bAllChecked)
			selectAll();
		else
			deselectAll();		
	}
	
	public Computer remove(int index){
		// The index is a position in the full list, not in the visible rows.
		Computer c = fullCmpArray.remove(index);
		notifyDataSetChanged();
		return c;
	}
	
	public Boolean remove(Computer c){ return fullCmpArray.remove(c); }
	
	public ArrayList<Computer> sort(){
		// Sorts the full list in place by name; the notify then refilters it if a search is
		// active.
		Collections.sort(fullCmpArray, new computerComparator()); 
		notifyDataSetChanged();
		return fullCmpArray;
	}
	
	public Boolean select(Computer c){
		Boolean b = false;
		Integer i = getIndex(c);
		if (i!=null){
			fullCmpArray.get(i).setSelect(true);
			b=true;
		}
		return b;
	}

	
	//sets the selection of the computer whose name matches c.
	public Boolean setChecked(Computer c, Boolean bIsChecked){
		Boolean b = false;
		// The index comes from fullCmpArray, so it is applied to fullCmpArray.
		Integer i = getIndex(c);
		// Unchecking always clears the all-selected flag, even when no computer with that name
		// exists.
		if (!bIsChecked)bAllSelected=false;
		if (i!=null){
			fullCmpArray.get(i).setSelect(bIsChecked);
			b=true;
		}
		return b;
	}
	
	/**
	 * The position is that of a row in view, so it is applied through getItem like the rows.
	 */
	public void setChecked(int index, Boolean bChecked){
		((Computer) getItem(index)).setSelect(bChecked);
	}

	
	public Boolean deselect(Computer c){
		Boolean b = false;
		Integer i = getIndex(c);
		if (i!=null){
			fullCmpArray.get(i).setSelect(false);
			b=true;
			notifyDataSetChanged();
			bAllSelected=false;
		}
		return b;
	}
	

	public Integer getIndex(Computer c){
		Integer i;
		// Returns the first position in the full list whose name equals c's, or null when none
		// does.
		for (i=0; i<fullCmpArray.size(); i++){
			if (fullCmpArray.get(i).getName().equals(c.getName())){ return i; }
		}
		return null;
	}
	
	public Boolean update(Computer c){
		Boolean found = false;
		// Every entry with the same name is overwritten, not just the first.
		for(int i=0; i<fullCmpArray.size(); i++){
			if (fullCmpArray.get(i).getName().equals(c.getName())){
				found = true;
				Computer c2 = fullCmpArray.get(i);
				copy(c,c2);
			}
		}
		notifyDataSetChanged();
		return found;
	}
	
	public void copy(Computer c1, Computer c2){
		c2.setMac(c1.getMac());
		c2.setIp(c1.getIp());
		c2.setPort(c1.getPort());
		c2.setName(c1.getName());
		c2.setPass(c1.getPass());
		c2.setVendor(c1.getVendor());
		c2.setSelect(c1.isSelected());
	}
	
	@Override
	public int getCount(){
		// Row count follows the filtered list during a search and the full list otherwise.
		if (bSearchActive)
			return cmpArray.size();
		else
			return fullCmpArray.size();
	}
	
	@Override
	public Object getItem(int position){
		if (bSearchActive)
			return cmpArray.get(position);
		else
			return fullCmpArray.get(position);
	}
	
	@Override
	public long getItemId(int position){ return position; }
	
	public class computerComparator implements Comparator<Computer>{
		@Override
		public int compare(Computer c1, Computer c2) {
			return c1.getName().compareTo(c2.getName());
		}
	}

	static class ViewHolder{
		TextView txtName;
		TextView txtMac;
		TextView txtIP;
		TextView txtVendor;
		CheckBox chkBox;
		ImageView imgIcon;
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View v;
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.scan_row, null);
			holder = new ViewHolder();
			holder.txtName = (TextView)convertView.findViewById(R.id.scan_name);
			holder.txtMac = (TextView)convertView.findViewById(R.id.scan_mac);
			holder.txtIP = (TextView)convertView.findViewById(R.id.scan_ip);
			holder.txtVendor = (TextView)convertView.findViewById(R.id.scan_vendor);
			holder.chkBox = (CheckBox)convertView.findViewById(R.id.scan_checkBox);
			holder.imgIcon = (ImageView)convertView.findViewById(R.id.scan_icon);			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		v = convertView;
		CheckBox cBox = holder.chkBox;
		// The listener is replaced before the box is set, so a recycled row's old listener cannot
		// write to its former position; any callback fired by the set stores the value already
		// held.
		cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				CheckBox cb = (CheckBox) v.findViewById(R.id.scan_checkBox);
				if (cb.isChecked()) setChecked(position, true);				
				else if (!cb.isChecked()) setChecked(position, false);
			}
		});
		cBox.setChecked((cmpArray.get(position).isSelected()));
		
		if (position<cmpArray.size()){
			holder.txtName.setText(cmpArray.get(position).getName());
			holder.txtVendor.setText(cmpArray.get(position).getVendor());
			holder.txtMac.setText(cmpArray.get(position).getMac());
			holder.txtIP.setText(cmpArray.get(position).getIp());
			holder.chkBox.setChecked(cmpArray.get(position).isSelected());
			// A computer for which isPc is true gets the pc icon; any other gets the alert icon.
			if (cmpArray.get(position).isPc())
				holder.imgIcon.setImageResource(R.drawable.pc);
			else 
				holder.imgIcon.setImageResource(R.drawable.alert);
		}
		return convertView;
	}
}
