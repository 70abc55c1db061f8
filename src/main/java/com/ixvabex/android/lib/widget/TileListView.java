/*
 * Lays out a wrapped adapter's items as a grid of square tiles inside a ListView, with each list
 * row holding _horizonalDivide tiles. setAdapter keeps the caller's adapter and installs an inner
 * row adapter, which maps each (row, column) slot to a position in the wrapped adapter and builds
 * a horizontal LinearLayout for each row. Orientation, column count, divider and animation fields
 * are read each time a row is built, so changing them affects rows built afterwards. Tile clicks
 * are routed back through performItemClick with the wrapped adapter's position.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.co.garvebex.SPA000414.R;

public class TileListView extends ListView {

	/**
	 * Accepted orientation codes; setOrientation maps any other value to HORIZONAL.
	 */
	static final int HORIZONAL = 0;
	static final int VERTICAL = 1;

	private ListAdapter _originalAdapter;
	private int _orientation = HORIZONAL;
	/**
	 * Number of tiles per row, kept at 1 or more by setHorizonalDivide.
	 */
	private int _horizonalDivide = 2;
	private int _verticalDividerWidth = 0;
	private Drawable _verticalDivider = null;
	private int _itemLayotAnimationReference = -1;

	public TileListView(Context context) {
		super(context);
		// Without an XML divider the rows get a transparent, zero-height divider, so tiles in a
		// column sit directly on each other.
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setDividerHeight(0);
		setDivider(new ColorDrawable(Color.TRANSPARENT));
	}

	public TileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		TypedArray attrs2 = context.obtainStyledAttributes(attrs, R.styleable.TileListView);
		// Styleable indices 0 to 6 are passed through the setters, so the same clamping applies as
		// in code.
		setOrientation(attrs2.getInt(0, _orientation));
		setHorizonalDivide(attrs2.getInt(1, _horizonalDivide));
		setDividerHeight(attrs2.getDimensionPixelSize(2, 0));
		setDivider(attrs2.getDrawable(3));
		setVerticalDividerWidth(attrs2.getDimensionPixelSize(4, _verticalDividerWidth));
		setVerticalDivider(attrs2.getDrawable(5));
		setItemLayoutAnimation(attrs2.getInt(6, _itemLayotAnimationReference));
		attrs2.recycle();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The wrapped adapter must be stored before the row adapter is built, because that adapter
		// captures it for observer registration.
		_originalAdapter = adapter;
		super.setAdapter(new TileListAdapter());
	}

	public void setOrientation(int orientation) {
		_orientation = orientation == VERTICAL ? VERTICAL : HORIZONAL;
	}

	public void setHorizonalDivide(int divider) {
		_horizonalDivide = divider <= 1 ? 1 : divider;
	}

	public void setHorizonalDividerHeight(int height) {
		setDividerHeight(height);
	}

	public void setHorizonalDivider(Drawable height) {
		setDivider(height);
	}

	public void setVerticalDividerWidth(int width) {
		_verticalDividerWidth = width <= 0 ? 0 : width;
	}

	public void setVerticalDivider(Drawable divider) {
		_verticalDivider = divider;
	}

	public void setItemLayoutAnimation(int rscId) {
		_itemLayotAnimationReference = rscId;
	}

	private class TileListAdapter extends BaseAdapter {

		// The wrapped adapter at the time this row adapter was created, used for its observers.
		private final ListAdapter _observedAdapter = _originalAdapter;

		@Override
		public int getCount() {
			// Rounds up so a partial last row still appears, e.g. 7 items with 3 tiles per row
			// give (7 + 2) / 3 = 3 rows.
			return (_originalAdapter.getCount() + (_horizonalDivide - 1)) / _horizonalDivide;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; tile clicks pass a wrapped position through
			// this, so their id equals that position.
			return position;
		}

		@Override
		public View getView(int baseRow, View view, ViewGroup parent) {
			LinearLayout layout = (LinearLayout) view;
			if (layout == null) {
				layout = new LinearLayout(getContext());
					layout.setOrientation(LinearLayout.HORIZONTAL);
					layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					ViewHolder holder = new ViewHolder();
					holder.items = new View[_horizonalDivide];
					// Dividers are made once per recycled row and only between tiles, so there are
					// one fewer than tiles.
					if (_verticalDividerWidth > 0) {
						holder.dividers = new View[_horizonalDivide - 1];
						for (int i = 0; i < holder.dividers.length; i++) {
							holder.dividers[i] = new View(getContext());
							holder.dividers[i].setBackgroundDrawable(_verticalDivider);
						}
					} else {
						holder.dividers = new View[0];
					}
					layout.setTag(holder);
					// Swallows clicks on the row itself; items handle their own clicks
					layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					});
			}
			int viewWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			// Tiles are square and share the width left after dividers, e.g. 300 px wide, 6 px
			// dividers, 3 tiles gives (300 - 12) / 3 = 96 px.
			int itemSize = (viewWidth - _verticalDividerWidth * (_horizonalDivide - 1)) / _horizonalDivide;

			ViewHolder holder = (ViewHolder) layout.getTag();
			// The row is refilled from scratch each time, so a recycled row never keeps stale
			// tiles.
			layout.removeAllViews();
			AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(itemSize, itemSize);
			AbsListView.LayoutParams dividerParams = new AbsListView.LayoutParams(_verticalDividerWidth, itemSize);
			for (int i = 0; i < holder.items.length; i++) {
				final int originalPosition = getOrignalPosition(baseRow, i);
				// Slots past the end of the wrapped data get an empty placeholder so the last row
				// keeps its column widths.
				if (originalPosition < _originalAdapter.getCount()) {
					View itemView = _originalAdapter.getView(originalPosition, holder.items[i], layout);
					if (_itemLayotAnimationReference != -1) {
						Animation animation = itemView.getAnimation();
						if (animation == null) {
							animation = AnimationUtils.loadAnimation(getContext(), _itemLayotAnimationReference);
							// Later columns animate longer, 200 ms for the first column, 600 ms
							// for the third.
							animation.setDuration((i + 1) * 200);
							itemView.setAnimation(animation);
						} else {
							animation.reset();
						}
					}
					itemView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							performItemClick(v, originalPosition, getItemId(originalPosition));
						}
					});
					layout.addView(itemView, itemParams);
				} else {
					layout.addView(new View(getContext()), itemParams);
				}
				if (i < holder.dividers.length) {
					layout.addView(holder.dividers[i], dividerParams);
				}
			}
			return layout;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go to the wrapped adapter, so its change notifications refresh this list
			// directly.
			_observedAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			_observedAdapter.unregisterDataSetObserver(observer);
		}

		// Maps a tile (row, column) to the position in the wrapped adapter
		private int getOrignalPosition(int row, int index) {
			// With 3 tiles per row, row 1 column 2 maps to 3 * 1 + 2 = 5 horizontally and 3 * 2 +
			// 1 = 7 vertically.
			return _orientation == VERTICAL ? _horizonalDivide * index + row : _horizonalDivide * row + index;
		}

	}

	private class ViewHolder {
		View[] items;
		View[] dividers;
	}
}
