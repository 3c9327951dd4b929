package com.almevo.wol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/*
 * AddActivity is launched by MainActivity to allow the user to manually enter
 * a new Computer or to modify the values of an existing Computer.  It is also 
 * where WakeOnLAN can be superficially run on a single Computer.
 */
public class AddActivity extends Activity {

	/**
	 * Default Wake On LAN port, applied in onCreate to new entries whose extras leave the port
	 * empty.
	 */
	private final String DEFAULT_PORT = "9";
	private DataSource datasrc = new DataSource(this);
	private EditText txtname, txtmac, txtip, txtport, txtpass;
	private MACDBSQLiteHelper macdb;
	private Boolean bEditMode = false;
	private String origName = null;
	
	/**
	 * Only ever assigned a fresh Computer; save and wake build their own Computer from the text
	 * fields instead.
	 */
	private Computer computer;
	private Boolean bValidName = false, bValidMac = false, bValidIp = false, 
			bValidPort = false, bValidPass = false;
	/**
	 * True between a successful save and the next edit of any field. While true the Save button is
	 * disabled, and the text watcher clears it again.
	 */
	private Boolean bSaved = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add);

		computer = new Computer();

		// Get handles to controls
		txtmac = (EditText) findViewById(R.id.editTextMac);
		txtport = (EditText) findViewById(R.id.editTextPort);
		txtip = (EditText) findViewById(R.id.editTextIp);
		txtname = (EditText) findViewById(R.id.editTextName);
		txtpass = (EditText) findViewById(R.id.editTextPass);

		// Must run after the EditText handles are fetched and before the watcher is attached, so
		// filling fields from the extras does not trigger validation or toolbar updates.
		activitySetup();
		// From here on every setText, including the defaults below and the MAC reformatting in
		// validateInput, fires validateInput.
		textWatcherSetup();
		
		// Set the defaults where the extras left a field empty, then validate what the extras set
		if (txtip.length() == 0) setBroadcastIp();
		if (txtport.length() == 0) setPort(DEFAULT_PORT);
		validateInput();
		
		// Create the Mac Database
		try {
			// If createDataBase throws, macdb is still assigned, so saveComputer will still try to
			// open it.
			macdb = new MACDBSQLiteHelper(this);
			macdb.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Opened here and closed in Exit, or in onDestroy on any other way out.
		datasrc.open();

	}


	/*
	 * Checks to see if an existing Computer has been passed to this Activity
	 * and if so, sets the fields to that Computer's values.
	 */
    public void activitySetup(){
    	Bundle b = getIntent().getExtras();
    	
    	// If there were no extras, set title to default
    	if (b == null) {
    		setTitle("Add Computer");
    	} else {
    		// Otherwise, there were extras, so set the title and fields accordingly
    		setTitle("Edit Computer");
    		txtname.setText(b.getString("name"));
    		txtmac.setText(b.getString("mac"));
    		txtip.setText(b.getString("ip"));
    		txtport.setText(b.getString("port"));
    		txtpass.setText(b.getString("pass"));

    		// Reads "mode" only when extras exist; if extras exist without a "mode" key, mode is
    		// null and equals throws.
    		String mode = b.getString("mode");

    		TextView actTitle = (TextView)findViewById(R.id.textViewTitleAdd);
    		actTitle.setText(mode);

    		if (mode.equals("Edit")){
    			bEditMode = true;
    			// Keeps the name as loaded so an overwrite removes the old row even if the user
    			// renamed the Computer.
    			origName = b.getString("name");
    		}
    	}
    }
    
    /*
     * Sets background of text fields depending on validity of inputs
     */
    public void validateInput(){
        // A name only needs to be non-empty; the saved state depends on the validity flags set
        // here.
        bValidName = (txtname.getText().toString().length() > 0);
        bValidMac = Utils.validateMac(txtmac.getText().toString());
        bValidIp = Utils.validateIP(txtip.getText().toString());
        bValidPort = Utils.validatePort(txtport.getText().toString());
        bValidPass = Utils.validatePass(txtpass.getText().toString());

        // Update Entry Colors
        if (bValidName){
        	Utils.setBackgroundResource(txtname, R.color.MidBlue);
        } else {
        	Utils.setBackgroundResource(txtname, R.drawable.edittext_selector);
        }
        
        if (bValidMac){
        	String mac = txtmac.getText().toString();
        	// Parsing then formatting normalises the MAC text. The text is only rewritten when it
        	// differs, because setText re-enters this method through the watcher; without that
        	// check it would recurse forever.
        	String fmt_mac = Utils.formatMac(Utils.parseMac(mac));
        	
        	// Change background and set text
        	Utils.setBackgroundResource(txtmac, R.color.MidBlue);
        	if (!fmt_mac.equals(mac)) {
        		txtmac.setText(fmt_mac);
        		// Keeps the cursor at the end after the reformat, so typing continues after the
        		// last character.
        		txtmac.setSelection(fmt_mac.length(), fmt_mac.length());
        	}
        	
        } else {
        	Utils.setBackgroundResource(txtmac, R.drawable.edittext_selector);
        }
        
        if (bValidIp){
        	Utils.setBackgroundResource(txtip, R.color.MidBlue);
        } else {
        	Utils.setBackgroundResource(txtip, R.drawable.edittext_selector);
        }
        
        if (bValidPort){
        	Utils.setBackgroundResource(txtport, R.color.MidBlue);
        } else {
        	Utils.setBackgroundResource(txtport, R.drawable.edittext_selector);
        }
        
        if (bValidPass){
        	Utils.setBackgroundResource(txtpass, R.color.MidBlue);
        } else {
        	Utils.setBackgroundResource(txtpass, R.drawable.edittext_selector);
        }
        
    }

    /*
     * Monitors and filters the data entered in the text fields
     */
    public void textWatcherSetup(){
    	TextWatcher textwatcher = new TextWatcher() {

    		@Override
    		// Currently unused
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    		@Override
    		// Currently unused
    		public void onTextChanged(CharSequence s, int start, int before, int count) {	}

    		@Override
    		public void afterTextChanged(Editable editable) {

    			// Re-validate all fields
    			validateInput();

    			// If the computer was just saved...
    			if (bSaved){
    				bSaved = false;
    				updateToolbar();
    			}
    		}
    	};

    	txtname.addTextChangedListener(textwatcher);
    	txtmac.addTextChangedListener(textwatcher);
    	txtip.addTextChangedListener(textwatcher);
    	txtport.addTextChangedListener(textwatcher);
    	txtpass.addTextChangedListener(textwatcher);
    }

    /*
     * Sets the broadcast IP in the txtip field
     */
	private void setBroadcastIp() {
		InetAddress ip = Utils.getBroadcastIP(this);
		
		if (ip == null) {
			Utils.DisplayToast(getResources().getString(R.string.toast_err_wifi), this);

			// Set to default value specified in strings.xml
			try {
				// If the fallback string fails to resolve, ip stays null and getHostAddress below
				// throws.
				ip = InetAddress.getByName(getResources().getString(R.string.str_fallback_ip));
			} catch (UnknownHostException e) { e.printStackTrace(); }
		}
		
		if (ip.getHostAddress() != null){
			txtip.setText(ip.getHostAddress());
		} else {
			txtip.setText(getResources().getString(R.string.toast_err_nwk));
		}
	}
	
	/*
	 * Initiates a thread to send a Wake On LAN magic packet to the Computer's MAC address
	 */
    public void sendWol(){
		
		// The password is not checked here, and the name is not needed to send a wake packet.
		if (bValidMac&&bValidIp&&bValidPort){

			Computer c = new Computer();
			c.setMac(txtmac.getText().toString());
			c.setIp(txtip.getText().toString());
			c.setPort(txtport.getText().toString());

			// Send WOL
			ArrayList<Computer> al = new ArrayList<Computer>();
			al.add(c);

			Utils.Wake wakeThread = new Utils.Wake();
			wakeThread.setContext(this);
			wakeThread.execute(al);
		}
    }

    /*
     * Called on clicking the 'Save' ImageButton
     */
    public void onClickSave(View view){
    	// Force input validation on save; if txtname is blank, request focus
		if (txtname.getText().toString().length()==0){
			txtname.requestFocus();
			Utils.DisplayToast(getResources().getString(R.string.toast_err_name_blank), this);
		} else if (bValidIp&&bValidMac&&bValidPort){
    		saveComputer();
    	} else {
    		// If data was invalid, display toast
    		Utils.DisplayToast(getResources().getString(R.string.toast_err_entry), this);
    	}
	}

	/*
     * Creates a new Computer instance and the saves it to the database.  
     * It verifies the Computer name and settings before saving. 
     */
    public void saveComputer(){

    	Computer c = new Computer();
    	c.setName(txtname.getText().toString());
    	c.setMac(txtmac.getText().toString());
    	c.setIp(txtip.getText().toString());
    	c.setPort(txtport.getText().toString());
    	c.setPass(txtpass.getText().toString());

    	// Set MAC Vendor Info
    	if (macdb != null) { 
    		macdb.open();
    		String vendor_info = null;
    		try {
    			vendor_info = macdb.getVendorInfo(c.getMac());
    		} catch (SQLiteException e) {
    			e.printStackTrace();
    		}
    		if (vendor_info != null){
    			c.setVendor(vendor_info);
    		} else {
    			c.setVendor("<Unknown Vendor>");
    		}
    		macdb.close();
    	}
    	
    	// If computer name does not exist in database, add it
    	if (!datasrc.nameExists(c.getName()) && !bEditMode) {
			
    		datasrc.addComputer(c);
			Utils.DisplayToast(c.getName() + " saved.", this);
			bSaved = true;
			updateToolbar();
			
		} else { // The name does exist in the database...
			overwriteComputer(c, bEditMode);
		}
    }

    /*
     * Asks the user how to save a Computer whose name already exists or
     * which is being edited
     */
	public void overwriteComputer(final Computer c, Boolean editing) {
		// If user is updating an existing Computer, give some choices
		// otherwise, just give the choice of saving this Computer
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		if (editing) {
			ad.setTitle("Overwrite Existing Computer");
			ad.setMessage("Overwrite " + origName + " with " + c.getName() + "?");
			ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Removes the row under the old name before adding, which lets a rename
					// replace the original instead of duplicating it. If another computer has the
					// new name, adding fails and overwriting that one is asked, as in Save New.
					datasrc.removeComputer(origName);
					addOrAskToOverwrite(c, c.getName() + " saved.");
				}
			});
			
			ad.setNeutralButton("Save New", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					addOrAskToOverwrite(c, c.getName() + " added as new computer.");
				}
			});

		} else {
			ad.setTitle("Overwrite Existing Computer");
			ad.setMessage("Overwrite " + c.getName() + " with current settings?");
			ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					datasrc.updateComputer(c);
					bSaved = true;
					updateToolbar();
					Utils.DisplayToast(c.getName() + " updated.", getApplicationContext());
				}
			});
		}

		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		ad.show();
	}

	/*
	 * Adds c and toasts the message; if its name is taken, the dialog is shown again as a plain
	 * overwrite of that name
	 */
	private void addOrAskToOverwrite(Computer c, String savedMessage) {
		if (datasrc.addComputer(c))
		{
			bSaved = true;
			updateToolbar();
			Utils.DisplayToast(savedMessage, getApplicationContext());
		} else
		{
			overwriteComputer(c, false);
		}
	}

	/**
	 * Reflects bSaved: the saved icon with the button disabled, or the normal icon with the button
	 * enabled.
	 */
	public void updateToolbar(){
		ImageButton save = (ImageButton) findViewById(R.id.imageButtonSave);
		Drawable saveDrawable;
		
		if (bSaved){
			saveDrawable = getResources().getDrawable(R.drawable.save_w_saved);
			Utils.setImageButtonDrawable(save, saveDrawable);
			save.setEnabled(false);
		} else { 
			saveDrawable = getResources().getDrawable(R.drawable.save_w);
			Utils.setImageButtonDrawable(save, saveDrawable);
			save.setEnabled(true);
		}
	}
	
	private void setPort(String port) {
		txtport.setText(port);
	}
	
    /*
     * Called when the 'Back' ImageButton is clicked; exits this activity after
     * cleaning up (ie. stop database convenience feature)
     */
	public void onClickBack(View view) {
		Exit();
	}
	
	/*
     * Quit the Activity and return to MainActivity
     */
	public void Exit(){
		// Closes the DataSource opened in onCreate; onDestroy closes it on any other route.
		datasrc.close();
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		datasrc.close();
	}

	/*
	 * Called when the 'Wake' ImageButton is clicked; initiated the Wake On LAN
	 * procedure
	 */
	public void onClickWol(View view) {
		sendWol();
	}

}
