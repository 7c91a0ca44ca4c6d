/*
 * Shows the favorite decks through a DeckAdapter built in negative mode.
 */
package com.pelrofen.pelrofen;

public class FavoritesFragment extends DeckListFragment {

    @Override
    protected DeckAdapter createAdapter() {
        // A negative mode lists the favorites under the player header with the chest cycle.
        return new DeckAdapter(-1);
    }
}
