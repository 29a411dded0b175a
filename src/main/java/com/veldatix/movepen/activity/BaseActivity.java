/*
 * Base activity shared by the screens in this package; adds no behaviour.
 */
package com.veldatix.movepen.activity;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
	
}
