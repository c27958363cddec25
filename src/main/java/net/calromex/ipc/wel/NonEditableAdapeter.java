package net.calromex.ipc.wel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Camera list adapter for normal (non-editing) mode. Group rows are bound by the superclass (a
 * String into a TextView); child rows are bound here, because they also carry Integer drawable
 * ids for ImageViews, which the superclass would cast to String.
 */
public class NonEditableAdapeter extends SimpleExpandableListAdapter {

	private String[] childFrom;
	private int[] childTo;

	public NonEditableAdapeter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
		this.childFrom = childFrom;
		this.childTo = childTo;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View v;
		// Recycled rows are rebound below. A new row is built only when there is none to reuse.
		if (convertView == null) {
			v = newChildView(isLastChild, parent);
		} else {
			v = convertView;
		}
		// Every childData entry must be a Map, or this cast fails.
		bindChildView(v, (Map<?, ?>) getChild(groupPosition, childPosition));
		return v;
	}

	/**
	 * For each from/to pair: an ImageView (or ImageButton) gets the Integer as its image resource,
	 * a TextView gets the value as text. Views missing from the row are skipped.
	 */
	private void bindChildView(View row, Map<?, ?> data) {
		// childFrom and childTo are parallel. childTo's length drives the loop, so a shorter
		// childFrom throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < childTo.length; i++) {
			View v = row.findViewById(childTo[i]);
			if (v == null) {
				continue;
			}
			// A missing key yields null, which empties a TextView.
			Object value = data.get(childFrom[i]);
			if (v instanceof ImageView) {
				// A non-Integer value leaves the image alone, so a recycled row keeps its earlier
				// picture.
				if (value instanceof Integer) {
					((ImageView) v).setImageResource((Integer) value);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setText(value == null ? "" : value.toString());
			}
		}
	}
}
