/*
 * Builds a CustomizableListView in code, forwards its item clicks to the overridable
 * onListItemClick, and configures the list from the arguments once the activity exists.
 * setListAdapter can be called before or after the view exists: the adapter is stored and attached
 * in onActivityCreated, or attached at once if the list is already there.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.widget.CustomizableListView;

public abstract class CustomizableListFragment extends CustomizableFragment {
    private ListAdapter _listAdapter;
    private CustomizableListView _viewList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TODO: リソースからinflate使用に
        CustomizableListView listView = new CustomizableListView(inflater.getContext());
        // This id is how onActivityCreated finds the list again.
        listView.setId(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(_viewList, view, position, id);
            }
        });
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _viewList = (CustomizableListView)getView().findViewById(android.R.id.list);
        _viewList.setConfiguration(getArguments());

        // Attaches an adapter that was set before the view existed.
        if (_listAdapter != null) {
            _viewList.setAdapter(_listAdapter);
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        _listAdapter = adapter;
        if (_viewList != null) {
            _viewList.setAdapter(adapter);
        }
    }

    /**
     * Does nothing by default; subclasses override it to handle clicks.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
