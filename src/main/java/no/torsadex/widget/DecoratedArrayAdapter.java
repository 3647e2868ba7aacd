/*
 * Shows each list item as a horizontal row: a text label followed by a square check icon. The
 * constructor inflates the given layout once and keeps it only as a style template, whose text
 * color, padding and size are copied into every row's label. getView builds a row and fills its
 * label from the item's toString(). Each row keeps its own checked flag and picks the icon
 * drawable from it.
 */
package no.torsadex.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class DecoratedArrayAdapter<T> extends ArrayAdapter<T> {
	/**
	 * Side length in pixels of the icon; it is also used as the icon's minimum and maximum height.
	 */
	private int iconSize;
	/**
	 * Never shown; only read for styling. The layout's root must be a TextView or the cast fails.
	 */
	private TextView templateView;

	public DecoratedArrayAdapter(Context context, int layout, List<T> objects, int iconSize) {
		super(context, layout, objects);
		this.iconSize = iconSize;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent the root's layout params are not resolved, which does not matter
		// because only text attributes are read.
		templateView = (TextView) vi.inflate(layout, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is built for each call, so any checked state comes only from setChecked calls
		// made after this.
		ItemView view = new ItemView(this.getContext());
		view.label.setText(getItem(position).toString());
		return view;
	}

	/**
	 * Implements Checkable so a list in choice mode can mark rows. setChecked() swaps the icon,
	 * and toggle() goes through it.
	 */
	final class ItemView extends LinearLayout implements Checkable {

		private boolean checked;
		TextView label;
		private ImageView icon;

		ItemView(Context context) {
			super(context);

			this.setBackgroundResource(R.drawable.list_background);

			label = new TextView(context);
			label.setTextColor(templateView.getCurrentTextColor());
			label.setPadding(templateView.getPaddingLeft(), templateView.getPaddingTop(), templateView.getPaddingRight(), templateView.getPaddingBottom());

			label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// getTextSize() returns pixels, so passing it back in pixel units keeps the size equal
			// instead of scaling it a second time as sp.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, templateView.getTextSize());
			label.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.REGULAR));
			label.setPaintFlags(label.getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

			icon = new ImageView(getContext());
			// Matches the initial checked value of false.
			icon.setImageResource(R.drawable.selector_unselected);
			icon.setAdjustViewBounds(true);
			icon.setLayoutParams(new LayoutParams(iconSize, iconSize));
			icon.setScaleType(ScaleType.FIT_CENTER);
			icon.setMinimumHeight(iconSize);
			icon.setMaxHeight(iconSize);

			// Weight 1 with full width gives the label all remaining space, which pushes the icon
			// to the row's right end.
			LinearLayout.LayoutParams widthLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
			addView(label, widthLayoutParams);

			addView(icon);

			setVerticalGravity(Gravity.CENTER_VERTICAL);
		}

		@Override
		public final boolean isChecked() {
			return checked;
		}

		@Override
		public final void toggle() {
			setChecked(!checked);
		}

		@Override
		public final void setChecked(boolean checked) {
			this.checked = checked;
			icon.setImageResource(checked ? R.drawable.selector_selected : R.drawable.selector_unselected);
		}

	}
}
