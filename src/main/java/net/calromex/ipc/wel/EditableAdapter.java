package net.calromex.ipc.wel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotificationCenter;

import java.util.List;
import java.util.Map;

/**
 * Camera list adapter for editing mode: rows bind like NonEditableAdapeter and add an edit and a
 * delete button. A press posts "click button" with the row's own map from childData as the
 * object (CameraList removes it by identity) and userInfo "button id" (R.id.edit or
 * R.id.delete), "group pos" and "child_count" (rows in that group).
 */
public class EditableAdapter extends NonEditableAdapeter {

	public EditableAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		// rows are recycled, so the listeners are set again on every bind
		final Object row = getChild(groupPosition, childPosition);
		// One listener serves both buttons; the clicked view's id tells edit from delete.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				NSDictionary params = new NSDictionary();
				params.put("button id", button.getId());
				params.put("group pos", groupPosition);
				// Read at click time, so it reflects the group's size when pressed, not when
				// bound.
				params.put("child_count", getChildrenCount(groupPosition));
				NSNotificationCenter.defaultCenter().postNotification("click button", row, params);
			}
		};
		v.findViewById(R.id.edit).setOnClickListener(listener);
		v.findViewById(R.id.delete).setOnClickListener(listener);
		return v;
	}
}
