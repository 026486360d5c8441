/*
 * Backs a reorderable list of SelfSec rows, each showing name and label plus a remove button that
 * marks the record with status 4 through SelfDatabaseHelper and drops it from the list. During a
 * drag the caller blanks the gap row with setInvisiblePosition and steers the slide animations
 * with setLastFlag and setHeight. Moves go to a working copy: copyList snapshots the list,
 * exchangeCopy moves entries within it, and pastList writes it back and stores each index as the
 * order id. positionFields is the caller's own list, so removals and pastList change it in place.
 */
package com.jalrovel.fzh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.databases.SelfDatabaseHelper;
import com.jalrovel.fzh.entity.SelfSec;

import java.util.ArrayList;
import java.util.List;

/* 拖动列表*/
public class DragListAdapter extends BaseAdapter {
	private Context                  context;
	/**
	 * -1 means no row is blanked; other values are list indices.
	 */
	private int                      invisiblePosition = -1;
	private boolean                  isChanged        = true;
	private boolean                  showItem         = false;
	private List<SelfSec>            positionFields;
	/**
	 * Working snapshot for a drag; copyList fills it with the same SelfSec objects as
	 * positionFields, not new ones.
	 */
	private List<SelfSec>            mCopyList        = new ArrayList<SelfSec>();
	/**
	 * isChange is public and is set true by a removal or by pastList, so the owner can tell the
	 * stored list changed.
	 */
	public boolean                   isChange         = false, isHidden;
	private boolean                  isSameDragDirection = true;
	private int                      height;
	/**
	 * 1 slides rows below the blank one up, 0 slides rows above it down, -1 animates nothing.
	 */
	private int                      lastFlag         = -1;
	private int                      dragPosition     = -1;
	private SelfDatabaseHelper       selfDatabaseHelper;

	public DragListAdapter(Context context, List<SelfSec> positionFields) {
		this.context = context;
		this.positionFields = positionFields;
		selfDatabaseHelper = SelfDatabaseHelper.getInstance(this.context);
	}

	public void showDropItem(boolean showItem) {
		this.showItem = showItem;
	}

	public void setInvisiblePosition(int position) {
		invisiblePosition = position;
	}

