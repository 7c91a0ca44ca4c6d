/*
 * Holds the static card tables and the data types the card service sends. The arrays cardKeys,
 * cardTypes, linkIds and elixir are parallel: the index from getCardIndex reads a card's row in
 * each, so a new card must be appended to all four at the same position. Player, Battle and News
 * objects are filled by Gson. Player.prepare and Battle.getDeck then turn their card lists into
 * Deck objects through Deck.addCard, which keeps a deck's slots, average elixir and id in step.
 */
package com.pelrofen.pelrofen;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The card game's cards, decks, players, battles and news, as the card service sends them (Gson
 * reads them by field name).
 */
public class ClashRoyale {
    /**
     * One entry per card, in the order of the card columns of the deck table. Each key also names
     * the card's art, assets/cards/&lt;key&gt;.png.
     */
    public static final String[] cardKeys = {
            "archers", "arrows", "baby_dragon", "balloon", "bandit", "barbarian_hut", "barbarians", "bats",
            "battle_ram", "bomb_tower", "bomber", "bowler", "cannon", "cannon_cart", "clone", "dark_prince",
            "dart_goblin", "electro_wizard", "elite_barbarians", "elixir_collector", "executioner", "fire_spirits",
            "fireball", "flying_machine", "freeze", "furnace", "giant", "giant_skeleton", "goblin_barrel",
            "goblin_gang", "goblin_hut", "goblins", "golem", "graveyard", "guards", "heal", "hog_rider", "ice_golem",
            "ice_spirit", "ice_wizard", "inferno_dragon", "inferno_tower", "knight", "lava_hound", "lightning",
            "lumberjack", "mega_knight", "mega_minion", "miner", "mini_pekka", "minion_horde", "minions", "mirror",
            "mortar", "musketeer", "night_witch", "pekka", "poison", "prince", "princess", "rage", "rocket",
            "royal_giant", "skeleton_army", "skeleton_barrel", "skeletons", "sparky", "spear_goblins", "tesla",
            "the_log", "three_musketeers", "tombstone", "tornado", "valkyrie", "witch", "wizard", "x_bow", "zap",
            "zappies", "hunter", "ghost", "magic_archer", "barbarian_barrel", "rascals", "giant_snowball",
            "royal_hogs", "royal_recruits", "goblin_giant", "electro_dragon", "wall_breakers", "earthquake",
            "goblin_cage", "fisherman", "ram_rider", "elixir_golem", "battle_healer", "firecracker"};

    /**
     * Rarity: 1 common, 2 rare, 3 epic, 4 legendary. It also picks the badge style of the card's
     * name (RoundedBadgeSpan).
     */
    public static final int[] cardTypes = {
            1, 1, 3, 3, 4, 2, 1, 1, 2, 2, 1, 3, 1, 3, 3, 3, 2, 4, 1, 2, 3, 1, 2, 2, 3, 2, 2, 3, 3, 1, 2, 1, 3, 4, 3,
            2, 2, 2, 1, 4, 4, 2, 1, 4, 3, 4, 4, 2, 4, 2, 1, 1, 3, 1, 2, 4, 3, 3, 3, 4, 3, 2, 1, 3, 1, 1, 4, 1, 1, 4,
            2, 2, 3, 2, 3, 2, 3, 1, 2, 3, 4, 4, 3, 1, 1, 2, 1, 3, 3, 3, 2, 2, 4, 4, 2, 2, 1};

