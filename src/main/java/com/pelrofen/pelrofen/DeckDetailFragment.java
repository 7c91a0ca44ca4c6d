/*
 * Shows a single deck passed in through the arguments. It reuses the list fragment's screen, swaps
 * in its own toolbar menu and builds its adapter from that deck.
 */
package com.pelrofen.pelrofen;

import android.os.Bundle;

import com.pelrofen.deckbanditapp.R;

public class DeckDetailFragment extends DeckListFragment {

    private ClashRoyale.Deck deck;

    public static DeckDetailFragment newInstance(ClashRoyale.Deck deck) {
        Bundle args = new Bundle();
        args.putSerializable("deck", deck);
        DeckDetailFragment fragment = new DeckDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_deck_detail, menu);
    }

    @Override
    protected DeckAdapter createAdapter() {
        // onCreateView in the parent calls this hook. The deck is read from the "deck" argument
        // only the first time, and it stays null when no arguments were set.
        if (deck == null) {
            Bundle args = getArguments();
            if (args != null) {
                deck = (ClashRoyale.Deck) args.getSerializable("deck");
            }
        }
        return new DeckAdapter(deck);
    }
}
