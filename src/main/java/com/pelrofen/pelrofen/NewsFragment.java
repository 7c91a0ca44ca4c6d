/*
 * Shows one news feed chosen by the uri passed to newInstance: the uri travels in the fragment
 * arguments, onCreate reads it back, and createAdapter hands it to a NewsAdapter as its category.
 * Without arguments the uri stays null.
 */
package com.pelrofen.pelrofen;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.pelrofen.deckbanditapp.R;

public class NewsFragment extends DeckListFragment {

    /**
     * Prefixed with the class name so the key is unlikely to clash with other entries in the same
     * Bundle.
     */
    private static final String ARG_URI = NewsFragment.class.getName() + ".uri";
    private String uri;

    public static NewsFragment newInstance(String uri) {

        Bundle args = new Bundle();
        args.putString(ARG_URI, uri);

        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            uri = arguments.getString(ARG_URI);
        }
    }

    public NewsFragment() {
    }

    @Override
    protected DeckAdapter createAdapter() {
        return new NewsAdapter(uri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_default, menu);
    }
}