    /**
     * The game's own card ids, as its deck links carry them.
     */
    public static final int[] linkIds = {
            26000001, 28000001, 26000015, 26000006, 26000046, 27000005, 26000008, 26000049, 26000036, 27000004,
            26000013, 26000034, 27000000, 26000054, 28000013, 26000027, 26000040, 26000042, 26000043, 27000007,
            26000045, 26000031, 28000000, 26000057, 28000005, 27000010, 26000003, 26000020, 28000004, 26000041,
            27000001, 26000002, 26000009, 28000010, 26000025, 28000016, 26000021, 26000038, 26000030, 26000023,
            26000037, 27000003, 26000000, 26000029, 28000007, 26000035, 26000055, 26000039, 26000032, 26000018,
            26000022, 26000005, 28000006, 27000002, 26000014, 26000048, 26000004, 28000009, 26000016, 26000026,
            28000002, 28000003, 26000024, 26000012, 26000056, 26000010, 26000033, 26000019, 27000006, 28000011,
            26000028, 27000009, 28000012, 26000011, 26000007, 26000017, 27000008, 28000008, 26000052, 26000044,
            26000050, 26000062, 28000015, 26000053, 28000017, 26000059, 26000047, 26000060, 26000063, 26000058,
            28000014, 27000012, 26000061, 26000051, 26000067, 26000068, 26000064};

    /**
     * Elixir cost of each card.
     */
    public static final int[] elixir = {
            3, 3, 4, 5, 3, 7, 5, 2, 4, 4, 2, 5, 3, 5, 3, 4, 3, 4, 6, 6, 5, 2, 4, 4, 4, 4, 5, 6, 3, 3, 5, 2, 8, 5, 3,
            3, 4, 2, 1, 3, 4, 5, 3, 7, 6, 4, 7, 3, 3, 4, 5, 3, 1, 4, 4, 4, 7, 4, 5, 3, 2, 6, 6, 3, 3, 1, 6, 2, 4, 2,
            9, 3, 3, 4, 5, 5, 6, 2, 4, 4, 3, 4, 2, 5, 2, 5, 7, 6, 5, 2, 3, 4, 3, 5, 3, 4, 3};

    /**
     * Cards needed to upgrade from level i + 1 to i + 2, the same for every rarity up to its
     * maximum level.
     */
    private static final int[] upgradeCost = {2, 4, 10, 20, 50, 100, 200, 400, 800, 1000, 2000, 5000};

    /**
     * Levels added by rarity to put a card on the common scale.
     */
    static final int[] levelOffset = {0, 0, 2, 5, 8};

    /**
     * The TypeToken subclass keeps the element type Player, which a plain ArrayList.class would
     * lose to erasure, so Gson can read a JSON array straight into Player objects.
     */
    public static final Type playerListType = new com.google.gson.reflect.TypeToken<ArrayList<Player>>() {
    }.getType();

    /**
     * The index of a card key in the card tables, -1 for a name that is no card (a chest, say).
     */
    public static int getCardIndex(String key) {
        // The key != null test in the loop condition sends a null key to -1 without a
        // NullPointerException; the search is linear over all card keys.
        for (int k = 0; key != null && k < cardKeys.length; k++) {
            if (cardKeys[k].equals(key)) return k;
        }
        return -1;
    }

    public static boolean isCardKey(String key) {
        return getCardIndex(key) >= 0;
    }