	public void updateData(List<SelfSec> positionFields) {
		this.positionFields = positionFields;
		mCopyList.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		SelfSec selfSec = positionFields.get(position);

		// A fresh view is inflated on every call and convertView is ignored, so the visibility and
		// animation set below start from the layout defaults each time.
		View v = LayoutInflater.from(context).inflate(R.layout.list_item_click_remove, null);
		TextView text = (TextView) v.findViewById(R.id.text);
		if (selfSec != null && selfSec.getName() != null) {
			text.setText(positionFields.get(position).getName() + "  " + positionFields.get(position).getSzLable());
		}

		View iv = v.findViewById(R.id.click_remove);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is the one captured when this row was bound; notifyDataSetChanged
				// rebinds every row, so later clicks use current indices.
				SelfSec selfSec = positionFields.get(position);
				if (selfSec != null) {
					isChange = true;
					selfDatabaseHelper.updateSelfSec((short) 4, selfSec);
					positionFields.remove(position);
					notifyDataSetChanged();
				}
			}
		});

		if (isChanged) {
			// The row at invisiblePosition keeps its space but shows nothing, leaving a gap for
			// the dragged item, unless showDropItem(true) asked to show it.
			if (position == invisiblePosition && !showItem) {
				v.findViewById(R.id.text).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.click_remove).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.drag_handle).setVisibility(View.INVISIBLE);
			}
			// Example: invisiblePosition 3, height 80, lastFlag 1 makes rows 4 and later slide 80
			// px up; lastFlag 0 makes rows 0 to 2 slide 80 px down.
			if (lastFlag != -1) {
				if (lastFlag == 1) {
					if (position > invisiblePosition) {
						Animation animation = getFromSelfAnimation(0, -height);
						v.startAnimation(animation);
					}
				} else if (lastFlag == 0) {
					if (position < invisiblePosition) {
						Animation animation = getFromSelfAnimation(0, height);
						v.startAnimation(animation);
					}
				}
			}
		}
		return v;
	}

	/**
	 * Moves the item at startPosition to endPosition by inserting before removing, so the removal
	 * index allows for the shift: start 0, end 2 on [A,B,C,D] gives [A,B,C,A,D] then [B,C,A,D];
	 * start 3, end 1 gives [A,D,B,C,D] then [A,D,B,C]. Equal positions leave the list as it was.
	 */
	public void exchange(int startPosition, int endPosition) {
		SelfSec item = getItem(startPosition);
		if (startPosition < endPosition) {
			positionFields.add(endPosition + 1, item);
			positionFields.remove(startPosition);
		} else {
			positionFields.add(endPosition, item);
			positionFields.remove(startPosition + 1);
		}
		isChanged = true;
	}

	/**
	 * Same move as exchange but on mCopyList; copyList must have run since the last updateData, or
	 * getCopyItem fails on the empty snapshot.
	 */
	public void exchangeCopy(int startPosition, int endPosition) {
		SelfSec item = getCopyItem(startPosition);
		if (startPosition < endPosition) {
			mCopyList.add(endPosition + 1, item);
			mCopyList.remove(startPosition);
		} else {
			mCopyList.add(endPosition, item);
			mCopyList.remove(startPosition + 1);
		}
		isChanged = true;
	}

	public SelfSec getCopyItem(int position) {
		return mCopyList.get(position);
	}

	@Override
	public int getCount() {
		return positionFields.size();
	}

	@Override
	public SelfSec getItem(int position) {
		return positionFields.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes whenever a move or a removal shifts it.
		return position;
	}

	/**
	 * Replaces the entry at start with obj, keeping the list size.
	 */
	public void addDragItem(int start, SelfSec obj) {
		positionFields.remove(start);
		positionFields.add(start, obj);
	}

	public void copyList() {
		mCopyList.clear();
		for (SelfSec key : positionFields) {
			mCopyList.add(key);
		}
	}

	// 保存排序
	public void pastList() {
		// Rebuilds the caller's list from the snapshot and saves index i as each record's order
		// id, skipping null entries; it does not call notifyDataSetChanged, so the caller
		// refreshes the view.
		positionFields.clear();

		for (int i = 0; i < mCopyList.size(); i++) {
			SelfSec item = mCopyList.get(i);
			positionFields.add(item);

			SelfSec selfSec = positionFields.get(i);
			if (selfSec != null) {
				selfDatabaseHelper.updateSelfSecOrderId(i, selfSec);
			}
		}
		isChange = true;
	}

	public void setIsSameDragDirection(boolean value) {
		this.setSameDragDirection(value);
	}

	public void setLastFlag(int flag) {
		this.lastFlag = flag;
	}

	public void setHeight(int value) {
		this.height = value;
	}

	public void setCurrentDragPosition(int position) {
		this.setDragPosition(position);
	}

	// 从自己动画
	public Animation getFromSelfAnimation(int x, int y) {
		// Slides the view from its own place to an offset of x, y pixels over 100 ms and keeps it
		// there; the second setInterpolator replaces the first, so the motion accelerates.
		TranslateAnimation go = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, y);
		go.setInterpolator(new AccelerateDecelerateInterpolator());
		go.setFillAfter(true);
		go.setDuration(100);
		go.setInterpolator(new AccelerateInterpolator());
		return go;
	}

	// 到自己动画
	public Animation getToSelfAnimation(int x, int y) {
		// Reverse of getFromSelfAnimation: starts at the x, y offset and ends at the view's own
		// place.
		TranslateAnimation go = new TranslateAnimation(Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, y, Animation.RELATIVE_TO_SELF, 0.0f);
		go.setInterpolator(new AccelerateDecelerateInterpolator());
		go.setFillAfter(true);
		go.setDuration(100);
		go.setInterpolator(new AccelerateInterpolator());
		return go;
	}

	public boolean isSameDragDirection() {
		return isSameDragDirection;
	}

	public void setSameDragDirection(boolean isSameDragDirection) {
		this.isSameDragDirection = isSameDragDirection;
	}

	public int getDragPosition() {
		return dragPosition;
	}

	public void setDragPosition(int dragPosition) {
		this.dragPosition = dragPosition;
	}
}
