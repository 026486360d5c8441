package com.jalrovel.fzh.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.fragment.ZdFragment;

/**
 * An activity despite its name: the full gainers ("sorttype" 1) or losers (2) ranking, one
 * ZdFragment in the fragment container. ZdFragment takes the direction from AppContext.stype,
 * which the starter sets along with the extra.
 */
public class StockRankFragment extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stocktgroup_rank);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(getIntent().getIntExtra("sorttype", 1) == 2 ? R.string.stock_down : R.string.stock_up);
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StockRankFragment.this.finish();
			}
		});
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new ZdFragment()).commit();
	}
}
