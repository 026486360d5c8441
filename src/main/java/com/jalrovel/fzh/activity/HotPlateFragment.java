/*
 * Four-tab screen in which each tab shows one plate-list fragment in fragment_container. A tab
 * click goes to setTabIndex, which restyles the four tab labels and underlines, then calls
 * setTabSelection. setTabSelection hides every fragment already added and then adds or shows the
 * chosen one, all in one transaction. Each fragment is created on its tab's first visit and added
 * with the tab index as its tag, and onCreate uses those tags to take back fragments the manager
 * restored. The back layout finishes the activity.
 */
package com.jalrovel.fzh.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.fragment.BkAllPlateFragment;
import com.jalrovel.fzh.fragment.BkDyPlateFragment;
import com.jalrovel.fzh.fragment.BkGnPlateFragment;
import com.jalrovel.fzh.fragment.BkHyPlateFragment;

@SuppressLint("NewApi")
public class HotPlateFragment extends FragmentActivity implements
		OnClickListener {

	private LinearLayout backLayout;
	private RelativeLayout layout1, layout2, layout3, layout4;
	private TextView text1, text2, text3, text4;
	private View view1, view2, view3, view4;
	private FragmentManager fragmentManager;
	/**
	 * A null field means that tab's fragment has not been added yet; a non-null one is only shown
	 * or hidden afterwards.
	 */
	private Fragment fragment1, fragment2, fragment3, fragment4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotplate_main);
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		fragmentManager = getSupportFragmentManager();
		// After a configuration change the manager has restored the fragments: take them back by
		// their tags, so none is added twice.
		fragment1 = fragmentManager.findFragmentByTag("0");
		fragment2 = fragmentManager.findFragmentByTag("1");
		fragment3 = fragmentManager.findFragmentByTag("2");
		fragment4 = fragmentManager.findFragmentByTag("3");
		// initView selects tab 0 and so commits a transaction; it has to run after the tag lookups
		// above, or a restored fragment would be treated as missing.
		initView();
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HotPlateFragment.this.finish();
			}
		});
	}

	private void initView() {
		layout1 = (RelativeLayout) findViewById(R.id.hq_tab1_layou);
		layout2 = (RelativeLayout) findViewById(R.id.hq_tab2_layou);
		layout3 = (RelativeLayout) findViewById(R.id.hq_tab3_layou);
		layout4 = (RelativeLayout) findViewById(R.id.hq_tab4_layou);
		text1 = (TextView) findViewById(R.id.hq_tab1_text);
		text2 = (TextView) findViewById(R.id.hq_tab2_text);
		text3 = (TextView) findViewById(R.id.hq_tab3_text);
		text4 = (TextView) findViewById(R.id.hq_tab4_text);
		view1 = findViewById(R.id.hq_tab1_view);
		view2 = findViewById(R.id.hq_tab2_view);
		view3 = findViewById(R.id.hq_tab3_view);
		view4 = findViewById(R.id.hq_tab4_view);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		layout4.setOnClickListener(this);
		// 第一次启动时选中第0个tab
		setTabIndex(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hq_tab1_layou:
			setTabIndex(0);
			break;
		case R.id.hq_tab2_layou:
			setTabIndex(1);
			break;
		case R.id.hq_tab3_layou:
			setTabIndex(2);
			break;
		case R.id.hq_tab4_layou:
			setTabIndex(3);
			break;

		default:
			break;
		}
	}

	/**
	 * Resets all four labels and underlines, then highlights tab i. For an index outside 0 to 3,
	 * nothing is highlighted and the transaction only hides fragments.
	 */
	private void setTabIndex(int i) {

		text1.setTextColor(getResources()
				.getColor(R.color.main_tab_unselect_color));
		text2.setTextColor(getResources()
				.getColor(R.color.main_tab_unselect_color));
		text3.setTextColor(getResources()
				.getColor(R.color.main_tab_unselect_color));
		text4.setTextColor(getResources()
				.getColor(R.color.main_tab_unselect_color));
		view1.setVisibility(View.INVISIBLE);
		view2.setVisibility(View.INVISIBLE);
		view3.setVisibility(View.INVISIBLE);
		view4.setVisibility(View.INVISIBLE);
		setTabSelection(i);
		switch (i) {
		case 0:
			text1.setTextColor(getResources().getColor(
					R.color.main_tab_select_color));
			view1.setVisibility(View.VISIBLE);
			break;
		case 1:
			text2.setTextColor(getResources().getColor(
					R.color.main_tab_select_color));
			view2.setVisibility(View.VISIBLE);
			break;
		case 2:
			text3.setTextColor(getResources().getColor(
					R.color.main_tab_select_color));
			view3.setVisibility(View.VISIBLE);
			break;
		case 3:
			text4.setTextColor(getResources().getColor(
					R.color.main_tab_select_color));
			view4.setVisibility(View.VISIBLE);
			break;

		default:
			break;

		}

	}

	private void setTabSelection(int i) {
		// Hiding, adding and showing all go into this one transaction, so a single commit switches
		// the visible fragment.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 切换Fragment之前先进行隐藏
		hideFragments(transaction);
		switch (i) {
		case 0:
			// First visit: creates and adds the fragment with its tag. Later visits: shows the
			// kept instance, so its state survives tab switches.
			if (fragment1 == null) {
				fragment1 = new BkAllPlateFragment();
				transaction.add(R.id.fragment_container, fragment1, "0");
			} else {
				transaction.show(fragment1);
			}
			break;
		case 1:
			if (fragment2 == null) {
				fragment2 = new BkHyPlateFragment();
				transaction.add(R.id.fragment_container, fragment2, "1");
			} else {
				transaction.show(fragment2);
			}
			break;
		case 2:
			if (fragment3 == null) {
				fragment3 = new BkDyPlateFragment();
				transaction.add(R.id.fragment_container, fragment3, "2");
			} else {
				transaction.show(fragment3);
			}
			break;
		case 3:
			if (fragment4 == null) {
				fragment4 = new BkGnPlateFragment();
				transaction.add(R.id.fragment_container, fragment4, "3");
			} else {
				transaction.show(fragment4);
			}
			break;

		default:
			break;
		}

		transaction.commit();
	}

	/**
	 * Also hides the fragment about to be selected; the show call later in the same transaction
	 * makes it visible again.
	 */
	private void hideFragments(FragmentTransaction transaction) {

		if (fragment1 != null) {
			transaction.hide(fragment1);
		}
		if (fragment2 != null) {
			transaction.hide(fragment2);
		}
		if (fragment3 != null) {
			transaction.hide(fragment3);
		}
		if (fragment4 != null) {
			transaction.hide(fragment4);
		}

	}
}
