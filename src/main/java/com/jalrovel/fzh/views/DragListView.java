package com.jalrovel.fzh.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalrovel.fzh.R;
import com.jalrovel.fzh.adapter.DragListAdapter;

/**
 * The watchlist editor's list: a row is dragged by its drag_handle to a new place. While it moves,
 * a copy of the row follows the finger, the row's own place is left blank (the adapter's invisible
 * position) and the other rows close up around it; near the top or bottom edge the list scrolls.
 * On release the adapter's pastList() saves the new order (updateSelfSecOrderId) and marks the
 * change. The adapter must be a DragListAdapter; a touch outside a handle is an ordinary touch.
 */
public class DragListView extends ListView {

	private int dragPosition = INVALID_POSITION;
	private boolean moved;
	private Bitmap dragBitmap;
	private int dragY;
	private int dragOffset;
	private final Paint dragPaint = new Paint();

	public DragListView(Context context) {
		this(context, null);
	}

	public DragListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dragPaint.setAlpha(200);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			drag((int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when (x, y) falls on a row's drag_handle, which is a direct child of the row's
	 * root in list_item_click_remove.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || !(getAdapter() instanceof DragListAdapter)) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.drag_handle);
		if (handle == null || x < row.getLeft() + handle.getLeft() || x >= row.getLeft() + handle.getRight()
				|| y < row.getTop() + handle.getTop() || y >= row.getTop() + handle.getBottom()) {
			return false;
		}
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragOffset = y - row.getTop();
		dragY = row.getTop();
		dragPosition = position;
		moved = false;
		DragListAdapter adapter = (DragListAdapter) getAdapter();
		adapter.copyList();
		adapter.setHeight(row.getHeight());
		adapter.setCurrentDragPosition(position);
		adapter.setInvisiblePosition(position);
		adapter.showDropItem(false);
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Moves the dragged row to the row under the finger, in the shown list and in the adapter's
	 * working copy alike.
	 */
	private void drag(int y) {
		dragY = y - dragOffset;
		int position = pointToPosition(getWidth() / 2, y);
		if (position != INVALID_POSITION && position != dragPosition) {
			DragListAdapter adapter = (DragListAdapter) getAdapter();
			adapter.exchange(dragPosition, position);
			adapter.exchangeCopy(dragPosition, position);
			dragPosition = position;
			moved = true;
			adapter.setCurrentDragPosition(position);
			adapter.setInvisiblePosition(position);
			adapter.notifyDataSetChanged();
		}
		int edge = getHeight() / 6;
		if (y < edge) {
			smoothScrollBy(-edge / 2, 50);
		} else if (y > getHeight() - edge) {
			smoothScrollBy(edge / 2, 50);
		}
		invalidate();
	}

	private void stopDrag() {
		DragListAdapter adapter = (DragListAdapter) getAdapter();
		adapter.setInvisiblePosition(-1);
		adapter.setCurrentDragPosition(-1);
		adapter.showDropItem(true);
		if (moved) {
			adapter.pastList();
		}
		adapter.notifyDataSetChanged();
		dragBitmap = null;
		dragPosition = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragY, dragPaint);
		}
	}
}
