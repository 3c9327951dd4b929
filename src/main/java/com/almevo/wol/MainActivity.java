package com.almevo.wol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/*
 * MainActivity is the app's start: a menu that opens the Add, List and Scan
 * screens, or exits.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView. Android throws if a window feature is requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_v2);
	}

	public void onClickAdd(View view) {
		startActivity(new Intent(this, AddActivity.class));
	}

	public void onClickList(View view) {
		startActivity(new Intent(this, ListActivity.class));
	}

	public void onClickScan(View view) {
		startActivity(new Intent(this, ScanActivity.class));
	}

	public void onClickExit(View view) {
		finish();
	}
}
