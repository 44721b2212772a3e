/*
 * Builds a vertical stack of rows drawn as one rounded table, from ready views or from CellContent
 * items that are inflated into a cell layout. Every constructor sets the margins and then calls
 * inflateViews, which gives each row a top, center, bottom or single background by its position
 * and stores that position constant as the view id. The shared touch listener reads that id to
 * swap between pressed and normal backgrounds, and the click listener reports the row index and
 * the same id.
 */
package jp.co.solnevan.mtl.cameran.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.solnevan.mtl.cameran.android.R;

import calvizo.core.util.StringUtil;

public class RoundTableView extends LinearLayout {
	/**
	 * Only inflateViews reads this, to pull each non-first row up by twice the width (1 gives -2)
	 * so neighbouring borders overlap.
	 */
	private int strokeWidth = 1;

	private ArrayList<View> viewList;
	private LayoutInflater inflater;

	private OnCellClickListener listener;
	/**
	 * Holds the title view of the last cell built with a non-empty title; each such crateView call
	 * overwrites it.
	 */
	public TextView title;

	/**
	 * Row position constants; inflateViews stores them as view ids and the touch listener compares
	 * against them, so the four values must stay distinct.
	 */
	public final int TOP = 0;
	public final int CENTER = 1;
	public final int BOTTOM = 2;
	public final int SINGLE = 3;

	/**
	 * Normal backgrounds are applied once during construction, but the touch listener re-reads
	 * these fields on every release.
	 */
	private int backgroundResourceTop = R.drawable.shape_round_table_view_row_top;
	private int backgroundResourceCenter = R.drawable.shape_round_table_view_row_center;
	private int backgroundResourceBottom = R.drawable.shape_round_table_view_row_bottom;
	private int backgroundResourceSingle = R.drawable.shape_round_table_view_row_single;
	
	private int backgroundResourceTopPressed = R.drawable.shape_round_table_view_row_top_pressed;
	private int backgroundResourceCenterPressed = R.drawable.shape_round_table_view_row_center_pressed;
	private int backgroundResourceBottomPressed = R.drawable.shape_round_table_view_row_bottom_pressed;
	private int backgroundResourceSinglePressed = R.drawable.shape_round_table_view_row_single_pressed;

	/**
	 * Cells inflated from this layout are looked up for R.id.title, R.id.badge_textview and
	 * R.id.arrow.
	 */
	private int defaultCellResource = R.layout.menu_table_view_cell;

	/**
	 * Keeps the caller's list by reference; an empty list adds no rows and a null list is skipped
	 * by inflateViews.
	 */
	public RoundTableView(Context con, ArrayList<View> viewList,
			OnCellClickListener listener, int margin, long id) {
		super(con);

		this.inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.viewList = viewList;
		this.listener = listener;
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
		inflateViews();
	}

	/**
	 * Wraps one content item, so the resulting row always gets the single-row background.
	 */
	public RoundTableView(Context con, CellContent cellContent,
			OnCellClickListener listener, int margin) {
		super(con);

		this.inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewList = new ArrayList<View>(1);
		// The inflater must be assigned first, because crateView inflates through it.
		viewList.add(crateView(cellContent));
		this.listener = listener;
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
		inflateViews();
	}

	/**
	 * Wraps one existing view as a single-row table.
	 */
	public RoundTableView(Context con, View view, OnCellClickListener listener,
			int margin, long id) {
		super(con);

		viewList = new ArrayList<View>(1);
		viewList.add(view);

		this.inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
		inflateViews();
	}

	/**
	 * The contentList must not be null, since its size is read to size the view list.
	 */
	public RoundTableView(Context con, ArrayList<CellContent> contentList,
			OnCellClickListener listener, int margin) {
		super(con);

		this.inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
		// The inflater was set above, so crateView can inflate each cell here.
		viewList = new ArrayList<View>(contentList.size());
		for (CellContent cellContent : contentList) {
			viewList.add(crateView(cellContent));
		}

		inflateViews();
	}
	
	/**
	 * Updates the badge of the first row whose title text equals the given title. A count above
	 * zero shows the number; zero or less hides the badge. Rows without a title view are skipped.
	 * The title must not be null.
	 */
	public void visibleBadge(String title, int count) {
		for (int i = 0; i < viewList.size(); i++) {
			// Rows without a title view return null here and are passed over.
			TextView mTitle = (TextView) viewList.get(i).findViewById(R.id.title);
			if(mTitle != null && title.equals(mTitle.getText())) {
				TextView badge = (TextView) viewList.get(i).findViewById(R.id.badge_textview);
				if(count > 0) {
					badge.setText(String.valueOf(count));
					badge.setVisibility(VISIBLE);
				}
				else {
					badge.setVisibility(GONE);
				}
				break;
			}
		}
	}

	private View crateView(CellContent cellContent) {
		// Inflating with a null root drops the layout's own root parameters; inflateViews sets
		// parameters for every row after the first.
		View v = inflater.inflate(defaultCellResource, null);
		// An empty or missing title leaves the layout's text and the title field unchanged.
		if (StringUtil.isNotEmpty(cellContent.title)) {
			title = (TextView) v.findViewById(R.id.title);
			title.setText(cellContent.title);
		}
		if (StringUtil.isNotEmpty(cellContent.badge)) {
			((TextView) v.findViewById(R.id.badge_textview))
					.setText(cellContent.badge);
			((TextView) v.findViewById(R.id.badge_textview))
					.setVisibility(VISIBLE);
		}
		if (cellContent.clickable) {
			((ImageView) v.findViewById(R.id.arrow)).setVisibility(VISIBLE);
		}
		// A non-clickable row is disabled, so it does not deliver clicks to the listener.
		if (!cellContent.clickable) {
			v.setEnabled(false);
		}
		// The tag lets a click handler identify the row through view.getTag().
		v.setTag(cellContent.tag);
		v.setOnTouchListener(touchListener);
		return v;
	}

