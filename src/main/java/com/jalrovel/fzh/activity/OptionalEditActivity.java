/*
 * Lets the user rearrange and edit the saved securities in a DragListView backed by
 * DragListAdapter. The list is loaded once in onCreate. Leaving through either the back layout or
 * the back key broadcasts "UPDATE_OPTIONAL_DATA" when the adapter's isChange is set, and
 * OptionalActivity reloads its list when it receives that broadcast.
 */
package com.jalrovel.fzh.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.DragListAdapter;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.SelfSec;
import com.jalrovel.fzh.utils.UIHelper;
import com.jalrovel.fzh.views.DragListView;

import java.util.ArrayList;
import java.util.List;

public class OptionalEditActivity extends Activity {

    private DragListView listview;
    private DragListAdapter adapter;

    /**
     * The adapter holds this same list object, so loadSelfSecs refills it in place instead of
     * replacing it.
     */
    private List<SelfSec> selfSecs = new ArrayList<SelfSec>();
    private SelfDatabaseHelper selfDatabaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.activities.add(this);
        setContentView(R.layout.activity_optional_edit);
        listview = (DragListView) findViewById(R.id.mylist);
        selfDatabaseHelper = SelfDatabaseHelper.getInstance(this);
        adapter = new DragListAdapter(this, selfSecs);
        listview.setAdapter(adapter);

        loadSelfSecs();

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adapter.isChange) {
                    Intent intent = new Intent("UPDATE_OPTIONAL_DATA");
                    sendBroadcast(intent);
                }
                OptionalEditActivity.this.finish();
            }
        });
    }

    private void loadSelfSecs() {
        this.selfSecs.clear();
        List<SelfSec> selfs = selfDatabaseHelper.getAllSelfSecs();
        if (selfs != null)
            selfSecs.addAll(selfs);
        // selfSecs is set at declaration and never reassigned, so this branch always runs.
        if (selfSecs != null) {
            listview.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The back key is always consumed and goes through exitOptionalEdit; other keys get default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitOptionalEdit();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Takes the same steps as the back layout click, so either way out notifies the optional list
     * only when something changed.
     */
    private void exitOptionalEdit() {
        if (adapter.isChange) {
            Intent intent = new Intent("UPDATE_OPTIONAL_DATA");
            sendBroadcast(intent);
        }
        OptionalEditActivity.this.finish();
    }
}
