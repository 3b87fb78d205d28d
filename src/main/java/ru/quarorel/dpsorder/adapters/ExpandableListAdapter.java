/*
 * Backs a two-level expandable list of menu categories built from a list of group categories and a
 * map from each group to its child categories. Group and child rows both show a name and an icon
 * loaded with Glide from the category's icon path under a fixed base URL. Positions double as ids.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<MenuCategory1337> _listDataHeader;
    /**
     * Keyed by the group objects themselves, so each entry of _listDataHeader must be a key here.
     * A missing key makes get return null, and getChild and getChildrenCount then throw
     * NullPointerException.
     */
    private Map<MenuCategory1337, List<MenuCategory1337>> _listDataChild;

    public ExpandableListAdapter(Context context, List<MenuCategory1337> listDataHeader,
                                 Map<MenuCategory1337, List<MenuCategory1337>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    /**
     * Ids are plain positions, which fits hasStableIds returning false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        MenuCategory1337 productCategory1337 = (MenuCategory1337) getChild(groupPosition, childPosition);
        // A row is inflated only when no recycled view is given; the text and image views are
        // looked up again on every bind.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }
        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.text);
        ImageView image = (ImageView) convertView
                .findViewById(R.id.image);
        // An empty icon path loads a transparent color, clearing any icon left on a recycled row.
        // Otherwise the icon is requested at 300x300, with no_image shown while loading and on
        // failure.
        if (TextUtils.isEmpty(productCategory1337.getIconSrc())) {
            Glide.with(_context)
                    .load(android.R.color.transparent)
                    .dontAnimate()
                    .into(image);
        } else {
            Glide.with(_context)
                    .load("https://menu.example" + productCategory1337.getIconSrc())
                    .override(300, 300)
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .dontAnimate()
                    .into(image);
        }
        txtListChild.setText(productCategory1337.getName());
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MenuCategory1337 productCategory1337 = (MenuCategory1337) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.text);
        lblListHeader.setText(productCategory1337.getName());
        ImageView image = (ImageView) convertView
                .findViewById(R.id.image);
        // Follows the same rule as child rows, except that no no_image placeholder or error
        // drawable is set.
        if (TextUtils.isEmpty(productCategory1337.getIconSrc())) {
            Glide.with(_context)
                    .load(android.R.color.transparent)
                    .into(image);
        } else {
            Glide.with(_context)
                    .load("https://menu.example" + productCategory1337.getIconSrc())
                    .override(300, 300)
                    .into(image);
        }
        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child is selectable, so child clicks reach the list's click listener.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
