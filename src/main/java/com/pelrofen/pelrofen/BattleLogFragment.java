/*
 * Shows one player's battle-log decks. newInstance puts the tag in the fragment's arguments and
 * onCreate reads it back. createAdapter then has the deck database load any other player and
 * builds a PlayerAdapter for that tag.
 */
package com.pelrofen.pelrofen;

import android.os.Bundle;
import android.text.TextUtils;

public class BattleLogFragment extends DeckListFragment {

    /**
     * Empty for the current player's battle log.
     */
    private String playerTag = "";

    public static BattleLogFragment newInstance(String playerTag) {
        Bundle args = new Bundle();
        args.putString("playerTag", playerTag);
        BattleLogFragment fragment = new BattleLogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The tag is read from the arguments, not from a field set in newInstance, so it
            // survives when the platform re-creates the fragment.
            playerTag = args.getString("playerTag", "");
        }
    }

    @Override
    protected DeckAdapter createAdapter() {
        // Another player is loaded from the card service into the cache; the status event that
        // follows reloads the list.
        if (!TextUtils.isEmpty(playerTag)) {
            PelroFenApp.getDeckDatabase().loadPlayer(playerTag, false, false);
        }
        return new PlayerAdapter(playerTag);
    }
}
