/*
 * Tests DeckDatabaseHelper's deck queries, favorites, API quota, top-deck fetch and player loading
 * against the app's database under Robolectric. queryDecks takes a list code as its first
 * argument. As used here, that code is a base level, 0 with a reference deck, -1 for favorites,
 * 1000 for challenge decks, or 15 and 17 for profiles 1 and 3. It also filters by settings stored
 * through PelroFenApp, so each test stores those before querying. Tests needing the network start
 * a CardServiceStandIn first.
 */
package com.pelrofen.pelrofen;

import android.database.DatabaseUtils;

import com.pelrofen.cardservice.CardServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeckDatabaseHelperTest {
    private static final String[] HOG = {"hog_rider", "musketeer", "ice_golem", "ice_spirit", "skeletons", "cannon", "fireball", "the_log"};
    /**
     * Set only by startService and null otherwise, which is why stopService checks it.
     */
    private CardServiceStandIn service;

    @Before
    public void started() throws Exception {
        Host.started();
    }

    @After
    public void stopService() {
        if (service != null) service.stop();
    }

    private void startService() throws Exception {
        service = new CardServiceStandIn();
        // The helper reads its fetch address from service.base, so this must run before the first
        // query.
        PelroFenApp.putString("service.base", service.getBase());
    }

    private static boolean holds(ClashRoyale.Deck deck, String key) {
        // True if any of the deck's card slots holds this key.
        for (String card : deck.mCard) if (key.equals(card)) return true;
        return false;
    }

    private static int level(ClashRoyale.Deck deck, String key) {
        // Returns the card's level in the deck, or 0 when the deck lacks the card, which the
        // profile test treats as absent.
        for (int i = 0; i < 8; i++) if (key.equals(deck.mCard[i])) return deck.mLevel[i];
        return 0;
    }

    @Test
    public void levelListReadsItsTwoBasesBestFirstWithoutRepeatedDecks() {
        // List 12 is expected to draw from bases 11 and 12, sorted by score with the highest
        // first.
        List<ClashRoyale.Deck> decks = DeckDatabaseHelper.queryDecks(12, null);
        List<String> cardSets = new ArrayList<>();
        for (int i = 0; i < decks.size(); i++) {
            ClashRoyale.Deck d = decks.get(i);
            assertTrue(d.mBase == 11 || d.mBase == 12);
            if (i > 0) assertTrue(decks.get(i - 1).mScore >= d.mScore);
            // Stripping the :level parts of the id leaves only the card set, so hog_rider:9
            // becomes hog_rider and the same cards at other levels count as a repeat.
            String cards = d.mId.replaceAll(":[0-9]+", "");
            assertFalse(cardSets.contains(cards));
            cardSets.add(cards);
        }
        assertTrue(decks.size() > 10);
    }

    @Test
    public void seasonFilterKeepsDecksOfThisSeasonOrTheLast48Hours() {
        int all = DeckDatabaseHelper.queryDecks(14, null).size();
        // Season 1 must shrink the list to decks stamped after getSeasonStart, and season 2 must
        // give null instead of a list.
        PelroFenApp.putInt("season", 1);
        List<ClashRoyale.Deck> season = DeckDatabaseHelper.queryDecks(14, null);
        assertTrue(season.size() < all);
        for (ClashRoyale.Deck d : season) assertTrue(d.mTimestamp > DeckDatabaseHelper.getSeasonStart());
        PelroFenApp.putInt("season", 2);
        assertNull(DeckDatabaseHelper.queryDecks(14, null));
    }

    @Test
    public void searchProfileNeedsEachChosenCardAtOrBelowItsLevel() {
        // There are no profile.3 keys yet, so profile 3 counts as empty and its list 17 gives
        // null.
        assertFalse(DeckDatabaseHelper.hasProfileCards(3));
        assertNull(DeckDatabaseHelper.queryDecks(17, null));
        // Keys take the form profile.<profile>.<card index>, and the value is the card level: here
        // hog_rider 10 and the_log 5.
        PelroFenApp.putInt("profile.3." + ClashRoyale.getCardIndex("hog_rider"), 10);
        PelroFenApp.putInt("profile.3." + ClashRoyale.getCardIndex("the_log"), 5);
        assertTrue(DeckDatabaseHelper.hasProfileCards(3));
        List<ClashRoyale.Deck> decks = DeckDatabaseHelper.queryDecks(17, null);
        for (ClashRoyale.Deck d : decks) {
            // Every result must hold hog_rider at a level from 1 to 10, and must hold the_log.
            assertTrue(level(d, "hog_rider") > 0 && level(d, "hog_rider") <= 10);
            assertTrue(holds(d, "the_log"));
        }
        assertFalse(decks.isEmpty());
    }

    @Test
    public void decksForMeAreBuiltOnlyFromOwnedCardsAtOwnedLevels() {
        // every card owned at common 9 / rare 7 / epic 4 / legendary 1, but no mortar
        for (int k = 0; k < ClashRoyale.cardKeys.length; k++) {
            // cardTypes gives a rarity index from 0 to 4 into this table, so cards of type 0 are
            // set to level 0.
            PelroFenApp.putInt("profile.1." + k, new int[]{0, 9, 7, 4, 1}[ClashRoyale.cardTypes[k]]);
        }
        // Level 0 marks mortar as not owned.
        PelroFenApp.putInt("profile.1." + ClashRoyale.getCardIndex("mortar"), 0);
        List<ClashRoyale.Deck> decks = DeckDatabaseHelper.queryDecks(15, null);
        for (ClashRoyale.Deck d : decks) {
            // Rares count two levels up and legendaries eight, as in ClashRoyaleTest, so 7 and 1
            // both come to 9 and no deck here may exceed a DS of 9.
            assertTrue(d.getDS() <= 9.0f);
            assertFalse(holds(d, "mortar"));
        }
        assertFalse(decks.isEmpty());
    }

    @Test
    public void challengeDecksByTypeAndSort() {
        // Type 2 is expected to leave only tournament decks, sorted by skill with the highest
        // first.
        PelroFenApp.putInt("challenge-decks.type", 2);
        List<ClashRoyale.Deck> decks = DeckDatabaseHelper.queryDecks(1000, null);
        for (int i = 0; i < decks.size(); i++) {
            assertTrue(decks.get(i).isTournamentDeck());
            if (i > 0) assertTrue(decks.get(i - 1).getSkill() >= decks.get(i).getSkill());
        }
        PelroFenApp.putInt("challenge-decks.type", 0);
        // Type 0 with sort 1 is expected to yield only decks tagged classic-.
        PelroFenApp.putInt("challenge-decks.sort", 1);
        decks = DeckDatabaseHelper.queryDecks(1000, null);
        for (int i = 0; i < decks.size(); i++) {
            assertTrue(decks.get(i).mTag.startsWith("classic-"));
        }
        assertTrue(decks.size() > 1);
    }

    @Test
    public void referenceDeckFindsDecksHoldingAllItsCardsAndMarksRepeats() {
        ClashRoyale.Deck ref = new ClashRoyale.Deck();
        ref.mTag = "REF-1";
        // The HOG cards at level 11 form the reference; list 0 searches for decks that hold all
        // eight of them.
        for (String key : HOG) ref.addCard(key, 11);
        List<ClashRoyale.Deck> decks = DeckDatabaseHelper.queryDecks(0, ref);
        int repeats = 0;
        for (ClashRoyale.Deck d : decks) {
            for (String key : HOG) assertTrue(holds(d, key));
            if (d.mDuplicate) repeats++;
        }
        assertTrue(decks.size() > 3);
        // The stored decks give exactly one repeat, and only that deck is flagged mDuplicate.
        assertEquals(1, repeats);
    }

    @Test
    public void favoriteIsFoundAgainById() throws Exception {
        // The third deck of list 14 is liked; list -1 must then hold it alone, found by its mId.
        ClashRoyale.Deck liked = DeckDatabaseHelper.queryDecks(14, null).get(2);
        PelroFenApp.getDeckDatabase().addFavorite(liked);
        List<ClashRoyale.Deck> favorites = DeckDatabaseHelper.queryDecks(-1, null);
        assertEquals(1, favorites.size());
        assertEquals(liked.mId, favorites.get(0).mId);
        ClashRoyale.Deck again = DeckDatabaseHelper.queryDecks(14, null).get(2);
        // A fresh query marks the liked deck with mLike 1 and its neighbour with 0, so likes are
        // matched by id, not by object.
        assertEquals(1, again.mLike);
        assertEquals(0, DeckDatabaseHelper.queryDecks(14, null).get(1).mLike);
        PelroFenApp.getDeckDatabase().removeFavorite(again);
        // the favorites are saved in the background
        assertTrue(Host.runUntil(() -> !PelroFenApp.getString("favorite-decks", "").contains(liked.mId), 2000));
        // Only after the saved favorite-decks text has dropped the id is list -1 checked to be
        // empty.
        assertTrue(DeckDatabaseHelper.queryDecks(-1, null).isEmpty());
    }

    @Test
    public void topDecksAreFetchedFromTheCardServiceAndStored() throws Exception {
        startService();
        // This first query starts the fetch in the background; the polling query below sees the
        // stored decks once the fetch lands.
        DeckDatabaseHelper.queryDecks(14, null);
        assertTrue(Host.runUntil(() -> DeckDatabaseHelper.queryDecks(14, null).stream().anyMatch(d -> "Sefi".equals(d.mName)), 10000));
        // The service's season start is stored as epoch seconds and returned by getSeasonStart.
        assertEquals(1796083200L, DeckDatabaseHelper.getSeasonStart());
    }

    @Test
    public void apiQuotaLetsOneCallThroughPerInterval() throws Exception {
        ApiQuota quota = new ApiQuota(7);
        // Within one key, a second call inside the interval is refused while another key has its
        // own slot; an interval of 0 is refused in this test.
        assertTrue(quota.consume("top", 60000));
        assertFalse(quota.consume("top", 60000));
        assertTrue(quota.consume("news", 60000));
        assertFalse(quota.consume("other", 0));
        ApiQuota.clearAll();
        // cleared at once: the call right after passes, and the time it stores stays
        assertTrue(quota.consume("top", 60000));
        Host.runFor(300);
        assertFalse(quota.consume("top", 60000));
    }

    @Test
    public void topDecksThatFailToSaveLeaveTheDatabaseWritable() throws Exception {
        // a top deck without a name fails to save
        byte[] body = "{\"seasont\":1800000000,\"decks\":[{\"tag\":\"X\",\"base\":14,\"cards\":[]}]}".getBytes(StandardCharsets.UTF_8);
        // Binds to the loopback address on port 0 so the system picks a free port, which is read
        // back below for service.base.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A fixed body length sends exactly these bytes in one response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        PelroFenApp.putString("service.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        DeckDatabaseHelper.queryDecks(14, null);
        // The season start from this body being stored shows the response was read, even though
        // its deck could not be saved.
        assertTrue(Host.runUntil(() -> DeckDatabaseHelper.getSeasonStart() == 1800000000L, 10000));
        // A little more looper time lets the failed save finish before the server stops.
        Host.runFor(300);
        // After the server stops, the delete below runs on a separate thread; get fails with
        // TimeoutException if that write waits more than five seconds for the database.
        server.stop(0);
        // a write from another thread is not kept waiting by the failed fetch
        Executors.newSingleThreadExecutor().submit(() ->
                PelroFenApp.getDeckDatabase().getWritableDatabase().delete("deck", "base = ?", new String[]{"1000"}))
                .get(5, TimeUnit.SECONDS);
    }

    @Test
    public void loadedPlayerGivesProfilesBattleDecksAndHistory() throws Exception {
        startService();
        PelroFenApp.putString("player-tag", "P2Q8YJ0");
        DeckDatabaseHelper helper = PelroFenApp.getDeckDatabase();
        // The load runs in the background, and the success toast is the signal that it has
        // finished.
        helper.loadCurrentPlayer(true);
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Player data updated ..."), 10000));
        int knight = ClashRoyale.getCardIndex("knight");
        int hog = ClashRoyale.getCardIndex("hog_rider");
        // Profiles 1 and 2 take their levels from the loaded player: knight 11 and 12, and
        // hog_rider 10 in profile 2.
        assertEquals(11, PelroFenApp.getInt("profile.1." + knight, 0));
        assertEquals(12, PelroFenApp.getInt("profile.2." + knight, 0));
        assertEquals(10, PelroFenApp.getInt("profile.2." + hog, 0));
        // two wins and a loss store the winners' decks; the draw and the challenge store none
        assertEquals(3, DatabaseUtils.longForQuery(helper.getReadableDatabase(), "SELECT COUNT(*) FROM deck WHERE base = 0", null));
        // The loaded player goes to the top of the player history.
        assertEquals("P2Q8YJ0", helper.getPlayerHistory().get(0).tag);

        // a reload merges the battles it already had: the same ones once, PvP only
        helper.loadPlayer("P2Q8YJ0", true, true);
        // Four battles after the second load, while the history still has one entry: the same tag
        // loaded twice is kept once.
        assertTrue(Host.runUntil(() -> helper.getCurrentPlayer().battles.size() == 4, 10000));
        assertEquals(1, helper.getPlayerHistory().size());
    }

    @Test
    public void storedPlayerIsLoadedWithoutTheCardService() {
        ClashRoyale.Player stored = new ClashRoyale.Player();
        stored.tag = "P2Q8YJ0";
        stored.name = "Pelro";
        PelroFenApp.putString("player-tag", "#P2Q8YJ0");
        // The player is stored as Gson JSON under the key player, the form that
        // loadCurrentPlayer(false) reads without the network.
        PelroFenApp.putString("player", new com.google.gson.Gson().toJson(stored));
        PelroFenApp.getDeckDatabase().loadCurrentPlayer(false);
        assertEquals("Pelro", PelroFenApp.getDeckDatabase().getCurrentPlayer().name);
        // getCachedPlayer finds it by a lower-case tag with #, so cached lookups ignore the # and
        // letter case.
        assertEquals("Pelro", DeckDatabaseHelper.getCachedPlayer("#p2q8yj0").name);
    }

    @Test
    public void unknownTagEndsInTheFailureToast() throws Exception {
        startService();
        PelroFenApp.getDeckDatabase().loadPlayer("QQQQQQ", true, true);
        // The service answers 404 for the unknown tag; that code ends up in the toast, and no
        // current player is set.
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Loading Player failed (404)"), 10000));
        assertNull(PelroFenApp.getDeckDatabase().getCurrentPlayer());
    }

    @Test
    public void playerHistoryKeepsTheFiveLatestFirst() {
        DeckDatabaseHelper helper = PelroFenApp.getDeckDatabase();
        // Seven adds into a five-entry history: A falls out when F enters and B when #b enters,
        // leaving #b, F, E, D, C.
        for (String tag : new String[]{"A", "B", "C", "D", "E", "F", "#b"}) {
            ClashRoyale.Player p = new ClashRoyale.Player();
            p.tag = tag;
            helper.addToPlayerHistory(p);
        }
        ArrayList<ClashRoyale.Player> history = helper.getPlayerHistory();
        assertEquals(5, history.size());
        assertEquals("#b", history.get(0).tag);
        assertEquals("F", history.get(1).tag);
        assertEquals("C", history.get(4).tag);
    }
}
