/*
 * Shows decks in a RecyclerView and reloads its adapter from three sources: the fragment becoming
 * visible, status events on the EventBus while it is resumed, and season filter choices in the
 * toolbar. Filter and view settings are read from and written to PelroFenApp's int store.
 * onPrepareOptionsMenu redraws the menu from those stored values. Subclasses supply a different
 * adapter through createAdapter, which onCreateView calls each time the view is created.
 */
package com.pelrofen.pelrofen;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.deckbanditapp.R;
import com.google.android.gms.ads.AdSize;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeckListFragment extends Fragment {
    /**
     * The position in this array is the stored "season" value: indexes 0, 1 and 2 match the three
     * titles chosen in onPrepareOptionsMenu.
     */
    private static final int[] filterIds = new int[] {
            R.id.filter_season_all,
            R.id.filter_season_current,
            R.id.filter_last_48h
    };

    RecyclerView recyclerView;
    DeckAdapter adapter;
    int base;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter exists only after onCreateView, so a visibility change before the view is
        // built does nothing here.
        if (isVisibleToUser && adapter != null) {
            adapter.loadDecks();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            base = args.getInt("base", 14);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so status events posted while the fragment
        // is paused are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeckDatabaseHelper.StatusEvent event) {
        if (adapter != null && event != null) {
            // Only positive states reload. For example, the profile dialog posts state 3 when it
            // stops, which refreshes a resumed list.
            if (event.state > 0) {
                adapter.loadDecks();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_top, menu);
    }

    @Override
    public void onPrepareOptionsMenu(android.view.Menu menu) {
        if (menu == null) {
            return;
        }
        // Any stored value other than 1 or 2 shows the "All Seasons" title, but the loop below
        // checks a filter item only if that value is 0, 1 or 2.
        int value = PelroFenApp.getInt("season", 0);
        MenuItem item = menu.findItem(R.id.filter_season);
        if (item != null) {
            if (value == 1) {
                item.setTitle("This Season");
            } else if (value == 2) {
                item.setTitle("Last 48h");
            } else {
                item.setTitle("All Seasons");
            }
        }
        for (int i = 0; i < filterIds.length; i++) {
            item = menu.findItem(filterIds[i]);
            if (item != null) {
                item.setChecked(i == value);
            }
        }
        item = menu.findItem(R.id.view_compact);
        if (item != null) {
            // Compact view defaults to on (1) and text-only defaults to off (0). The toggles in
            // onOptionsItemSelected use the same defaults.
            item.setChecked(PelroFenApp.getInt("ui.compact", 1) == 1);
        }
        item = menu.findItem(R.id.view_text_only);
        if (item != null) {
            item.setChecked(PelroFenApp.getInt("ui.text-only", 0) == 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra("search", true);
            getContext().startActivity(intent);
            return true;
        }

        if (item.getItemId() == R.id.view_compact) {
            // Flips the stored flag between 0 and 1, then reads it back to set the check mark
            // before the adapter redraws.
            PelroFenApp.putInt("ui.compact", PelroFenApp.getInt("ui.compact", 1) == 1 ? 0 : 1);
            item.setChecked(PelroFenApp.getInt("ui.compact", 1) == 1);
            adapter.refresh();
            return true;
        }

        if (item.getItemId() == R.id.view_text_only) {
            PelroFenApp.putInt("ui.text-only", PelroFenApp.getInt("ui.text-only", 0) == 1 ? 0 : 1);
            item.setChecked(PelroFenApp.getInt("ui.text-only", 0) == 1);
            adapter.refresh();
            return true;
        }

        if (item.getItemId() == R.id.about) {
            AboutDialogFragment dialog = new AboutDialogFragment();
            dialog.show(getFragmentManager(), "AboutDialogFragment");
            return true;
        }

        // A filter choice stores its array index as "season" and reloads the decks. It then
        // invalidates the menu so onPrepareOptionsMenu rewrites the title and check marks.
        for (int i = 0; i < filterIds.length; i++) {
            if (item.getItemId() == filterIds[i]) {
                PelroFenApp.putInt("season", i);
                adapter.loadDecks();
                getActivity().supportInvalidateOptionsMenu();
                return true;
            }
        }
        // Returning false reports the item as not handled by this fragment.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_decks, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Subclasses override createAdapter. Decks are requested before the adapter is attached to
        // the list.
        adapter = createAdapter();
        Log.d("ABC1", "ABC1: onCreateView -> adapter " + base + " / " + adapter.mode);
        adapter.loadDecks();
        recyclerView.setAdapter(adapter);
        // The space left below the last item is the smart banner's pixel height for this context
        // plus the grid8 dimension.
        final int adHeight = AdSize.SMART_BANNER.getHeightInPixels(getContext())
                + getResources().getDimensionPixelOffset(R.dimen.grid8);
        // Leave room below the last item so the ad banner does not cover it
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Only the last adapter position gets the extra bottom offset; in a list of 10
                // items that is position 9.
                if (position == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom += adHeight;
                }
            }
        });
        return view;
    }

    protected DeckAdapter createAdapter() {
        return new DeckAdapter(PelroFenApp.getInt("base", 14));
    }
}
