package com.cyveria.appviralityui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveria.SocialItem;
import com.cyveria.appviralityui.R;

import java.util.ArrayList;

/**
 * The share options of a campaign in a grid: each item's icon and name, the name in the item's
 * colour.
 */
public class GridViewAdapter extends ArrayAdapter<SocialItem> {
	private int layoutRes;

	public GridViewAdapter(Context context, int layoutRes, ArrayList<SocialItem> items) {
		super(context, layoutRes, items);
		this.layoutRes = layoutRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
		SocialItem item = getItem(position);
		TextView name = (TextView) view.findViewById(R.id.cyveria_item_name);
		name.setText(item.appname);
		if (item.color != 0)
			name.setTextColor(item.color);
		((ImageView) view.findViewById(R.id.cyveria_item_icon)).setImageDrawable(loadIcon(item));
		return view;
	}

	/**
	 * An app's icon comes from its own package; a custom item's icon is one of this app's
	 * resources. Without either, the platform share icon is shown.
	 */
	private Drawable loadIcon(SocialItem item) {
		Drawable icon = null;
		try {
			if (item.packagename != null)
				icon = getContext().getPackageManager().getDrawable(item.packagename, item.iconId, null);
			else if (item.iconId != 0)
				icon = getContext().getResources().getDrawable(item.iconId);
		} catch (Exception e) {
		}
		return icon != null ? icon : getContext().getResources().getDrawable(android.R.drawable.ic_menu_share);
	}
}