    /**
     * The readable name: "hog_rider" gives "Hog Rider".
     */
    public static String getCardText(String key) {
        // Splits on underscores and capitalises each word's first letter; the empty pieces left by
        // doubled or edge underscores are skipped, so "_x__y" gives "X Y".
        if (key == null) return "";
        StringBuilder text = new StringBuilder();
        for (String word : key.split("_")) {
            if (word.isEmpty()) continue;
            if (text.length() > 0) text.append(' ');
            text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return text.toString();
    }

    /**
     * 13 on the common scale: 13, 11, 8 and 5 by rarity.
     */
    public static int getMaxLevel(int index) {
        // The rarity from cardTypes (1 to 4) picks the offset; the index must be a valid card
        // index, since nothing checks its range.
        return 13 - levelOffset[cardTypes[index]];
    }

    /**
     * The level the card reaches when the held count of cards is spent on upgrades.
     */
    public static int upgradedLevel(String key, int level, int count) {
        int index = getCardIndex(key);
        if (index < 0) return level;
        int max = getMaxLevel(index);
        // Each step spends upgradeCost[level - 1] and stops at the rarity's maximum, on a level
        // below 1, or when the count runs short; because the maximum is at most 13, level - 1
        // stays within the 12 costs. Example: a common at level 1 holding 7 cards pays 2 (level 2,
        // 5 left), then 4 (level 3, 1 left), and stops because 10 is more than 1, giving 3.
        while (level >= 1 && level < max && count >= upgradeCost[level - 1]) {
            count -= upgradeCost[level - 1];
            level++;
        }
        return level;
    }

    /**
     * A deck as the lists show it. mCard, mLevel and mIndex are parallel slot arrays that addCard
     * fills from slot 0 without gaps, and a null in mCard marks an empty slot, which isTrollDeck
     * and getDS rely on. The meaning of mSkill and mScore depends on the source: Player.prepare
     * stores wins and trophies there, Battle.getDeck trophies per deck-strength level and starting
     * trophies.
     */
    public static class Deck implements Serializable {
        public String mId;
        public String mTag;
        public String mName;
        public String mTitle;
        public String mImage;
        public int mScore;
        public int mBase;
        public int mSkill;
        public long mTimestamp;
        public String[] mCard = new String[8];
        public int[] mLevel = new int[8];
        public int[] mIndex = new int[8];
        public int mLike;
        public boolean mDuplicate;
        public float mElixir;
        public int mCrownsWon;
        public int mCrownsLost;
        public int mTrophyChange;
        private boolean mBattleLog;

        /**
         * Adds a card in the next free slot; unknown keys and a ninth card are skipped. The id is
         * the cards with their levels in table order, so the same deck gets the same id wherever
         * it comes from.
         */
        public void addCard(String key, int level) {
            int index = getCardIndex(key);
            int n = 0;
            while (n < 8 && mCard[n] != null) n++;
            if (index < 0 || n == 8) return;
            mCard[n] = key;
            mLevel[n] = level;
            mIndex[n] = index;
            // Running average: with n cards averaging a, the new mean is (a times n + cost) / (n +
            // 1), so costs 3 then 2 give 3 and then (3 + 2) / 2 = 2.5.
            mElixir = (mElixir * n + elixir[index]) / (n + 1);
            // The id is rebuilt from all held slots in card-table order, not slot order: adding
            // zap at level 11 and then archers at level 13 gives "archers:13;zap:11;". A key added
            // twice fills two slots and appears twice.
            StringBuilder id = new StringBuilder();
            for (int k = 0; k < cardKeys.length; k++) {
                for (int i = 0; i <= n; i++) {
                    if (mIndex[i] == k) id.append(cardKeys[k]).append(':').append(mLevel[i]).append(';');
                }
            }
            mId = id.toString();
        }

        /**
         * The player's tag: the row key "TAG-score" and a leading '#' are cut off.
         */
        public String getTag() {
            if (mTag == null) return null;
            // Examples: "#ABC-4200" gives "ABC", while "ABC-" and "ABC-x1" keep their dash because
            // the part after the last dash is empty or not all digits; a dash at position 0 is
            // never cut.
            String tag = mTag.startsWith("#") ? mTag.substring(1) : mTag;
            int dash = tag.lastIndexOf('-');
            if (dash > 0 && dash < tag.length() - 1 && tag.substring(dash + 1).matches("[0-9]+")) {
                tag = tag.substring(0, dash);
            }
            return tag;
        }

        public int getSkill() {
            return mSkill;
        }

        /**
         * Deck strength: the average card level on the common scale (rare +2, epic +5, legendary
         * +8), 0 without cards.
         */
        public float getDS() {
            int sum = 0;
            int n = 0;
            for (int i = 0; i < 8; i++) {
                if (mCard[i] == null) continue;
                // Each level is raised by its rarity's levelOffset: a common at 13 and a legendary
                // at 5 give (13 + 13) / 2 = 13.
                sum += mLevel[i] + levelOffset[cardTypes[mIndex[i]]];
                n++;
            }
            return (n == 0) ? 0.0f : (float) sum / n;
        }

        /**
         * A deck without eight known cards can't be shown or played.
         */
        public boolean isTrollDeck() {
            for (String card : mCard) {
                if (card == null) return true;
            }
            return false;
        }

        public boolean isBattleLogDeck() {
            return mBattleLog;
        }

        /**
         * Marks the deck as coming from a battle log; the trophy change and crowns lost come from
         * the caller, while mCrownsWon is left as it was.
         */
        public void setBattleLogDeck(int trophyChange, int crownsLost) {
            mBattleLog = true;
            mTrophyChange = trophyChange;
            mCrownsLost = crownsLost;
        }

        /**
         * Tournament entries are told apart only by the "tournament-" prefix of their tag.
         */
        public boolean isTournamentDeck() {
            return mTag != null && mTag.startsWith("tournament-");
        }

        /**
         * Challenge entries carry a base of 1000 or more, against 10 to 14 for the other top-deck
         * bases.
         */
        public boolean isChallengeDeck() {
            return mBase >= 1000;
        }

        /**
         * The game's card ids of the held slots in slot order, each followed by ';', the last one
         * included; both deck links append this list.
         */
        private String getCardIdList() {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                if (mCard[i] != null) ids.append(linkIds[mIndex[i]]).append(';');
            }
            return ids.toString();
        }

        public String getPelroFenLink() {
            return "https://cardservice.example/deck/?deck=" + getCardIdList();
        }

        public String getClashRoyaleLink() {
            return "https://link.clashroyale.com/deck/en?deck=" + getCardIdList();
        }
    }

