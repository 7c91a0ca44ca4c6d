/*
 * Lists search results in an adapter mode of 17 plus the stored "search" setting, and reapplies
 * that mode whenever a status event with a positive state arrives. The toolbar's search item
 * always opens ProfileDialogFragment with that mode as "base". onResume opens the same dialog by
 * itself when the setting is 0 and no profile cards exist yet.
 */
package com.pelrofen.pelrofen;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelrofen.deckbanditapp.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends DeckListFragment {
    public SearchFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_search, menu);
    }

    @Override
    public void onResume() {

        // For example, a setting of 2 gives mode 19, which skips the automatic dialog; only a
        // setting of 0 reaches the check below.
        int base = PelroFenApp.getInt("search", 0) + 17;
        if (base == 17) {
            // 17 - 14 = 3 is the profile the dialog writes for 17, checked for profile cards.
            base -= 14;
            // open the profile dialog at most every five minutes while no profile cards are known
            if (!DeckDatabaseHelper.hasProfileCards(base) &&
                    PelroFenApp.getLong("search.auto-open", 0L) < System.currentTimeMillis() - 5 * 60 * 1000L) {
                // The time is stored before the dialog shows, so however the dialog ends it stays
                // closed for five minutes; opened at t, a resume at t+4 minutes shows nothing and
                // one at t+6 reopens it.
                PelroFenApp.putLong("search.auto-open", System.currentTimeMillis());

                ProfileDialogFragment newFragment = new ProfileDialogFragment();
                Bundle args = new Bundle();
                args.putInt("base", PelroFenApp.getInt("search", 0) + 17);
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "NoticeDialogFragment");
            }
        }
        super.onResume();
    }

    @Override
    protected DeckAdapter createAdapter() {
        return new DeckAdapter(PelroFenApp.getInt("search", 0) + 17);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            ProfileDialogFragment newFragment = new ProfileDialogFragment();
            Bundle args = new Bundle();
            args.putInt("base", PelroFenApp.getInt("search", 0) + 17);
            newFragment.setArguments(args);
            newFragment.show(getFragmentManager(), "NoticeDialogFragment");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeckDatabaseHelper.StatusEvent event) {
        if (adapter != null && event != null && event.state > 0) {
            base = PelroFenApp.getInt("search", 0) + 17;
            adapter.setMode(base);
        }
    }
}
