/*
 * Lists decks in one of two adapter modes picked by the stored "my-levels" setting: 15 when it is
 * 0, 16 otherwise. The adapter starts in that mode, and each status event with a positive state
 * recomputes it, stores it in base and switches the adapter over.
 */
package com.pelrofen.pelrofen;

import android.view.Menu;
import android.view.MenuInflater;

import com.pelrofen.deckbanditapp.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyLevelsFragment extends DeckListFragment {
    public MyLevelsFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_profiles, menu);
    }

    @Override
    protected DeckAdapter createAdapter() {
        return new DeckAdapter(PelroFenApp.getInt("my-levels", 0) == 0 ? 15 : 16);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeckDatabaseHelper.StatusEvent event) {
        if (adapter != null && event != null && event.state > 0) {
            base = PelroFenApp.getInt("my-levels", 0) == 0 ? 15 : 16;
            adapter.setMode(base);
        }
    }
}