    /**
     * A card as the service lists it: the game's id, its level and the count of cards held.
     */
    public static class Card {
        public int id;
        public int level;
        public int count;

        /**
         * The card's key, found by the game's card id.
         */
        public String getKey() {
            // A linear search of linkIds. An unknown id gives null, which addCard then skips,
            // because getCardIndex returns -1 for null.
            for (int k = 0; k < linkIds.length; k++) {
                if (linkIds[k] == id) return cardKeys[k];
            }
            return null;
        }
    }

    public static class ChestCycle {
        public int giant;
        public int epic;
        public int magical;
        public int superMagical;
        public int legendary;
    }

    public static class Season {
        public int bestTrophies;
        public int rank;
    }

    public static class LeagueStatistics {
        public Season currentSeason;
        public Season bestSeason;
    }

    /**
     * A player, or a top-deck entry whose base, wins and cards describe one deck; prepare must run
     * after parsing to build mDeck from those fields.
     */
    public static class Player {
        public String tag;
        public String name;
        public int trophies;
        public int bestTrophies;
        public int rank;
        /**
         * The base of a top-deck entry (10..14, 1000 for challenges), and its wins.
         */
        public int base;
        public int wins;
        public ChestCycle chestCycle;
        public LeagueStatistics leagueStatistics;
        public List<Card> cards;
        public ArrayList<Battle> battles;
        public Deck mDeck;

        /**
         * A top-deck entry (a base is set) holds its deck's cards: they become mDeck.
         */
        public void prepare() {
            // Without a positive base or a card list nothing happens, and mDeck keeps whatever
            // value it had.
            if (base <= 0 || cards == null) return;
            mDeck = new Deck();
            mDeck.mTag = tag;
            mDeck.mName = name;
            mDeck.mScore = trophies;
            mDeck.mSkill = wins;
            mDeck.mBase = base;
            // The deck is stamped with the current time in seconds, not with a time sent by the
            // service.
            mDeck.mTimestamp = System.currentTimeMillis() / 1000L;
            // addCard drops unknown cards and any card beyond the eighth, so an entry can yield an
            // incomplete (troll) deck.
            for (Card c : cards) mDeck.addCard(c.getKey(), c.level);
        }

