/*
 * Hosts a pager in one of five modes chosen from the launching intent: a URI page, a search screen
 * with four slot buttons, one player's battle log, one deck's details, or the five-tab main pager
 * when there are no extras. Any extra makes the activity a sub-screen with an up button and no
 * tabs. A stored view counter decides whether the info bar shows a rate prompt in place of the
 * banner ad container. onCreate creates the container and its AdView, and onResume chooses between
 * prompt and ad, loading the ad when the container becomes visible. Activity results go to
 * BillingManager first.
 */
package com.pelrofen.pelrofen;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrofen.pelrofen.billing.BillingManager;
import com.pelrofen.deckbanditapp.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity
{
    private ViewPager viewPager;

    private String playerTag;
    private String uri;
    private ClashRoyale.Deck deck;
    /**
     * True when any of the four intent extras is present. It is set in onCreate and decides the up
     * button and the hidden tabs.
     */
    private boolean hasIntentExtras;
    private boolean searchMode;

    private FloatingActionButton floatingButton;

    private FrameLayout adViewContainer;

    private AdView adView;

    /**
     * Read-modify-write of the stored count that shouldShowRatePrompt tests. It runs on every
     * onCreate and on either prompt button.
     */
    private void incrementViewCounter()
    {
        int counter = PelroFenApp.getInt("app.view_counter", 0);
        counter++;
        PelroFenApp.putInt("app.view_counter", counter);
    }

    /**
     * Once rate has been clicked, or "Later" has been clicked two or more times, the prompt never
     * shows again. Otherwise it shows when the view counter leaves remainder 5 when divided by 6:
     * counts 5, 11 and 17 show it, counts 6 to 10 do not.
     */
    private boolean shouldShowRatePrompt()
    {
        boolean show = false;

        if (PelroFenApp.getInt("app.rate_button_clicked", 0) == 1)
        {
            return false;
        }

        if (PelroFenApp.getInt("app.rate_later_button_clicked", 0) > 1)
        {
            return false;
        }

        int counter = PelroFenApp.getInt("app.view_counter", 0);

        if (counter % 6 >= 5)
        {
            show = true;
        }

        return show;
    }

    /**
     * Counts the "Later" click, then bumps the view counter so it moves off remainder 5 and the
     * prompt does not come back on the next resume (for example 5 becomes 6, and 6 % 6 is 0). The
     * bar is then hidden and the ad container is shown and loaded.
     */
    private View.OnClickListener rateLaterListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int counter = PelroFenApp.getInt("app.rate_later_button_clicked", 0);

            counter++;

            PelroFenApp.putInt("app.rate_later_button_clicked", counter);

            incrementViewCounter();

            View bar = findViewById(R.id.infoBar);
            if (bar != null) { bar.setVisibility(View.GONE); }

            View adc = findViewById(R.id.adViewContainer);
            if (adc != null) { adc.setVisibility(View.VISIBLE); loadAd(); }
        }
    };

    /**
     * Stores the rate click, which turns the prompt off for good, opens the store page, and swaps
     * the bar for the ad in the same way as the "Later" handler.
     */
    private View.OnClickListener rateListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            PelroFenApp.putInt("app.rate_button_clicked", 1);

            incrementViewCounter();

            AboutDialogFragment.rateApp(view.getContext());

            View bar = findViewById(R.id.infoBar);
            if (bar != null) { bar.setVisibility(View.GONE); }

            View adc = findViewById(R.id.adViewContainer);
            if (adc != null) { adc.setVisibility(View.VISIBLE); loadAd(); }
        }
    };

    private void updateInfoBar()
    {
        // While the prompt shows, the ad container is hidden so the info bar takes its place.
        if (shouldShowRatePrompt())
        {
            View adc = findViewById(R.id.adViewContainer);
            if ( adc != null) { adc.setVisibility(View.GONE); }

            View bar = findViewById(R.id.infoBar);
            if (bar != null)
            {
                bar.setVisibility(View.VISIBLE);
                bar.setClickable(true);
            }

            TextView text = findViewById(R.id.infoBarText);
            if (text != null)
            {
                text.setText("Please rate this app \uD83D\uDE04 ...");
            }

            AppCompatButton laterButton = findViewById(R.id.infoBarButton1);
            if (laterButton != null)
            {
                laterButton.setText("Later");

                laterButton.setOnClickListener(rateLaterListener);
            }


            AppCompatButton rateButton = findViewById(R.id.infoBarButton2);
            if (rateButton != null)
            {
                rateButton.setText("Yes!");

                rateButton.setOnClickListener(rateListener);
            }
        }
        else
        {
            View bar = findViewById(R.id.infoBar);
            if (bar != null) { bar.setVisibility(View.GONE);}

            View adc = findViewById(R.id.adViewContainer);
            if (adc != null)
            {
                // The ad loads only when the container was not already visible, so repeated
                // resumes do not reload the banner. initAdContainer leaves the container GONE, so
                // the first resume without a prompt loads the ad.
                if (adc.getVisibility() != View.VISIBLE)
                {
                    adc.setVisibility(View.VISIBLE);
                    loadAd();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        updateInfoBar();

        // Recolours the slot buttons without attaching listeners again, so the highlight matches
        // the stored search slot after the activity returns to the front.
        if (searchMode == true) { updateSearchButtons(false); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DebugLog.log("MainActivity.onCreate #1");

        // Each extra is read with a null check on the intent.
        playerTag = ((getIntent() != null)?getIntent().getStringExtra("playerTag"):null);
        uri = ((getIntent() != null)?getIntent().getStringExtra("uri"):null);
        deck = (ClashRoyale.Deck)((getIntent() != null)?getIntent().getSerializableExtra("deck"):null);
        searchMode = getIntent() != null && getIntent().getBooleanExtra("search", false);

        hasIntentExtras = playerTag != null || deck != null || searchMode || uri != null;

        // Runs on every creation, sub-screens included, so each one moves the rate-prompt counter
        // forward.
        incrementViewCounter();

        setContentView(R.layout.activity_main);

        // setup toolbar

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        // setup action bar

        if (hasIntentExtras)
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        // fab

        floatingButton = findViewById(R.id.fab);
        if (floatingButton != null)
        {
            // The FAB is shown and wired only in search mode. There its click opens the profile
            // dialog with "base" set to the stored search slot plus 17.
            floatingButton.setVisibility((searchMode) ? View.VISIBLE : View.GONE);

            if (searchMode)
            {
                floatingButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (searchMode)
                        {
                            ProfileDialogFragment dialog = new ProfileDialogFragment();

                            Bundle args = new Bundle();
                            args.putInt("base", PelroFenApp.getInt("search", 0) + 17);
                            dialog.setArguments(args);

                            dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
                        }
                        else
                        {
                            Intent sintent = new Intent(view.getContext(), MainActivity.class);
                            sintent.putExtra("search", true);
                            view.getContext().startActivity(sintent);
                        }
                    }
                });
            }
        }

        // setup the pager

        viewPager = findViewById(R.id.viewpager);

        // The first matching extra wins, in this order: a non-empty uri, then search, then
        // playerTag, then deck.
        if (! TextUtils.isEmpty(uri))
        {
            viewPager.setAdapter(new UriPagerAdapter(getSupportFragmentManager(), uri));
        }
        else
        {
            if (searchMode)
            {
                TextView preset = findViewById(R.id.preset);
                preset.setTypeface(PelroFenApp.getRobotoLightFont());

                viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
                updateSearchButtons(true);
            }
            else if (playerTag != null)
            {
                viewPager.setAdapter(new PlayerTagPagerAdapter(getSupportFragmentManager(), playerTag));
            }
            else if (deck != null)
            {
                viewPager.setAdapter(new DeckPagerAdapter(getSupportFragmentManager(), deck));
            }
            else
            {
                // An offscreen limit of 5 keeps all five main pages alive. setCurrentItem(1) opens
                // on "Decks For Me", the second tab.
                viewPager.setOffscreenPageLimit(5);
                viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), 0));
                viewPager.setCurrentItem(1);
            }
        }

        // setup the tabs

        TabLayout tabLayout = findViewById(R.id.tablayout);
        if (tabLayout != null)
        {
            // Sub-screens hide the tabs; only the main pager gives tab titles through
            // getPageTitle.
            if (hasIntentExtras)
            {
                tabLayout.setVisibility(View.GONE);
            }
            else
            {
                tabLayout.setupWithViewPager(viewPager);
            }
        }

        // set up controls

        View searchbar = findViewById(R.id.searchbar);
        if (searchbar != null)
        {
            searchbar.setVisibility((searchMode) ? View.VISIBLE : View.GONE);
        }

        DebugLog.log("MainActivity.onCreate #2");

        // Must run before the first onResume, because loadAd does nothing until adView and
        // adViewContainer exist.
        initAdContainer();

        DebugLog.log("MainActivity.onCreate #END");
    }

    /**
     * Labels the four buttons 1 to 4 and highlights the one whose index equals the stored search
     * slot. force is true only in the call from onCreate, where the listeners are attached once;
     * later calls only recolour.
     */
    private void updateSearchButtons(boolean force)
    {
        final int[] buttonIds = new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 };

        int colorSelected = getResources().getColor(R.color.bottomNavigationItemColorSelected);
        int color         = getResources().getColor(R.color.bottomNavigationItemColor);

        for (int i = 0; i < buttonIds.length; i++)
        {
            View button = findViewById(buttonIds[i]);
            if (button instanceof AppCompatButton)
            {
                AppCompatButton ab = (AppCompatButton) button;
                ab.setText("" + (i + 1));
                ab.setTextColor((i == PelroFenApp.getInt("search", 0)) ? colorSelected : color);

                if (force)
                {
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Clicking the slot that is already selected opens the profile dialog.
                            // Clicking another slot stores its index, posts StatusEvent(2) on the
                            // default EventBus, and recolours. Example: slot 0 is stored and
                            // button 3 is tapped, so index 2 is stored and button 3 is
                            // highlighted.
                            for (int i=0;i<buttonIds.length;i++)
                            {
                                if (buttonIds[i] == v.getId())
                                {
                                    int search = PelroFenApp.getInt("search", 0);
                                    if (search == i)
                                    {
                                        ProfileDialogFragment dialog = new ProfileDialogFragment();

                                        Bundle args = new Bundle();
                                        args.putInt("base", PelroFenApp.getInt("search", 0) + 17);
                                        dialog.setArguments(args);

                                        dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
                                    }
                                    else
                                    {
                                        PelroFenApp.putInt("search", i);
                                        EventBus.getDefault().post(new DeckDatabaseHelper.StatusEvent(2));

                                        updateSearchButtons(false);
                                    }

                                    break;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void initAdContainer()
    {
        // The null checks keep a second call from adding another AdView. Failures are logged under
        // tag DBA.
        if (adView == null && adViewContainer == null)
        {
            try
            {
                adViewContainer = findViewById(R.id.adViewContainer);

                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adViewContainer.addView(adView);

                // The container starts GONE, so the visibility test in updateInfoBar triggers the
                // first load.
                adViewContainer.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                PelroFenApp.logError("DBA", "MobileAds: ERROR: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Requests a banner with two registered test devices and a maximum content rating of PG,
     * passed as AdMob network extras. Exceptions here are caught and dropped.
     */
    private void loadAd()
    {
        if (adView != null && adViewContainer != null)
        {
            try
            {
                AdRequest.Builder adRequest = new AdRequest.Builder();

                adRequest.addTestDevice("D8CE55A326E4DD733AFA0F95D4220DF7");
                adRequest.addTestDevice("5CC4958EFF178E1330B28FB3E0F16218");

                Bundle extras = new Bundle();
                extras.putString("max_ad_content_rating", "PG");

                AdRequest req = adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

                adView.loadAd(req);
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The up button of a sub-screen goes back.
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // When BillingManager reports that it handled the result, the superclass is not
            // called. If it throws, the error is logged and the result still goes to the
            // superclass.
            if (BillingManager.handleActivityResult(requestCode, resultCode, data)) { return; }
        }
        catch (Exception e)
        {
            PelroFenApp.logError("ABC1", "ABC1: onActivityResult ERROR: " + e.getMessage(), e);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Search Pager Adapter

    private static class SearchPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Like the player tag, deck and URI adapters, this one backs a single-page sub-screen.
         */
        SearchPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return new SearchFragment();
        }

        @Override
        public int getCount()
        {
            return 1;
        }
    }

    // Player tag Pager Adapter

    private static class PlayerTagPagerAdapter extends FragmentStatePagerAdapter
    {
        private String playerTag;

        PlayerTagPagerAdapter(FragmentManager fm, String playerTag)
        {
            super(fm);
            this.playerTag = playerTag;
        }

        @Override
        public Fragment getItem(int position)
        {
            return BattleLogFragment.newInstance(playerTag);
        }

        @Override
        public int getCount()
        {
            return 1;
        }
    }

    // Deck Pager Adapter

    private static class DeckPagerAdapter extends FragmentStatePagerAdapter
    {
        private ClashRoyale.Deck deck;

        DeckPagerAdapter(FragmentManager fm, ClashRoyale.Deck deck)
        {
            super(fm);
            this.deck = deck;
        }

        @Override
        public Fragment getItem(int position)
        {
            return DeckDetailFragment.newInstance(deck);
        }

        @Override
        public int getCount()
        {
            return 1;
        }
    }

    // Uri Pager Adapter

    private static class UriPagerAdapter extends FragmentStatePagerAdapter
    {
        private final String uri;

        UriPagerAdapter(FragmentManager fm, String uri)
        {
            super(fm);

            this.uri = uri;
        }

        @Override
        public Fragment getItem(int position)
        {
            return NewsFragment.newInstance(uri);
        }

        @Override
        public int getCount()
        {
            return 1;
        }
    }

    // Main Pager Adapter

    private static class MainPagerAdapter extends FragmentStatePagerAdapter
    {
        private final String[] titles;

        /**
         * Mode 0 leaves out the News tab; any other value puts News first and gives six pages.
         */
        private int mode = 0;

        MainPagerAdapter(FragmentManager fm, int mode)
        {
            super(fm);

            this.mode = mode;

            if (mode == 0)
            {
                titles = new String[] {
                        "Top Decks",
                        "Decks For Me",
                        "Battle Log",
                        "Favorites",
                        "Challenge Decks"
                };
            }
            else
            {
                titles = new String[] {

                        "News",
                        "Top Decks",
                        "Decks For Me",
                        "Battle Log",
                        "Favorites",
                        "Challenge Decks"
                };
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Positions outside the titles array fall back to the superclass title.
            if (position >= 0 && position < titles.length)
            {
                return titles[position];
            }

            return super.getPageTitle(position);
        }

        @Override
        public Fragment getItem(int position)
        {
            // without the news tab, positions are shifted by one
            switch((mode == 0)?position+1:position)
            {
                // Example in mode 0: position 0 maps to case 1, a DeckListFragment titled "Top
                // Decks", and the last position, 4, maps to case 5. Any unmatched value also gives
                // a DeckListFragment.
                case 0:
                    return NewsFragment.newInstance("news");
                case 1:
                    return new DeckListFragment();
                case 2:
                    return new MyLevelsFragment();
                case 3:
                    return new BattleLogFragment();
                case 4:
                    return new FavoritesFragment();
                case 5:
                    return new ChallengeDecksFragment();
                default:
                    return new DeckListFragment();
            }
        }

        @Override
        public int getCount()
        {
            return titles.length;
        }
    }
}
