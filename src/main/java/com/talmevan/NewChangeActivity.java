/*
 * An activity that only runs the platform's onCreate and sets no layout.
 */
package com.talmevan;

import android.app.Activity;
import android.os.Bundle;

public class NewChangeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
