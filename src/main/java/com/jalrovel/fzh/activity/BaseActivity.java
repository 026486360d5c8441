/*
 * An Activity subclass that adds no behaviour of its own.
 */
package com.jalrovel.fzh.activity;

import android.app.Activity;

public class BaseActivity extends Activity {

}
