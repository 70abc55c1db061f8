/*
 * Builds menu fragments: create always takes the first table entry, whose factory returns a new
 * ListMenuFragment, and gives it the JSON converted to a Bundle as its arguments.
 */
package com.ixvabex.android.reagepro.music.menu;

import com.ixvabex.android.lib.utils.JSONConverter;

import org.json.JSONObject;

public final class MenuFactory {

    /**
     * The table has a single entry with id "list"; create picks it by index 0, not by its id.
     */
    private static final MenuInfo[] _menuInfos = { new MenuInfo("list") {

        @Override
        AbstructMenuFragment createFragment() {

            return new ListMenuFragment();
        }
    }, };

    /**
     * The JSON is only converted to arguments and plays no part in choosing the fragment.
     */
    public static AbstructMenuFragment create(final JSONObject arguments) {

        final AbstructMenuFragment fragment = _menuInfos[0].createFragment();

        fragment.setArguments(JSONConverter.toBundle(arguments));
        return fragment;

    }

    /**
     * Pairs an id with a factory method; the id is stored but not read.
     */
    private abstract static class MenuInfo {

        @SuppressWarnings("unused")
        String id;

        MenuInfo(final String id) {

            this.id = id;
        }

        abstract AbstructMenuFragment createFragment();
    }
}
