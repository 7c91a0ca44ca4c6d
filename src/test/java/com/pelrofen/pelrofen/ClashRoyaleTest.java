/*
 * Unit tests of ClashRoyale's card table, upgrade arithmetic, deck building, and battle and player
 * conversion, run on plain objects without Robolectric. The card and participant helpers build the
 * input by hand: cards are looked up by key into linkIds, and each participant gets a trophy
 * change and level 9 cards.
 */
package com.pelrofen.pelrofen;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClashRoyaleTest {

    static ClashRoyale.Card card(String key, int level) {
        ClashRoyale.Card c = new ClashRoyale.Card();
        // An unknown key gives index -1, which makes this array access throw, so only table keys
        // may be passed.
        c.id = ClashRoyale.linkIds[ClashRoyale.getCardIndex(key)];
        c.level = level;
        return c;
    }

    static ClashRoyale.Battle.Participant participant(String tag, int trophies, int crowns, String... keys) {
        ClashRoyale.Battle.Participant p = new ClashRoyale.Battle.Participant();
        p.tag = tag;
        p.name = "name " + tag;
        p.startingTrophies = trophies;
        p.crowns = crowns;
        // Crowns decide the sign: any crown gives +30, none gives -30.
        p.trophyChange = crowns > 0 ? 30 : -30;
        p.cards = new ArrayList<>();
        for (String key : keys) p.cards.add(card(key, 9));
        return p;
    }

    @Test
    public void cardLookupsFollowTheTableOrderAndRarity() {
        assertEquals(0, ClashRoyale.getCardIndex("archers"));
        assertEquals(ClashRoyale.cardKeys.length - 1, ClashRoyale.getCardIndex("firecracker"));
        // Keys outside the table, and null, map to -1 rather than throwing.
        assertEquals(-1, ClashRoyale.getCardIndex("giant_chest"));
        assertEquals(-1, ClashRoyale.getCardIndex(null));
        // isCardKey accepts only table keys, so arbitrary text such as this is refused.
        assertFalse(ClashRoyale.isCardKey("deck; DROP TABLE deck"));
        assertEquals("Hog Rider", ClashRoyale.getCardText("hog_rider"));
        // The maximum levels asserted for the four rarities are 13, 11, 8 and 5.
        assertEquals(13, ClashRoyale.getMaxLevel(ClashRoyale.getCardIndex("knight")));
        assertEquals(11, ClashRoyale.getMaxLevel(ClashRoyale.getCardIndex("hog_rider")));
        assertEquals(8, ClashRoyale.getMaxLevel(ClashRoyale.getCardIndex("golem")));
        assertEquals(5, ClashRoyale.getMaxLevel(ClashRoyale.getCardIndex("miner")));
        assertEquals("hog_rider", card("hog_rider", 1).getKey());
    }

    @Test
    public void upgradedLevelSpendsTheHeldCardsUpToTheMaximum() {
        // 9 -> 10 costs 800, 10 -> 11 costs 1000
        assertEquals(10, ClashRoyale.upgradedLevel("knight", 9, 1799));
        // With 1799 held, 800 buy level 10 and the 999 left fall short of 1000, so the result is
        // 10; 1800 is exactly enough for 11.
        assertEquals(11, ClashRoyale.upgradedLevel("knight", 9, 1800));
        assertEquals(9, ClashRoyale.upgradedLevel("knight", 9, 799));
        // The miner stops at its maximum of 5 however many cards are held, and an unknown key
        // keeps the level it was given.
        assertEquals(5, ClashRoyale.upgradedLevel("miner", 4, 99999));
        assertEquals(7, ClashRoyale.upgradedLevel("giant_chest", 7, 99999));
    }

    @Test
    public void deckReadFromARow() {
        ClashRoyale.Deck deck = new ClashRoyale.Deck();
        deck.mTag = "2PPQ-5120";
        for (String key : new String[]{"hog_rider", "musketeer", "ice_golem", "ice_spirit", "skeletons", "cannon", "fireball", "the_log"}) {
            deck.addCard(key, 9);
        }
        // getTag drops the trailing dash-number part; in the challenge deck below, a leading # is
        // dropped too, while inner dashes stay.
        assertEquals("2PPQ", deck.getTag());
        assertFalse(deck.isTrollDeck());
        // 2.625 is an elixir total of 21 spread over eight cards.
        assertEquals(2.625f, deck.mElixir, 0.001f);
        // rares count 2 levels up, the legendary the_log 8: (3 * 9 + 4 * 11 + 17) / 8
        assertEquals(11.0f, deck.getDS(), 0.001f);

        ClashRoyale.Deck same = new ClashRoyale.Deck();
        for (String key : new String[]{"the_log", "fireball", "cannon", "skeletons", "ice_spirit", "ice_golem", "musketeer", "hog_rider"}) {
            same.addCard(key, 9);
        }
        // The same eight cards in another order give the same id, so the id does not depend on
        // card order.
        assertEquals(deck.mId, same.mId);
        same.mLevel[0] = 8;
        same.mId = null;
        // The deck is already full, so this card is ignored and the cleared id is not rebuilt.
        same.addCard("knight", 9); // a ninth card is not taken
        assertNull(same.mId);

        ClashRoyale.Deck challenge = new ClashRoyale.Deck();
        challenge.mTag = "#classic-YL2Q9C0R-5300";
        challenge.addCard("no_such_card", 3);
        assertEquals("classic-YL2Q9C0R", challenge.getTag());
        // A card key outside the table marks the deck as a troll deck.
        assertTrue(challenge.isTrollDeck());
    }

    @Test
    public void battleDecksAndWinner() {
        ClashRoyale.Battle battle = new ClashRoyale.Battle();
        battle.type = "PvP";
        battle.battleTime = "20261214T201500.000Z";
        battle.team = Arrays.asList(participant("#P2Q8", 4400, 1, "knight", "archers", "arrows", "fireball", "giant", "musketeer", "minions", "zap"));
        battle.opponent = Arrays.asList(participant("#Y8RJ", 4500, 3, "golem", "night_witch", "baby_dragon", "mega_minion", "lumberjack", "tornado", "lightning", "barbarian_barrel"));
        // The team took 1 crown and the opponent 3, so -1 means the opponent side won.
        assertEquals(-1, battle.winner());
        // battleTime text is parsed to UTC epoch seconds; a null time gives 0, as checked below.
        assertEquals(1797279300L, battle.getUtcTime());

        ClashRoyale.Deck deck = battle.getDeck(battle.team.get(0));
        assertEquals("P2Q8", deck.getTag());
        // The deck takes the participant's starting trophies as its score, along with its crowns
        // and the battle time.
        assertEquals(4400, deck.mScore);
        assertEquals(1, deck.mCrownsWon);
        assertEquals(battle.getUtcTime(), deck.mTimestamp);
        // 4400 trophies at a deck strength of (5 * 9 + 3 * 11) / 8 = 9.75
        assertEquals(Math.round(4400 / 9.75f), deck.getSkill());
        // 4400 / 9.75 = 451.28, which rounds to 451; the opponent's deck, with other trophies and
        // cards, must give a different skill.
        assertNotEquals(deck.getSkill(), battle.getDeck(battle.opponent.get(0)).getSkill());

        battle.opponent.get(0).crowns = 1;
        // Equal crowns, 1 to 1, count as a draw, 0.
        assertEquals(0, battle.winner());
        battle.battleTime = null;
        assertEquals(0, battle.getUtcTime());
    }

    @Test
    public void topEntryBecomesADeckAndAProfileDoesNot() {
        ClashRoyale.Player entry = new ClashRoyale.Player();
        entry.tag = "grand-PQ8R2LYU";
        entry.name = "Grand Challenge";
        entry.trophies = 5820;
        entry.base = 1000;
        entry.wins = 20;
        entry.cards = Arrays.asList(card("golem", 8), card("night_witch", 5));
        // prepare turns this entry, which has a base, wins and a grand- tag, into a challenge deck
        // whose skill is its 20 wins and whose first card is golem.
        entry.prepare();
        assertEquals(20, entry.mDeck.getSkill());
        assertTrue(entry.mDeck.isChallengeDeck());
        assertEquals("golem", entry.mDeck.mCard[0]);

        ClashRoyale.Player profile = new ClashRoyale.Player();
        profile.tag = "#p2q8";
        profile.cards = entry.cards;
        // A profile with a # tag and no base or wins gets no deck; equalsTag ignores the # and
        // letter case.
        profile.prepare();
        assertNull(profile.mDeck);
        assertTrue(profile.equalsTag("P2Q8"));
    }
}