	/**
	 * Swaps a row to its pressed background and a white title on touch down, and restores the
	 * normal background and a black title on up, cancel or outside. This only happens when a click
	 * listener was given; a row without a title view only changes its background.
	 */
	OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {			
			// With no click listener, rows get no pressed feedback at all.
			if(RoundTableView.this.listener != null) {
				final TextView mTitle = (TextView) view.findViewById(R.id.title);
				// The id is the position constant set in inflateViews, not a resource id.
				int id = view.getId();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mTitle != null) {
						mTitle.setTextColor(Color.WHITE);
					}
					if (id == TOP) {
						view.setBackgroundResource(backgroundResourceTopPressed);
					} else if (id == CENTER) {
						view.setBackgroundResource(backgroundResourceCenterPressed);
					} else if (id == BOTTOM) {
						view.setBackgroundResource(backgroundResourceBottomPressed);
					} else if (id == SINGLE) {
						view.setBackgroundResource(backgroundResourceSinglePressed);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					if (mTitle != null) {
						mTitle.setTextColor(Color.parseColor("#000000"));
					}
					if (id == TOP) {
						view.setBackgroundResource(backgroundResourceTop);
					} else if (id == CENTER) {
						view.setBackgroundResource(backgroundResourceCenter);
					} else if (id == BOTTOM) {
						view.setBackgroundResource(backgroundResourceBottom);
					} else if (id == SINGLE) {
						view.setBackgroundResource(backgroundResourceSingle);
					}
					break;
				default:
					break;
				}
			}
			// Returning false leaves the event unconsumed, so the view's own click handling still
			// runs and onClick fires.
			return false;
		}
	};

	private void inflateViews() {
		if (viewList != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// One shared params object is used for every non-first row; the first row keeps its
			// own parameters so the table's top edge is not pulled up.
			lp.setMargins(0, -(strokeWidth * 2), 0, 0);

			for (int i = 0; i < viewList.size(); i++) {
				// A final copy of the loop counter lets each click callback report its own row
				// position.
				final int index = i;
				final View v = viewList.get(index);
				Drawable drawable;
				// The one-row case is checked first so it wins over the top case; 2 rows give TOP,
				// BOTTOM and 3 rows give TOP, CENTER, BOTTOM.
				if (viewList.size() == 1) {
					drawable = getResources().getDrawable(backgroundResourceSingle);
					v.setId(SINGLE);
				} else if (i == 0) {
					drawable = getResources().getDrawable(backgroundResourceTop);
					v.setId(TOP);
				} else if (i == viewList.size() - 1) {
					drawable = getResources().getDrawable(backgroundResourceBottom);
					v.setLayoutParams(lp);
					v.setId(BOTTOM);
				} else {
					drawable = getResources().getDrawable(backgroundResourceCenter);
					v.setLayoutParams(lp);
					v.setId(CENTER);
				}
				v.setBackgroundDrawable(drawable);
				v.setOnTouchListener(touchListener);
				if (listener != null) {
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Here v is the clicked row, so the id passed is its position constant
							// (0 to 3) and position is its list index.
							listener.onCellClick(RoundTableView.this, v, index, v.getId());
						}
					});
				}
				// Rows are added in list order, so list order is the on-screen order from top to
				// bottom.
				addView(v);
			}
		}
	}

	public ArrayList<View> getViewList() {
		return viewList;
	}

	/**
	 * Only the reference is replaced; rows already added stay, but visibleBadge searches the new
	 * list.
	 */
	public void setViewList(ArrayList<View> viewList) {
		this.viewList = viewList;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * Rows are laid out during construction, so a later change does not move rows that already
	 * exist.
	 */
	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public int getBackgroundResourceTop() {
		return backgroundResourceTop;
	}

	/**
	 * A change after construction shows only once a row is released, because the touch listener
	 * applies the new resource then.
	 */
	public void setBackgroundResourceTop(int backgroundResourceTop) {
		this.backgroundResourceTop = backgroundResourceTop;
	}

	public int getBackgroundResourceCenter() {
		return backgroundResourceCenter;
	}

	public void setBackgroundResourceCenter(int backgroundResourceCenter) {
		this.backgroundResourceCenter = backgroundResourceCenter;
	}

	public int getBackgroundResourceBottom() {
		return backgroundResourceBottom;
	}

	public void setBackgroundResourceBottom(int backgroundResourceBottom) {
		this.backgroundResourceBottom = backgroundResourceBottom;
	}

	public int getBackgroundResourceSingle() {
		return backgroundResourceSingle;
	}

	public void setBackgroundResourceSingle(int backgroundResourceSingle) {
		this.backgroundResourceSingle = backgroundResourceSingle;
	}

	/**
	 * Receives the table, the clicked row, its list index and its position constant as the id.
	 */
	public static interface OnCellClickListener {
		public abstract void onCellClick(ViewGroup parent, View view,
				int position, long id);
	}

	/**
	 * Data for one inflated cell: a non-empty title and badge fill their views, clickable shows
	 * the arrow or disables the row, and tag becomes the view tag.
	 */
	public static class CellContent {
		public String title;
		public String badge;
		public boolean clickable;
		public String tag;

		public CellContent(String title, String badge, boolean clickable,
				String tag) {
			this.title = title;
			this.badge = badge;
			this.clickable = clickable;
			this.tag = tag;
		}
	}
	
}