        /**
         * Compares tags ignoring a leading '#' and case, so "#abc" equals "ABC"; a null on either
         * side never matches, not even two nulls.
         */
        public boolean equalsTag(String other) {
            if (tag == null || other == null) return false;
            return normalize(tag).equals(normalize(other));
        }

        private static String normalize(String tag) {
            // Locale.US keeps upper-casing independent of the device language, such as the Turkish
            // dotted i.
            return (tag.startsWith("#") ? tag.substring(1) : tag).toUpperCase(Locale.US);
        }
    }

    public static class PlayerWrapper {
        public Player player;

        /**
         * Lets a wrapped player be prepared the same way as a bare one; a missing player is
         * ignored.
         */
        public void prepare() {
            if (player != null) player.prepare();
        }

        public Player getPlayer() {
            return player;
        }
    }

    /**
     * One battle of a battle log; team and opponent are lists of participants, and only their
     * first entries decide winner.
     */
    public static class Battle {
        public String type;
        /**
         * UTC, as "20181015T093021.000Z".
         */
        public String battleTime;
        public List<Participant> team;
        public List<Participant> opponent;

        public static class Participant {
            public String tag;
            public String name;
            public int startingTrophies;
            public int trophyChange;
            public int crowns;
            public List<Card> cards;
        }

        public String type() {
            return type;
        }

        /**
         * The battle time in seconds, 0 when missing or unreadable.
         */
        public long getUtcTime() {
            try {
                // A new formatter is built on each call, so no formatter state is shared between
                // threads; a null or mismatched time makes parse throw, which the catch below
                // turns into 0.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Milliseconds are cut to whole seconds, the unit Player.prepare also uses for
                // Deck.mTimestamp.
                return format.parse(battleTime).getTime() / 1000L;
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * 1 when the team won, -1 when the opponent did, 0 for a draw, by crowns.
         */
        public int winner() {
            if (team == null || opponent == null || team.isEmpty() || opponent.isEmpty()) return 0;
            // Crowns 3 to 1 give signum(2) = 1; equal crowns give 0.
            return Integer.signum(team.get(0).crowns - opponent.get(0).crowns);
        }

        /**
         * The participant's deck in this battle; its skill is the trophies held per level of deck
         * strength.
         */
        public Deck getDeck(Participant participant) {
            if (participant == null || participant.cards == null) return null;
            Deck deck = new Deck();
            deck.mTag = participant.tag;
            deck.mName = participant.name;
            deck.mScore = participant.startingTrophies;
            deck.mTimestamp = getUtcTime();
            deck.mCrownsWon = participant.crowns;
            deck.mTrophyChange = participant.trophyChange;
            for (Card c : participant.cards) deck.addCard(c.getKey(), c.level);
            float ds = deck.getDS();
            // Example: 5000 starting trophies with a deck strength of 12.5 give a skill of 400; a
            // deck with no known cards has strength 0 and gets skill 0 instead of a division by
            // zero.
            deck.mSkill = (ds > 0) ? Math.round(participant.startingTrophies / ds) : 0;
            return deck;
        }
    }

    /**
     * One page of top decks: each entry is a Player whose prepare builds its deck, and seasont is
     * kept as sent.
     */
    public static class Top {
        public long seasont;
        public List<Player> decks;
    }

    /**
     * News as the service sends it: a title, a subtitle and items, each of which may carry links,
     * art and a list of decks.
     */
    public static class News {
        public String title;
        public String subtitle;
        public List<NewsItem> items;

        public static class NewsItem {
            public long id;
            public int type;
            public String title;
            public String subtitle;
            public String icon;
            public String image;
            public String imageTitle;
            public String imageIcon;
            public String number;
            public String label;
            public String url;
            public List<Deck> decks;
        }
    }
}
