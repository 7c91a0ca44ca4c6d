/*
 * Robolectric tests that drive MainActivity through its tabs, dialogs, menus and follow-up
 * screens, against a CardServiceStandIn whose base is written into the app's settings before each
 * test. Each test launches activities through launch, which records every controller so that stop
 * can tear them all down afterwards. Lists are read through row, which waits until a page's
 * adapter has finished loading and the RecyclerView has bound the wanted position. Host.runFor and
 * Host.runUntil let queued work run between steps. Most assertions read back settings kept by
 * PelroFenApp and DeckDatabaseHelper, or intents the activity started, because that is where
 * clicks leave their results.
 */
package com.pelrofen.pelrofen;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrofen.cardservice.CardServiceStandIn;
import com.pelrofen.deckbanditapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real pixel drawing, which the search test relies on when it reads
 * back a drawn card's center pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class MainScreenTest {
    /**
     * One service per test, created in startService and stopped in stop.
     */
    private CardServiceStandIn service;
    /**
     * Every activity launched during a test, in launch order, so that stop can pause, stop and
     * destroy each one.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        service = new CardServiceStandIn();
        // The app's requests reach this test's service only because its base is stored under
        // "service.base", so this must happen before any launch.
        PelroFenApp.putString("service.base", service.getBase());
    }

    @After
    public void stop() {
        // Each controller goes through pause, stop and destroy in that lifecycle order, and all
        // activities are torn down before the service stops.
        for (ActivityController<MainActivity> c : controllers) c.pause().stop().destroy();
        service.stop();
    }

    private MainActivity launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and making it visible before
        // the controller is recorded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(controller);
        Host.started();
        return controller.get();
    }

    private MainActivity launch() throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static MainActivity launchNext(MainActivity from, MainScreenTest test) throws Exception {
        // Takes the next intent that the activity started and that has not been read yet, checks
        // that it targets MainActivity, and launches it through test.launch so that its controller
        // is torn down too.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return test.launch(next);
    }

    @SuppressWarnings("unchecked")
    private static <T extends DeckListFragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void show(MainActivity activity, int tab) throws Exception {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // Gives the newly selected page 200 ms of Host time to run its queued work before the
        // caller inspects it.
        Host.runFor(200);
    }

    /**
     * The bound row at a position, once the adapter's load has ended.
     */
    private static View row(DeckListFragment page, int position) throws Exception {
        // Waits up to 10 s for the adapter to stop loading and to hold more than position items;
        // for example, position 1 needs an item count of at least 2.
        assertTrue(Host.runUntil(() -> !page.adapter.loadingState.loading && page.adapter.getItemCount() > position, 10000));
        RecyclerView list = page.recyclerView;
        // A position outside the visible range has no view holder, so scrolling to it first makes
        // the RecyclerView bind it, and the next line waits up to 5 s for that to happen.
        list.scrollToPosition(position);
        assertTrue(Host.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ClashRoyale.Deck deckAt(DeckListFragment page, int position) {
        // Callers pass only positions from 1 up, because row 0 of these lists is the header and is
        // never read as a deck.
        return (ClashRoyale.Deck) page.adapter.getItem(position);
    }

    private void loadPlayer(MainActivity activity, String tag) throws Exception {
        MyLevelsFragment mine = page(activity, MyLevelsFragment.class);
        // Clicking the title of MyLevelsFragment's first row opens the player-tag dialog, which is
        // then read back as the latest dialog.
        row(mine, 0).findViewById(R.id.title).performClick();
        Host.runFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tag)).setText("#" + tag.toLowerCase() + " ");
        // The tag is typed with a "#", in lower case and with a trailing space, so "P2Q8YJ0"
        // becomes "#p2q8yj0 ". The wait below ends only once the current player, stored from that
        // input, matches the plain tag.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> PelroFenApp.getDeckDatabase().getCurrentPlayer() != null
                && PelroFenApp.getDeckDatabase().getCurrentPlayer().equalsTag(tag), 10000));
        Host.runFor(300);
    }

    @Test
    public void startCreatesTheDatabaseAndOpensOnDecksForMe() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package's launcher intent starts the app the way the home screen would; this first
        // start must show the "Creating Database ..." toast and fill the database.
        MainActivity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(ShadowToast.showedToast("Creating Database ..."));
        assertEquals(62, DeckDatabaseHelper.deckCount);
        assertEquals(8, DeckDatabaseHelper.starterDeckCount);
        assertEquals(90, PelroFenApp.getInt("_ver_", 0));
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        // The tabs must appear in exactly this order and number.
        String[] titles = {"Top Decks", "Decks For Me", "Battle Log", "Favorites", "Challenge Decks"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        // The app opens on index 1, "Decks For Me".
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // While no player is loaded, the first row of MyLevelsFragment offers "Player Tag".
        assertEquals("Player Tag", text(row(page(activity, MyLevelsFragment.class), 0), R.id.title));
    }

    @Test
    public void topDecksLevelButtonsSwitchTheBase() throws Exception {
        MainActivity activity = launch();
        show(activity, 0);
        DeckListFragment top = page(activity, DeckListFragment.class);
        assertEquals(14, top.adapter.mode);
        // The header's button2 writes 11 to "base"; after the reload, the deck in row 1 has base
        // 10 or 11, and its score is shown as plain digits.
        row(top, 0).findViewById(R.id.button2).performClick();
        assertEquals(11, PelroFenApp.getInt("base", 0));
        View first = row(top, 1);
        ClashRoyale.Deck deck = deckAt(top, 1);
        assertTrue(deck.mBase == 10 || deck.mBase == 11);
        assertEquals(String.valueOf(deck.mScore), text(first, R.id.score));
        // the card service's top decks are stored too
        assertTrue(Host.runUntil(() -> DeckDatabaseHelper.queryDecks(11, null).stream().anyMatch(d -> "Fenn".equals(d.mName)), 10000));
    }

    @Test
    public void toolbarMenuFiltersSeasonsSwitchesViewsAndOpensAboutAndSearch() throws Exception {
        MainActivity activity = launch();
        show(activity, 0);
        DeckListFragment top = page(activity, DeckListFragment.class);
        row(top, 1);
        // clickMenuItem returning true means the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.filter_season_current));
        // The current-season filter writes 1 to "season". The second row(top, 1) waits for the
        // reload, after which the deck in row 1 must be newer than getSeasonStart.
        assertEquals(1, PelroFenApp.getInt("season", 0));
        row(top, 1);
        assertTrue(deckAt(top, 1).mTimestamp > DeckDatabaseHelper.getSeasonStart());

        // getItemViewType returns the layout id, so the view mode is read as an R.layout value:
        // deck_line by default, deck_card after view_compact, deck_line_text after view_text_only.
        assertEquals(R.layout.deck_line, top.adapter.getItemViewType(1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.view_compact));
        assertEquals(R.layout.deck_card, top.adapter.getItemViewType(1));
        // the card's Share button shares the deck's link; the card itself opens the analysis
        View card = row(top, 1);
        card.findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser: the actual share intent travels in EXTRA_INTENT and
        // carries the deck's PelroFen link as EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(deckAt(top, 1).getPelroFenLink(), share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        card.performClick();
        // The analysis intent carries the deck as the extra "deck".
        assertTrue(shadowOf(activity).getNextStartedActivity().hasExtra("deck"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.view_compact));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.view_text_only));
        assertEquals(R.layout.deck_line_text, top.adapter.getItemViewType(1));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        Host.runFor(100);
        // The About item adds a fragment tagged "AboutDialogFragment", which is looked up after
        // 100 ms.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("AboutDialogFragment"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.search));
        // Search starts an activity with the boolean extra "search" set to true.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("search", false));
    }

    @Test
    public void playerTagLoadsThePlayerAndTheHistorySwitchesPlayers() throws Exception {
        MainActivity activity = launch();
        loadPlayer(activity, "P2Q8YJ0");
        MyLevelsFragment mine = page(activity, MyLevelsFragment.class);
        // Reads the first child view directly and waits until its title starts with "Pelro", the
        // name of the player with that tag; the header then has to show the score 5120.
        assertTrue(Host.runUntil(() -> text(mine.recyclerView.getChildAt(0), R.id.title).startsWith("Pelro"), 5000));
        assertEquals("5120", text(row(mine, 0), R.id.score));

        // Loading a second tag leaves two players in the history, so the popup lists the other one
        // as player2 in the form "name (tag)" and has no player3.
        loadPlayer(activity, "LQRC9V2");
        row(mine, 0).findViewById(R.id.editTag).performClick();
        PopupMenu history = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Pelro (P2Q8YJ0)", history.getMenu().findItem(R.id.player2).getTitle().toString());
        assertNull(history.getMenu().findItem(R.id.player3));
        // Picking player2 switches back to that player: both the stored tag and the current
        // player's name follow.
        shadowOf(history).getOnMenuItemClickListener().onMenuItemClick(history.getMenu().findItem(R.id.player2));
        assertEquals("P2Q8YJ0", DeckDatabaseHelper.getPlayerTag());
        assertEquals("Pelro", PelroFenApp.getDeckDatabase().getCurrentPlayer().name);

        // the tag dialog's card-stats button opens the player's card stats
        shadowOf(history).getOnMenuItemClickListener().onMenuItemClick(history.getMenu().findItem(R.id.add_player));
        // The dialog's starfire view opens a URI that contains the tag. The intent is read from
        // the application's shadow, not from the activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.starfire).performClick();
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getData().toString().contains("P2Q8YJ0"));
    }

    @Test
    public void decksForMeFollowTheCurrentOrUpgradedLevels() throws Exception {
        MainActivity activity = launch();
        loadPlayer(activity, "P2Q8YJ0");
        MyLevelsFragment mine = page(activity, MyLevelsFragment.class);
        // Waits for at least one deck row besides the header.
        assertTrue(Host.runUntil(() -> mine.adapter.getItemCount() > 1, 10000));
        // Before the switch, no deck needs a card above the levels stored under profile 1.
        assertFalse(aboveProfile(mine, 1));
        // button1 writes 1 to "my-levels", and the adapter's mode becomes 16.
        row(mine, 0).findViewById(R.id.button1).performClick();
        assertEquals(1, PelroFenApp.getInt("my-levels", 0));
        assertEquals(16, mine.adapter.mode);
        // the upgraded levels reach decks above the current ones
        assertTrue(Host.runUntil(() -> !mine.adapter.loadingState.loading && aboveProfile(mine, 1), 10000));
    }

    /**
     * Returns true as soon as any deck row (positions from 1, past the header) has one of its 8
     * cards above the level stored under "profile.<profile>.<cardIndex>", where a missing key
     * counts as 0. For example, with profile 1, a card of index 5 at level 11 against a stored
     * "profile.1.5" of 10 gives true.
     */
    private static boolean aboveProfile(DeckListFragment page, int profile) {
        for (int p = 1; p < page.adapter.getItemCount(); p++) {
            ClashRoyale.Deck deck = deckAt(page, p);
            for (int i = 0; i < 8; i++) {
                if (deck.mLevel[i] > PelroFenApp.getInt("profile." + profile + "." + deck.mIndex[i], 0)) return true;
            }
        }
        return false;
    }

    @Test
    public void battleLogShowsResultsAndBothDecks() throws Exception {
        MainActivity activity = launch();
        loadPlayer(activity, "P2Q8YJ0");
        show(activity, 2);
        BattleLogFragment log = page(activity, BattleLogFragment.class);
        // Waits until there is more than the first row.
        assertTrue(Host.runUntil(() -> log.adapter.getItemCount() > 1, 5000));
        // 28 - 30 + 0 + 32 over the four PvP battles
        assertEquals("+30", text(row(log, 1), R.id.max));
        // From row 2 on, each battle takes three rows: its result header (the title, and a score
        // that starts with the trophy change), the player's deck, then the opponent's. Battle k's
        // header therefore sits at 2 + 3k, giving rows 2, 5 and 8 here.
        assertEquals("VICTORY", text(row(log, 2), R.id.title));
        assertEquals("+28  3 : 1", text(row(log, 2), R.id.score));
        assertEquals("Pelro", text(row(log, 3), R.id.score));
        assertEquals("Ruka", text(row(log, 4), R.id.score));
        assertEquals("LOSS", text(row(log, 5), R.id.title));
        assertEquals("DRAW", text(row(log, 8), R.id.title));
    }

    @Test
    public void battleLogOfAnotherPlayerIsLoadedFromTheCardService() throws Exception {
        // The "playerTag" extra opens the battle log of that player rather than the loaded one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("playerTag", "LQRC9V2");
        MainActivity activity = launch(intent);
        BattleLogFragment log = page(activity, BattleLogFragment.class);
        // Exactly 8 rows: the rank header, the summary, and two battles of three rows each.
        assertTrue(Host.runUntil(() -> log.adapter.getItemCount() == 8, 10000));
        assertEquals("Rank #152", text(row(log, 0), R.id.title));
        // in the second battle the player is the opponent: their own deck still comes first
        assertEquals("LOSS", text(row(log, 5), R.id.title));
        assertEquals("Lenny", text(row(log, 6), R.id.score));
        // In this mode the tab bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tablayout).getVisibility());
        // the summary adds the player's own trophy changes, +30 and -31
        assertEquals("-1", text(row(log, 1), R.id.max));
        // with no battle in this season the average is 0
        PelroFenApp.putLong("_season_t", 1800000000L);
        // loadDecks reloads with the changed season start, and row waits for that load to end; the
        // average must then read with a sign and two decimals.
        log.adapter.loadDecks();
        assertEquals("+0.00", text(row(log, 1), R.id.avg));
    }

    @Test
    public void favoritesListLikedDecksUnderThePlayerWithItsChests() throws Exception {
        MainActivity activity = launch();
        loadPlayer(activity, "P2Q8YJ0");
        show(activity, 0);
        DeckListFragment top = page(activity, DeckListFragment.class);
        View first = row(top, 1);
        ClashRoyale.Deck liked = deckAt(top, 1);
        // Liking the deck in row 1 swaps its like button for a visible unlike button.
        first.findViewById(R.id.like).performClick();
        assertEquals(View.VISIBLE, row(top, 1).findViewById(R.id.unlike).getVisibility());

        show(activity, 3);
        FavoritesFragment favorites = page(activity, FavoritesFragment.class);
        // loadDecks forces a reload so that the new favorite is included; the list then holds the
        // header and the one liked deck.
        favorites.adapter.loadDecks();
        assertTrue(Host.runUntil(() -> favorites.adapter.getItemCount() == 2, 5000));
        assertEquals(liked.mId, deckAt(favorites, 1).mId);
        View header = row(favorites, 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.cards).getVisibility());
        // The header's second card shows level 17.
        assertEquals(17, ((CardImageView) header.findViewById(R.id.card2)).getLevel());
        // the play button shows in the favorites, its glyph drawn by the icon font, and starts the game with the deck
        TextView play = row(favorites, 1).findViewById(R.id.play);
        assertTrue(play.getPaint().hasGlyph(play.getText().toString()));
        play.performClick();
        // The play intent's data must end with the part of the Clash Royale link that follows its
        // first "deck=".
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith(liked.getClashRoyaleLink().split("deck=")[1]));

        row(favorites, 1).findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Unliking through the row's more menu removes the deck id from "favorite-decks"; after a
        // reload, only the header remains.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.deck_unlike));
        assertTrue(Host.runUntil(() -> !PelroFenApp.getString("favorite-decks", "").contains(liked.mId), 5000));
        favorites.adapter.loadDecks();
        assertTrue(Host.runUntil(() -> favorites.adapter.getItemCount() == 1, 5000));
    }

    @Test
    public void challengeDecksByTypeSortedByWinRate() throws Exception {
        MainActivity activity = launch();
        show(activity, 4);
        ChallengeDecksFragment challenges = page(activity, ChallengeDecksFragment.class);
        View header = row(challenges, 0);
        assertEquals("Challenge Decks", text(header, R.id.title));
        // The header's fourth button reads "Grand". Clicking it writes 1 to
        // "challenge-decks.type", and the list is waited on until its first deck's tag starts with
        // "grand-".
        assertEquals("Grand", text(header, R.id.button4));
        header.findViewById(R.id.button4).performClick();
        assertEquals(1, PelroFenApp.getInt("challenge-decks.type", 0));
        assertTrue(Host.runUntil(() -> challenges.adapter.getItemCount() > 1
                && deckAt(challenges, 1).mTag.startsWith("grand-"), 5000));
        // On this page, the score shows a win count.
        assertTrue(text(row(challenges, 1), R.id.score).endsWith(" Wins"));
        // button1 writes 1 to "challenge-decks.sort".
        row(challenges, 0).findViewById(R.id.button1).performClick();
        assertEquals(1, PelroFenApp.getInt("challenge-decks.sort", 0));
    }

    @Test
    public void deckAnalysisShowsTheDeckItsScoreRangeAndDecksWithItsCards() throws Exception {
        MainActivity activity = launch();
        show(activity, 0);
        DeckListFragment top = page(activity, DeckListFragment.class);
        // The deck is read before the click so that the analysis can be compared with it.
        ClashRoyale.Deck deck = deckAt(top, 1);
        row(top, 1).performClick();
        // The click starts another MainActivity, which is launched here so that its fragments can
        // be inspected.
        MainActivity analysis = launchNext(activity, this);
        DeckDetailFragment detail = page(analysis, DeckDetailFragment.class);
        assertEquals("Deck Analysis", text(row(detail, 0), R.id.title));
        // Rows of the analysis: 0 is the title, 1 the deck itself, 2 a score range whose min and
        // max must bracket the deck's score, and 3 a deck that holds every card of the analysed
        // one.
        assertEquals(deck.mId, deckAt(detail, 1).mId);
        View stats = row(detail, 2);
        assertTrue(Integer.parseInt(text(stats, R.id.min)) <= deck.mScore);
        assertTrue(Integer.parseInt(text(stats, R.id.max)) >= deck.mScore);
        for (String card : deck.mCard) {
            assertTrue(java.util.Arrays.asList(deckAt(detail, 3).mCard).contains(card));
        }
        // the up button shows and goes back
        ActionBar bar = analysis.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting android.R.id.home must finish the activity.
        analysis.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        assertTrue(analysis.isFinishing());
    }

    @Test
    public void searchChoosesCardLevelsAndListsMatchingDecks() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("search", true);
        // the upgraded levels of a loaded player are no search profile
        PelroFenApp.putInt("profile.2.0", 9);
        MainActivity activity = launch(intent);
        SearchFragment search = page(activity, SearchFragment.class);
        // slot 1 without cards: help text, and the profile dialog opens by itself
        View header = row(search, 0);
        // The help text shows in the header while slot 1 has no cards.
        assertEquals(View.VISIBLE, header.findViewById(R.id.help).getVisibility());
        // The dialog that opened by itself is a ProfileDialogFragment under the tag
        // "NoticeDialogFragment".
        ProfileDialogFragment dialog = (ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
        assertNotNull(dialog);
        // an unchosen card (level 0) shows its art in gray
        CardImageView unchosen = (CardImageView) findCard(dialog, ClashRoyale.getCardIndex("hog_rider"));
        // Waits up to 5 s until the card view holds an image.
        assertTrue(Host.runUntil(() -> unchosen.getHierarchy().hasImage(), 5000));
        // The view is drawn into an ARGB bitmap of its own size, 1 s of main-looper time passes,
        // and it is drawn again, so the pixel read below comes from the later draw.
        Bitmap drawn = Bitmap.createBitmap(unchosen.getWidth(), unchosen.getHeight(), Bitmap.Config.ARGB_8888);
        unchosen.draw(new Canvas(drawn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        unchosen.draw(new Canvas(drawn));
        int center = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        // Gray means equal red, green and blue; an alpha of 255 means the pixel is fully opaque.
        assertEquals(Color.red(center), Color.blue(center));
        assertEquals(Color.red(center), Color.green(center));
        assertEquals(255, Color.alpha(center));

        findCard(dialog, ClashRoyale.getCardIndex("hog_rider")).performClick();
        // Clicking the card opens a popup window that offers its levels, laid out in rows.
        PopupWindow levels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout third = levels.getContentView().findViewById(R.id.row3);
        ((CardImageView) third.getChildAt(2)).performClick(); // level 10
        // The dialog opened for slot 1 keeps its choices under profile 3, so the pick is stored as
        // "profile.3.<hog_rider index>".
        assertEquals(10, PelroFenApp.getInt("profile.3." + ClashRoyale.getCardIndex("hog_rider"), 0));
        dialog.dismiss();
        // Once the dialog is closed, results appear that contain the chosen card, and the help
        // text is hidden.
        assertTrue(Host.runUntil(() -> search.adapter.getItemCount() > 1, 5000));
        assertTrue(java.util.Arrays.asList(deckAt(search, 1).mCard).contains("hog_rider"));
        assertEquals(View.GONE, row(search, 0).findViewById(R.id.help).getVisibility());
        // with cards in slot 1 the dialog no longer opens by itself
        PelroFenApp.putLong("search.auto-open", 0L);
        // A second launch with the same intent must not open the dialog again. The steps after it
        // still use the first activity, not again.
        MainActivity again = launch(intent);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment"));

        // slot 2, then the FAB opens its profile
        activity.findViewById(R.id.button2).performClick();
        // button2 selects slot 2: it writes 1 to "search", and the adapter's mode turns 18.
        assertEquals(1, PelroFenApp.getInt("search", 0));
        assertTrue(Host.runUntil(() -> search.adapter.mode == 18, 5000));
        // The FAB then opens a dialog, which must be showing.
        activity.findViewById(R.id.fab).performClick();
        Host.runFor(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Walks the dialog's rows in order and counts only CardImageView children, returning the one
     * whose 0-based count equals index; other children neither match nor advance the count. For
     * example, with four cards per row, index 5 is the second card of the second row. If there are
     * fewer cards, the test fails.
     */
    private static View findCard(ProfileDialogFragment dialog, int index) {
        ViewGroup rows = dialog.getDialog().findViewById(R.id.cards);
        int seen = 0;
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c) instanceof CardImageView && seen++ == index) return row.getChildAt(c);
            }
        }
        throw new AssertionError("no card " + index);
    }

    @Test
    public void deckMenuSharesCopiesPlaysAndVisitsThePlayer() throws Exception {
        MainActivity activity = launch();
        show(activity, 0);
        DeckListFragment top = page(activity, DeckListFragment.class);
        View row = row(top, 1);
        ClashRoyale.Deck deck = deckAt(top, 1);
        row.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu titles the deck-tag item with a "#" and has no unlike item for a deck that is
        // not liked here.
        assertEquals("#" + deck.getTag(), menu.getMenu().findItem(R.id.deck_tag).getTitle().toString());
        assertNull(menu.getMenu().findItem(R.id.deck_unlike));
        // The popup's listener is called directly with each item.
        PopupMenu.OnMenuItemClickListener click = shadowOf(menu).getOnMenuItemClickListener();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        click.onMenuItemClick(menu.getMenu().findItem(R.id.deck_copylink));
        // Copy link puts the Clash Royale link on the clipboard, and the tag item copies the tag
        // without its "#".
        assertEquals(deck.getClashRoyaleLink(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click.onMenuItemClick(menu.getMenu().findItem(R.id.deck_tag));
        assertEquals(deck.getTag(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click.onMenuItemClick(menu.getMenu().findItem(R.id.deck_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(deck.getPelroFenLink(), share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        click.onMenuItemClick(menu.getMenu().findItem(R.id.deck_play));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertTrue(play.getData().toString().endsWith(deck.getClashRoyaleLink().split("deck=")[1]));
        click.onMenuItemClick(menu.getMenu().findItem(R.id.deck_visit_player));
        // Visit player opens a URI containing "/player/<tag>/", and clicking the row's name does
        // the same.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("/player/" + deck.getTag() + "/"));

        row.findViewById(R.id.name).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("/player/" + deck.getTag() + "/"));
    }

    @Test
    public void newsFeedOpensWebLinksAndNestedFeeds() throws Exception {
        // The "uri" extra set to "news" opens the news feed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("uri", "news");
        MainActivity activity = launch(intent);
        NewsFragment news = page(activity, NewsFragment.class);
        // The feed has 5 rows.
        assertTrue(Host.runUntil(() -> news.adapter.getItemCount() == 5, 10000));
        assertEquals("News", text(row(news, 0), R.id.title));
        assertEquals("Winter meta report", text(row(news, 2), R.id.naviTitle));
        row(news, 2).performClick();
        // An article row opens its web address as the data of the started intent.
        assertEquals("https://cardservice.example/news/winter-meta", shadowOf(activity).getNextStartedActivity().getData().toString());
        row(news, 4).performClick();
        // Row 4 opens a nested feed in a new MainActivity, whose header shows that feed's title.
        MainActivity ladder = launchNext(activity, this);
        NewsFragment nested = page(ladder, NewsFragment.class);
        assertTrue(Host.runUntil(() -> nested.adapter.getItemCount() == 5, 10000));
        assertEquals("Best decks for ladder", text(row(nested, 0), R.id.title));
    }

    @Test
    public void aboutDialogShowsCreditsOnceAndRatesInTheStoreOrOnTheWeb() throws Exception {
        MainActivity activity = launch();
        // The dialog is shown directly rather than through the menu.
        new AboutDialogFragment().show(activity.getSupportFragmentManager(), "about");
        Host.runFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String disclaimer = text(dialog.findViewById(R.id.disclaimer).getRootView(), R.id.disclaimer);
        // Equal first and last positions mean "not affiliated" does not occur twice.
        assertEquals(disclaimer.indexOf("not affiliated"), disclaimer.lastIndexOf("not affiliated"));
        assertTrue(text(dialog.findViewById(R.id.text).getRootView(), R.id.text).contains("Feedback"));

        dialog.findViewById(R.id.rate).performClick();
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
        // without a store app, the web page
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that nothing resolves fails. Only the
        // http Play Store page gets a handler here, so rateApp falls back to that page.
        android.content.pm.ResolveInfo web = new android.content.pm.ResolveInfo();
        web.activityInfo = new android.content.pm.ActivityInfo();
        web.activityInfo.packageName = "browser";
        web.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())), web);
        AboutDialogFragment.rateApp(activity);
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getData().toString().startsWith("http://play.google.com/"));

        // The ok button dismisses the dialog after 100 ms.
        dialog.findViewById(R.id.ok).performClick();
        Host.runFor(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratePromptAlternatesWithTheAdBanner() throws Exception {
        MainActivity activity = launch();
        FrameLayout ads = activity.findViewById(R.id.adViewContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The first launch shows the ad container, whose first child's first child reads "Ad".
        assertEquals("Ad", ((TextView) ((ViewGroup) ads.getChildAt(0)).getChildAt(0)).getText().toString());

        // the sixth view asks for a rating instead
        PelroFenApp.putInt("app.view_counter", 4);
        MainActivity second = launch();
        // With the counter at 4, this launch shows the info bar and hides the ads.
        assertEquals(View.VISIBLE, second.findViewById(R.id.infoBar).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.adViewContainer).getVisibility());
        assertEquals("Later", text(second.findViewById(R.id.infoBar), R.id.infoBarButton1));
        // "Later" hides the bar and brings the ads back.
        second.findViewById(R.id.infoBarButton1).performClick();
        assertEquals(View.GONE, second.findViewById(R.id.infoBar).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.adViewContainer).getVisibility());

        PelroFenApp.putInt("app.view_counter", 4);
        MainActivity third = launch();
        third.findViewById(R.id.infoBarButton2).performClick();
        assertEquals(1, PelroFenApp.getInt("app.rate_button_clicked", 0));
        assertTrue(shadowOf(third).getNextStartedActivity().getData().toString().startsWith("market://"));
    }
}
