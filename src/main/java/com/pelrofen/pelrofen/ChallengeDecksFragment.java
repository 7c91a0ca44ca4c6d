/*
 * Lists challenge decks: DeckAdapter mode 1000, the base isChallengeDeck tests.
 */
package com.pelrofen.pelrofen;

public class ChallengeDecksFragment extends DeckListFragment {

    @Override
    protected DeckAdapter createAdapter() {
        return new DeckAdapter(1000);
    }
}
