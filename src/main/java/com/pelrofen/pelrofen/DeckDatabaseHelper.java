/*
 * Keeps a local SQLite table of decks, with one integer column per card holding its level, and
 * answers deck queries for the UI from it. On first run the table is filled from a gzip asset of
 * SQL statements, and later it is topped up from a remote service. Network calls pass a per-key
 * throttle, run on PelroFenApp.execute, write to the table or to preferences, and then post a
 * StatusEvent on the default EventBus. The current player, the recent-player history and the
 * favorite decks live in memory and are mirrored as JSON in preferences. The player's card levels
 * become card-level profiles 1 and 2, which queryDecks filters by.
 */
package com.pelrofen.pelrofen;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

public class DeckDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Gson type used by getFavorites to read the stored favorite list back as List<Deck>.
	 */
	public static final Type deckListType = new com.google.gson.reflect.TypeToken<List<ClashRoyale.Deck>>() {
	}.getType();
	/**
	 * Shown until updateDeckCounts replaces them with counts from the table; they are static, so
	 * every instance shares the last values.
	 */
	public static long deckCount = 50000, recentDeckCount = 20000, starterDeckCount = 0;
	/**
	 * Keyed by tag with any leading "#" removed and upper-cased; entries are only added or
	 * replaced here, never removed.
	 */
	private static ConcurrentHashMap<String, ClashRoyale.Player> playerCache = new ConcurrentHashMap<String, ClashRoyale.Player>();
	/**
	 * Per-key rate limiter; each request kind uses its own key prefix plus its parameters, so
	 * different parameters get separate windows.
	 */
	private final ApiQuota throttle = new ApiQuota(0L);
	/**
	 * True from the moment loadPlayer queues a request until that background task ends, whether it
	 * succeeds or fails.
	 */
	private final AtomicBoolean isLoadingFlag = new AtomicBoolean(false);
	/**
	 * Keyed by mId; getFavorites fills it lazily from preferences when it is empty.
	 */
	private final ConcurrentHashMap<String, ClashRoyale.Deck> favoriteDecks = new ConcurrentHashMap<String, ClashRoyale.Deck>();
	/**
	 * Set by a network load, by restoring stored JSON, or by setCurrentPlayer; it is read and
	 * written from background tasks as well as callers.
	 */
	private ClashRoyale.Player currentPlayer;

	/**
	 * Epoch seconds, compared against the deck timestamp column; fetchTopDecks only ever raises
	 * the stored value.
	 */
	public static long getSeasonStart() {
		return PelroFenApp.getLong("_season_t", 1533566884);
	}

	public static String getPlayerTag() {
		// Null when no player tag has been stored yet.
		return PelroFenApp.getString("player-tag", null);
	}

	public DeckDatabaseHelper(Context context) {
		// Changing the version number 83 makes onUpgrade or onDowngrade drop and recreate the deck
		// table and reset "db.init", so the asset import runs again.
		super(context, "decks.db", null, 83);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setWalEnabled(true);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setWalEnabled(true);
		}
		// The helper-level switch above needs Jelly Bean, while the per-connection call works from
		// Honeycomb, so both are tried.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			enableWal(db);
		}
		// These indexes back the score ordering, the base ranges and the timestamp filters used by
		// queryDecks. IF NOT EXISTS makes repeat opens cheap, and each index has its own try so
		// one failure does not skip the rest.
		try {
			db.execSQL("CREATE INDEX IF NOT EXISTS deck_score_idx ON deck(score)");
		} catch (Exception ie) {
			PelroFenApp.logError("ABC1", "ABC1: ERROR: " + ie.getMessage(), ie);
		}
		try {
			db.execSQL("CREATE INDEX IF NOT EXISTS deck_base_idx ON deck(base)");
		} catch (Exception ie) {
			PelroFenApp.logError("DBA", "DBA: ERROR: " + ie.getMessage(), ie);
		}
		try {
			db.execSQL("CREATE INDEX IF NOT EXISTS deck_timestamp_idx ON deck(timestamp)");
		} catch (Exception ie) {
			PelroFenApp.logError("DBA", "DBA: ERROR: " + ie.getMessage(), ie);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setWalEnabled(boolean enabled) {
		setWriteAheadLoggingEnabled(enabled);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableWal(SQLiteDatabase db) {
		db.enableWriteAheadLogging();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Every column after skill is named after a card key. saveDeck writes card keys
			// directly as column names, and queryDecks treats any integer column whose name passes
			// isCardKey as a card level. A new card therefore needs a column here and a version
			// change.
			db.execSQL("CREATE TABLE IF NOT EXISTS deck (tag TEXT PRIMARY KEY, score INTEGER, name TEXT, clan TEXT, timestamp INTEGER, season INTEGER, base INTEGER, ds INTEGER, skill INTEGER, archers INTEGER,arrows INTEGER,baby_dragon INTEGER,balloon INTEGER,bandit INTEGER,barbarian_hut INTEGER,barbarians INTEGER,bats INTEGER,battle_ram INTEGER,bomb_tower INTEGER,bomber INTEGER,bowler INTEGER,cannon INTEGER,cannon_cart INTEGER,clone INTEGER,dark_prince INTEGER,dart_goblin INTEGER,electro_wizard INTEGER,elite_barbarians INTEGER,elixir_collector INTEGER,executioner INTEGER,fire_spirits INTEGER,fireball INTEGER,flying_machine INTEGER,freeze INTEGER,furnace INTEGER,giant INTEGER,giant_skeleton INTEGER,goblin_barrel INTEGER,goblin_gang INTEGER,goblin_hut INTEGER,goblins INTEGER,golem INTEGER,graveyard INTEGER,guards INTEGER,heal INTEGER,hog_rider INTEGER,ice_golem INTEGER,ice_spirit INTEGER,ice_wizard INTEGER,inferno_dragon INTEGER,inferno_tower INTEGER,knight INTEGER,lava_hound INTEGER,lightning INTEGER,lumberjack INTEGER,mega_knight INTEGER,mega_minion INTEGER,miner INTEGER,mini_pekka INTEGER,minion_horde INTEGER,minions INTEGER,mirror INTEGER,mortar INTEGER,musketeer INTEGER,night_witch INTEGER,pekka INTEGER,poison INTEGER,prince INTEGER,princess INTEGER,rage INTEGER,rocket INTEGER,royal_giant INTEGER,skeleton_army INTEGER,skeleton_barrel INTEGER,skeletons INTEGER,sparky INTEGER,spear_goblins INTEGER,tesla INTEGER,the_log INTEGER,three_musketeers INTEGER,tombstone INTEGER,tornado INTEGER,valkyrie INTEGER,witch INTEGER,wizard INTEGER,x_bow INTEGER,zap INTEGER,zappies INTEGER,hunter INTEGER,ghost INTEGER,magic_archer INTEGER,barbarian_barrel INTEGER,rascals INTEGER,giant_snowball INTEGER,royal_hogs INTEGER,royal_recruits INTEGER,goblin_giant INTEGER,electro_dragon INTEGER,wall_breakers INTEGER,earthquake INTEGER,goblin_cage INTEGER,fisherman INTEGER,ram_rider INTEGER,elixir_golem INTEGER,battle_healer INTEGER,firecracker INTEGER)");
		} catch (Exception ie) {
			PelroFenApp.logError("ABC1", "ABC1: ERROR: " + ie.getMessage(), ie);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		try {
			// There is no migration: all stored rows, fetched ones included, are discarded.
			// Setting db.init to 0 makes the next import toast "Creating Database".
			db.execSQL("DROP TABLE IF EXISTS deck");
			PelroFenApp.putInt("db.init", 0);
		} catch (Exception ie) {
			PelroFenApp.logError("ABC1", "ABC1: ERROR: " + ie.getMessage(), ie);
		}
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
		// A downgrade rebuilds the table the same way instead of failing.
		onUpgrade(db, oldVer, newVer);
	}

	void initialize(Context context) {
		importDecks(context, false);
		// importDecks returns early without counting when the table is already filled, so the
		// counts are refreshed here as well.
		updateDeckCounts();
	}

	private void importDecks(Context context, boolean force) {
		// The import is skipped only when an earlier import set the marker to 90 and the table has
		// rows; if the count query throws, the import runs anyway.
		if (!force && PelroFenApp.getInt("db.init", 0) >= 90) {
			try {
				long dbCount = DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM deck", null);
				if (dbCount > 0) return;
			} catch (Exception ie) {
				PelroFenApp.logError("ABC1", "ABC1: ERROR: " + ie.getMessage(), ie);
			}
		}
		EventBus.getDefault().post(new StatusEvent(0));
		if (PelroFenApp.getInt("db.init", 0) == 0) {
			Toaster.show("Creating Database ...");
		} else {
			Toaster.show("Updating Database ...");
		}
		SQLiteDatabase database;
		try {
			database = getWritableDatabase();
		} catch (Exception ie) {
			PelroFenApp.logError("DBA", "DBA: error opening DB!!! " + ie.getMessage(), ie);
			return;
		}
		if (database == null) return;
		// A non-exclusive transaction lets readers keep using the WAL database while rows go in.
		database.beginTransactionNonExclusive();

		try {
			InputStream inputStream = context.getAssets().open("decks.dbz");
			InputStream gzipStream = new GZIPInputStream(inputStream);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gzipStream));
			// Starting at 9000 makes the first commit come after 1002 statements (9000 + 1002 =
			// 10002 > 10001). After that, count restarts at 0, so each later commit follows 10002
			// statements.
			int count = 9000;
			for (; ; ) {
				String line = bufferedReader.readLine();
				if (line == null) break;
				// Lines shorter than 10 characters after trimming are skipped.
				if (line.trim().length() < 10) continue;
				try {
					// INSERT OR IGNORE keeps any row whose tag already exists, such as a deck
					// fetched from the service, instead of failing on the primary key.
					line = line.replace("INSERT ", "INSERT OR IGNORE ");
					database.execSQL(line);
					count++;
					// commit in batches so progress can be reported
					if (count > 10001) {
						count = 0;
						database.setTransactionSuccessful();
						database.endTransaction();
						EventBus.getDefault().post(new StatusEvent(1));
						database.beginTransactionNonExclusive();
					}
				} catch (Exception ie2) {
					// A failing statement is logged and skipped, and the import goes on with the
					// next line.
					PelroFenApp.logError("DBA", "DBA: " + line + " ERROR: " + ie2.getMessage(), ie2);
				}
			}
			bufferedReader.close();
		} catch (Exception ie) {
			PelroFenApp.logError("ABC1", "ABC1: ERROR: " + ie.getMessage(), ie);
		}
		// The last open batch is committed and the marker set even after a read error, so rows
		// inserted so far stay, and the next start skips the import if the table is not empty.
		database.setTransactionSuccessful();
		database.endTransaction();
		PelroFenApp.putInt("db.init", 90);
		EventBus.getDefault().post(new StatusEvent(2));
		updateDeckCounts();
	}

	/**
	 * Counts rows by the base values written by the asset and by saveDeck; the recent count keeps
	 * only rows stamped at or after the season start. StatusEvent 2 is posted so views redraw.
	 */
	private void updateDeckCounts() {
		try {
			deckCount = DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM deck WHERE base > 5", null);
			recentDeckCount = DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM deck WHERE base > 5 AND timestamp >= " + getSeasonStart(), null);
			starterDeckCount = DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM deck WHERE base = 1", null);
			Log.d("ABC1", "ABC1: decks: " + deckCount + " " + recentDeckCount + " " + starterDeckCount);
			EventBus.getDefault().post(new StatusEvent(2));
		} catch (Exception ie) {
			PelroFenApp.logError("ABC1", "ABC1: ERROR: " + ie.getMessage(), ie);
		}
	}

	/**
	 * Key mixed into the request hash by fetchTopDecks, fetchNews and loadPlayer.
	 */
	private static String getSigningSecret() {
		return "SIGNING_SECRET_PLACEHOLDER";
	}

	/**
	 * The card service's address, from the "service.base" setting.
	 */
	private static String getServiceBase() {
		// Endpoint names are appended directly to this value, so it needs a trailing slash.
		return PelroFenApp.getString("service.base", "https://cardservice.example/api/");
	}

	private static String getTopDecksUrl() {
		return getServiceBase() + "top/";
	}

	public static String getNewsUrl() {
		return getServiceBase() + "news/";
	}

	public static String getPlayerUrl() {
		return getServiceBase() + "player/";
	}

	/**
	 * Whether the card-level profile holds any card.
	 */
	public static boolean hasProfileCards(int profile) {
		// Profile levels are stored as preferences named "profile.<profile>.<card index>", indexed
		// like cardKeys; a level above 0 means the card is held.
		for (int k = 0; k < ClashRoyale.cardKeys.length; k++) {
			if (PelroFenApp.getInt("profile." + profile + "." + k, 0) > 0) return true;
		}
		return false;
	}

	/**
	 * Profile 0 asks the service for its top list. A positive profile sends one "&<key>=<level>"
	 * pair per held card, for example two held cards at levels 9 and 11 give two pairs. A profile
	 * holding nothing sends no request.
	 */
	private void fetchDecksForProfile(int profile) {
		if (!PelroFenApp.isOnline()) {
			return;
		}
		String filter = "";
		if (profile > 0) {
			for (int k = 0; k < ClashRoyale.cardKeys.length; k++) {
				if (PelroFenApp.getInt("profile." + profile + "." + k, 0) > 0) {
					filter += "&" + ClashRoyale.cardKeys[k] + "=" + PelroFenApp.getInt("profile." + profile + "." + k, 0);
				}
			}
			if (filter.length() == 0) return;
		} else {
			filter = "&top";
		}
		fetchTopDecks(filter);
	}

	private static okhttp3.OkHttpClient createHttpClient() {
		return new okhttp3.OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
	}

	/**
	 * The filter is also the throttle key suffix, so an identical filter is requested at most once
	 * per 9 minutes.
	 */
	private void fetchTopDecks(String filter) {
		if (TextUtils.isEmpty(filter)) return;
		if (!PelroFenApp.isOnline() || !throttle.consume("top-" + filter, 9 * 60 * 1000)) {
			return;
		}
		// The hash is the current epoch seconds as 8 upper-case hex digits, followed by the md5 of
		// the signing key plus those digits, all upper-cased; for example, 255 seconds gives the
		// prefix "000000FF".
		long ts = System.currentTimeMillis() / 1000L;
		String str = String.format(Locale.US, "%08X", ts);
		str += PelroFenApp.md5(getSigningSecret() + str);
		final String url = getTopDecksUrl() + "?v=5&h=" + str.toUpperCase() + "&vc=90" + filter;
		// The HTTP call runs on a background task; the throttle slot has already been taken even
		// if the request then fails.
		PelroFenApp.execute(new Runnable() {
			@Override
			public void run() {
				try {
					okhttp3.Request req = new okhttp3.Request.Builder().url(url).build();
					okhttp3.OkHttpClient client = createHttpClient();
					okhttp3.Response res = client.newCall(req).execute();
					// A non-200 reply is dropped without a message.
					if (res.code() != 200) {
						res.close();
						return;
					}
					String jsonString = res.body().string();
					Log.d("ABC1", "ABC1: top = " + jsonString);
					ClashRoyale.Top top = new com.google.gson.Gson().fromJson(jsonString, ClashRoyale.Top.class);
					if (top != null && top.decks != null && top.decks.size() > 0) {
						// All rows from one reply share a transaction. An exception from prepare
						// or from the delete skips setTransactionSuccessful, so endTransaction
						// rolls the whole batch back; saveDeck catches its own errors.
						getWritableDatabase().beginTransactionNonExclusive();
						try {
							boolean deleted = false;
							if (top.seasont > PelroFenApp.getLong("_season_t", 0)) {
								PelroFenApp.putLong("_season_t", top.seasont);
							}
							for (ClashRoyale.Player p : top.decks) {
								p.prepare();
								// Rows with base 1000 are replaced as a set. The first base-1000
								// deck in a reply clears the old ones once, and a reply without
								// any leaves them untouched.
								if (!deleted && p.base == 1000) {
									deleted = true;
									getWritableDatabase().execSQL("DELETE FROM deck WHERE base = 1000");
								}
								// Each player's base value is copied onto the deck row, and
								// queryDecks uses it to choose which list shows the deck.
								saveDeck(p.mDeck, p.base);
							}
							getWritableDatabase().setTransactionSuccessful();
						} finally {
							getWritableDatabase().endTransaction();
						}
						EventBus.getDefault().post(new StatusEvent(2));
					}
				} catch (Exception ie) {
					PelroFenApp.logError("DBA", "DBA: error " + ie.getMessage(), ie);
				}
			}
		});
	}

	/**
	 * Throttled per uri for one hour. A reply with at least one item is stored as JSON under
	 * "news.<uri>", while an empty or failed reply keeps the previously stored copy.
	 */
	public void fetchNews(String uri) {
		if (TextUtils.isEmpty(uri)) return;
		if (!PelroFenApp.isOnline() || !throttle.consume("news-" + uri, 60 * 60 * 1000)) {
			return;
		}
		long ts = System.currentTimeMillis() / 1000L;
		String str = String.format(Locale.US, "%08X", ts);
		str += PelroFenApp.md5(getSigningSecret() + str);
		// The uri goes into a query parameter, so it is URL-encoded.
		final String url = getNewsUrl() + "?v=5&h=" + str.toUpperCase() + "&vc=90&uri=" + URLEncoder.encode(uri);
		PelroFenApp.execute(new Runnable() {
			@Override
			public void run() {
				try {
					okhttp3.Request req = new okhttp3.Request.Builder().url(url).build();
					okhttp3.OkHttpClient client = createHttpClient();
					okhttp3.Response res = client.newCall(req).execute();
					if (res.code() != 200) {
						res.close();
						return;
					}
					ClashRoyale.News news = new com.google.gson.Gson().fromJson(res.body().charStream(), ClashRoyale.News.class);
					if (news != null && news.items != null && news.items.size() > 0) {
						PelroFenApp.putString("news." + uri, new com.google.gson.Gson().toJson(news));
						EventBus.getDefault().post(new StatusEvent(2));
					}
				} catch (Exception ie) {
					PelroFenApp.logError("DBA", "DBA: error " + ie.getMessage(), ie);
				}
			}
		});
	}


	/**
	 * When currentPlayer is true, the result replaces the current player, its profiles and its
	 * history entry; otherwise it is only cached. consume is evaluated before forced, so a forced
	 * call still goes through the throttle check for its key.
	 */
	public void loadPlayer(String tag, final boolean currentPlayer, boolean forced) {
		if (TextUtils.isEmpty(tag)) return;
		if (!PelroFenApp.isOnline()) return;
		final long throttleTime = !PelroFenApp.isOnline() ? 60 : (15 * 60);
		if (!throttle.consume("loadP-" + tag, throttleTime * 1000) && !forced) {
			return;
		}

		long ts = System.currentTimeMillis() / 1000L;
		String str = String.format(Locale.US, "%08X", ts);
		str += PelroFenApp.md5(getSigningSecret() + str);
		final String url = getPlayerUrl() + "?v=3&h=" + str.toUpperCase() + "&vc=90&refresh=1&tag=" + tag;
		// Set before the task is queued, so isLoading is already true when this method returns.
		isLoadingFlag.set(true);

		PelroFenApp.execute(new Runnable() {
			@Override
			public void run() {
				try {
					loadPlayerData();
				} catch (Exception ie) {
					Toaster.show("Loading Player failed (-1)");
					PelroFenApp.logError("DBA", "DBA: error " + ie.getMessage(), ie);
				}
				// Cleared after both success and failure.
				isLoadingFlag.set(false);
			}

			private void loadPlayerData() throws Exception {
				okhttp3.Request req = new okhttp3.Request.Builder().url(url).build();
				okhttp3.OkHttpClient client = createHttpClient();
				okhttp3.Response res = client.newCall(req).execute();
				int statusCode = res.code();

				if (statusCode != 200) {
					Toaster.show("Loading Player failed (" + statusCode + ")");
					res.close();
					return;
				}
				// A 200 reply can still carry this header. Any value other than "200" is shown as
				// a warning toast, but the body is still used.
				String err = res.header("X-PelroFen-API-Error");
				if (err != null && !"200".equals(err)) {
					Toaster.show("Cached Player only! (" + err + ")");
				}
				ClashRoyale.PlayerWrapper playerWrapper = new com.google.gson.Gson().fromJson(res.body().charStream(), ClashRoyale.PlayerWrapper.class);
				// getPlayer may return null; in that case nothing is stored, but the change event
				// is still posted.
				playerWrapper.prepare();
				ClashRoyale.Player p = playerWrapper.getPlayer();
				if (p != null) {
					if (currentPlayer) {
						updatePlayer(p);
						Toaster.show("Player data updated ...");
					} else {
						cachePlayer(p);
					}
				}
				EventBus.getDefault().post(new StatusEvent(2));
			}
		});
	}

	/**
	 * The row key is the deck tag, "-", then the score; for example, tag "T" with score 5400 gives
	 * "T-5400". The same cards with a new score add a row, and the same score replaces the row. ds
	 * is stored in tenths and truncated, so getDS() 3.57 is stored as 35. mBase is also set on the
	 * passed deck object.
	 */
	private void saveDeck(ClashRoyale.Deck deck, int base) {
		if (deck == null) return;
		deck.mBase = base;
		String id = deck.getTag() + "-" + deck.mScore;
		String insert = "INSERT OR REPLACE INTO deck (tag,score,name,base,timestamp,skill,ds";
		String values = ") VALUES (" + DatabaseUtils.sqlEscapeString(id) + "," + deck.mScore + "," + DatabaseUtils.sqlEscapeString(deck.mName) + "," + base + "," + deck.mTimestamp + "," + deck.getSkill() + "," + ((int) (deck.getDS() * 10.0));
		// Card keys become column names and levels become values. One unknown or null card among
		// the eight logs an error and skips the whole deck.
		for (int k = 0; k < 8; k++) {
			if (deck.mCard[k] == null || !ClashRoyale.isCardKey(deck.mCard[k])) {
				PelroFenApp.logError("DBA", "DBA: add top ERROR: unknown card " + deck.mCard[k], null);
				return;
			}
			insert = insert + "," + deck.mCard[k];
			values = values + "," + deck.mLevel[k];
		}
		insert = insert + values + ")";
		try {
			getWritableDatabase().execSQL(insert);
		} catch (Exception ie) {
			PelroFenApp.logError("DBA", "DBA: add top ERROR: " + ie.getMessage(), ie);
		}
	}

	public ClashRoyale.Player getCurrentPlayer() {
		return currentPlayer;
	}

	/**
	 * Changes the passed player's tag in place, for example "#abc" becomes "ABC", so later lookups
	 * by either form match.
	 */
	public static void cachePlayer(ClashRoyale.Player player) {
		if (player == null || TextUtils.isEmpty(player.tag)) return;
		if (player.tag.startsWith("#")) player.tag = player.tag.substring(1);
		player.tag = player.tag.toUpperCase();
		if (!TextUtils.isEmpty(player.tag)) playerCache.put(player.tag, player);
	}

	public static ClashRoyale.Player getCachedPlayer(String tag) {
		if (TextUtils.isEmpty(tag)) return null;
		// Uses the same normalisation as cachePlayer, so "#abc" and "ABC" find the same entry.
		if (tag.startsWith("#")) tag = tag.substring(1);
		tag = tag.toUpperCase();
		return playerCache.get(tag);
	}

	public boolean isLoading() {
		return isLoadingFlag.get();
	}

	/**
	 * With no stored tag, this clears the current player and posts a change. Otherwise the first
	 * call restores the player from stored JSON, and then a network refresh is requested when
	 * online.
	 */
	void loadCurrentPlayer(boolean forced) {
		String tag = getPlayerTag();

		if (TextUtils.isEmpty(tag)) {
			currentPlayer = null;
			isLoadingFlag.set(false);
			EventBus.getDefault().post(new StatusEvent(2));
			return;
		}
		if (currentPlayer == null) {
			// Only the local copy of the tag loses its "#"; the stored tag is unchanged.
			if (tag.startsWith("#")) tag = tag.substring(1);
			ClashRoyale.Player p = null;
			try {
				String json = PelroFenApp.getString("player", "");
				if (!TextUtils.isEmpty(json)) {
					p = new com.google.gson.Gson().fromJson(json, ClashRoyale.Player.class);
				}
			} catch (Exception ie) {
				PelroFenApp.logError("ABC1", "ABC1: ERROR: " + ie.getMessage(), ie);
			}
			if (p != null) {
				p.prepare();
				currentPlayer = p;
				cachePlayer(p);
				EventBus.getDefault().post(new StatusEvent(2));
			}
		}
		if (!PelroFenApp.isOnline()) return;
		loadPlayer(tag, true, forced);
	}

	/**
	 * Orders decks by highest score first; getFavorites uses it.
	 */
	private static final Comparator<ClashRoyale.Deck> deckScoreComparator = new Comparator<ClashRoyale.Deck>() {
		@Override
		public int compare(ClashRoyale.Deck fst, ClashRoyale.Deck snd) {
			return snd.mScore - fst.mScore;
		}
	};

	/**
	 * Orders battles newest first, comparing times truncated to whole minutes, so 125 and 170 both
	 * become 120 and compare equal.
	 */
	private static final Comparator<ClashRoyale.Battle> battleTimeComparator = new Comparator<ClashRoyale.Battle>() {
		@Override
		public int compare(ClashRoyale.Battle fst, ClashRoyale.Battle snd) {
			long ta = (fst.getUtcTime() / 60) * 60;
			long tb = (snd.getUtcTime() / 60) * 60;
			if (ta > tb) return -1;
			if (ta < tb) return 1;
			return 0;
		}
	};

	private void updatePlayer(ClashRoyale.Player player) {
		if (player == null || TextUtils.isEmpty(player.tag)) return;
		player.prepare();
		// Merges only when the new data belongs to the same tag as the current player; a different
		// player replaces the current one outright.
		if (currentPlayer != null && TextUtils.equals(currentPlayer.tag, player.tag)) {
			if (player.battles == null || player.battles.size() == 0) {
				// A reply with no battles keeps the previous list.
				player.battles = currentPlayer.battles;
			} else if (currentPlayer.battles != null && currentPlayer.battles.size() > 0) {
				// The old battles are appended and the list is sorted newest first. The backward
				// loop then removes non-PvP entries and any entry whose exact time equals the one
				// before it, so a battle fetched twice keeps one copy. Index 0 is not checked, and
				// the list is capped at 1000 entries.
				for (ClashRoyale.Battle b : currentPlayer.battles) player.battles.add(b);
				Collections.sort(player.battles, battleTimeComparator);
				for (int k = player.battles.size() - 1; k >= 1; k--) {
					if (!"PvP".equals(player.battles.get(k).type())) {
						player.battles.remove(k);
						continue;
					}
					if (player.battles.get(k).getUtcTime() == player.battles.get(k - 1).getUtcTime())
						player.battles.remove(k);
				}
				while (player.battles.size() > 1000) player.battles.remove(1000);
			}
		}

		currentPlayer = player;
		cachePlayer(player);
		applyProfileLevels(player);

		if (player != null && player.battles != null) {
			String tag = player.tag;
			if (tag != null && tag.startsWith("#")) {
				tag = tag.substring(1);
			}
			if (tag != null) {
				tag = tag.toUpperCase(Locale.getDefault());
			}
			ArrayList<ClashRoyale.Battle> battles = player.battles;
			// Walking backwards means removing index k does not shift entries not yet visited. A
			// PvP battle is kept only with exactly one tagged player per side, one of whom
			// contains the player's normalised tag. A decided battle stores the winner's deck with
			// base 0: a positive winner() means team, a negative one means opponent, and 0 is
			// skipped.
			for (int k = battles.size() - 1; k >= 0; k--) {
				ClashRoyale.Battle b = battles.get(k);
				if ("PvP".equals(b.type())) {
					if (b.team == null || b.team.size() != 1 || b.opponent == null || b.opponent.size() != 1 || b.team.get(0).tag == null || b.opponent.get(0).tag == null) {
						battles.remove(k);
						continue;
					}
					if (!b.team.get(0).tag.toUpperCase(Locale.getDefault()).contains(tag) && !b.opponent.get(0).tag.toUpperCase(Locale.getDefault()).contains(tag)) {
						battles.remove(k);
						continue;
					}
					int w = b.winner();
					if (w == 0) continue;
					ClashRoyale.Deck deck = b.getDeck(((w > 0) ? b.team : b.opponent).get(0));
					if (deck != null) saveDeck(deck, 0);
				}
			}
		}

		// Saved after merging and filtering, so the next loadCurrentPlayer restores this exact
		// list.
		PelroFenApp.putString("player-tag", player.tag);
		PelroFenApp.putString("player", new com.google.gson.Gson().toJson(player));
		addToPlayerHistory(player);
	}

	/**
	 * Profile 1 gets each card's current level, and profile 2 gets the level from upgradedLevel
	 * using the card count. Every entry is reset first, so cards the player no longer reports drop
	 * to 0, and cards with an unknown index are skipped. An empty card list leaves both profiles
	 * as they were.
	 */
	private void applyProfileLevels(ClashRoyale.Player player) {
		if (player == null || player.cards == null || player.cards.size() <= 0) {
			return;
		}
		for (int k = 0; k < ClashRoyale.cardKeys.length; k++) {
			PelroFenApp.putInt("profile.1." + k, 0);
			PelroFenApp.putInt("profile.2." + k, 0);
		}
		for (ClashRoyale.Card c : player.cards) {
			int idx = ClashRoyale.getCardIndex(c.getKey());
			if (idx >= 0) {
				PelroFenApp.putInt("profile.1." + idx, c.level);
				PelroFenApp.putInt("profile.2." + idx, ClashRoyale.upgradedLevel(c.getKey(), c.level, c.count));
			}
		}
		EventBus.getDefault().post(new StatusEvent(2));
	}

	/**
	 * Unlike updatePlayer, this does no battle merge, cache entry, deck saving or history update.
	 */
	public void setCurrentPlayer(ClashRoyale.Player player) {
		if (player == null) return;
		currentPlayer = player;
		PelroFenApp.putString("player-tag", player.tag);
		PelroFenApp.putString("player", new com.google.gson.Gson().toJson(player));
		applyProfileLevels(currentPlayer);
	}

	/**
	 * Removes any entry with the same tag and puts the player at the front, keeping at most 5. The
	 * break right after the removal stops iterating the changed list.
	 */
	public void addToPlayerHistory(ClashRoyale.Player player) {
		if (player == null) return;
		ArrayList<ClashRoyale.Player> history = getPlayerHistory();
		if (history == null) history = new ArrayList<ClashRoyale.Player>();
		for (ClashRoyale.Player p : history) {
			if (p.equalsTag(player.tag)) {
				history.remove(p);
				break;
			}
		}
		history.add(0, player);
		while (history.size() > 5) history.remove(5);
		savePlayerHistory(history);
	}

	public void savePlayerHistory(ArrayList<ClashRoyale.Player> players) {
		// getPlayerHistory may then return null, which addToPlayerHistory replaces with a new
		// list.
		if (players == null || players.size() == 0) {
			PelroFenApp.putString("player-history", "");
			return;
		}
		PelroFenApp.putString("player-history", new com.google.gson.Gson().toJson(players));
	}

	public ArrayList<ClashRoyale.Player> getPlayerHistory() {
		ArrayList<ClashRoyale.Player> history = null;
		try {
			String s = PelroFenApp.getString("player-history", "");
			history = new com.google.gson.Gson().fromJson(s, ClashRoyale.playerListType);
		} catch (Exception ie) {
			PelroFenApp.logError("ABC1", "getHistory FAILED: " + ie.getMessage(), ie);
		}
		return history;
	}

	/**
	 * mLike mirrors membership on the deck object itself; saveFavorites then stores the whole map
	 * in the background.
	 */
	public void addFavorite(ClashRoyale.Deck deck) {
		if (deck == null || TextUtils.isEmpty(deck.mId)) return;
		deck.mLike = 1;
		favoriteDecks.put(deck.mId, deck);
		saveFavorites();
	}

	public void removeFavorite(ClashRoyale.Deck deck) {
		if (deck == null || TextUtils.isEmpty(deck.mId)) return;
		deck.mLike = 0;
		favoriteDecks.remove(deck.mId);
		saveFavorites();
	}

	/**
	 * Returns an int rather than a boolean because queryDecks assigns it directly to Deck.mLike.
	 */
	public int isFavorite(String id) {
		return (id != null && favoriteDecks.containsKey(id)) ? 1 : 0;
	}

	public void saveFavorites() {
		// Writes a snapshot of the map values on a background task, in map order; getFavorites
		// sorts when reading.
		PelroFenApp.execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<ClashRoyale.Deck> decks = new ArrayList<ClashRoyale.Deck>();
					if (favoriteDecks.size() > 0) decks.addAll(favoriteDecks.values());
					PelroFenApp.putString("favorite-decks", new com.google.gson.Gson().toJson(decks));
				} catch (Exception ie) {
					PelroFenApp.logError("ABC1", "ABC1: saveFavoriteDecks ERROR: " + ie.getMessage(), ie);
				}
			}
		});
	}

	public List<ClashRoyale.Deck> getFavorites() {
		// Preferences are read only while the map is empty. The method returns null when there are
		// no favorites, otherwise a new list sorted by score.
		if (favoriteDecks.size() == 0) {
			String s = PelroFenApp.getString("favorite-decks", null);
			if (s != null) {
				try {
					List<ClashRoyale.Deck> list = new com.google.gson.Gson().fromJson(s, deckListType);
					for (ClashRoyale.Deck d : list) {
						favoriteDecks.put(d.mId, d);
					}
				} catch (Exception ie) {
					PelroFenApp.logError("ABC1", "ABC1: getFavoriteDecks ERROR: " + ie.getMessage(), ie);
				}
			}
		}
		if (favoriteDecks.size() == 0) {
			return null;
		}
		List<ClashRoyale.Deck> list = new ArrayList<ClashRoyale.Deck>();
		for (ClashRoyale.Deck d : favoriteDecks.values()) {
			list.add(d);
		}
		Collections.sort(list, deckScoreComparator);
		return list;
	}

	/**
	 * The mode is chosen in order. A non-null refDeck gives decks containing all its cards; a
	 * negative profile gives favorites; 15 to 99 gives decks buildable from profile (profile -
	 * 14); 1000 gives base-1000 decks; any other value gives base in profile-1..profile. Each mode
	 * also queues a throttled fetch, so later calls see new rows. The result holds at most 200
	 * decks, or null when none are found.
	 */
	static List<ClashRoyale.Deck> queryDecks(int profile, ClashRoyale.Deck refDeck) {
		DeckDatabaseHelper dh = PelroFenApp.getDeckDatabase();
		if (dh == null) return null;
		String deckFilter = "";
		if (refDeck != null) {
			String names = "";
			for (int k = 0; k < refDeck.mCard.length; k++) {
				if (refDeck.mCard[k] == null || !ClashRoyale.isCardKey(refDeck.mCard[k])) {
					PelroFenApp.logError("ABC1", "ABC1: unknown card " + refDeck.mCard[k], null);
					return null;
				}
				deckFilter = deckFilter + " AND " + refDeck.mCard[k] + " > 0";
				// Every card is requested from the service at level 13 in the fetch filter.
				names += "&" + refDeck.mCard[k] + "=13";
			}
			// Drops the leading " AND ", so " AND a > 0 AND b > 0" becomes "(a > 0 AND b > 0)".
			deckFilter = "(" + deckFilter.substring(" AND ".length()) + ")";
			dh.fetchTopDecks(names);
		} else if (profile < 0) {
			List<ClashRoyale.Deck> list = dh.getFavorites();
			return (list == null) ? new ArrayList<ClashRoyale.Deck>() : list;
		}

		ArrayList<ClashRoyale.Deck> list = new ArrayList<ClashRoyale.Deck>();
		// Epoch seconds 48 hours before now. Season setting 2 uses the later of this and the
		// season start, and setting 1 uses the season start alone.
		long cutoff = (System.currentTimeMillis() / 1000) - (48 * 60 * 60);

		try {
			SQLiteDatabase db;
			Cursor cursor;
			int cardsInProfile = 0;
			int season = PelroFenApp.getInt("season", 0);
			if (deckFilter.length() > 0) {
				if (season == 1) {
					deckFilter = "timestamp > " + getSeasonStart() + " AND " + deckFilter;
				} else if (season == 2) {
					deckFilter = "timestamp > " + Math.max(getSeasonStart(), cutoff) + " AND " + deckFilter;
				}
				db = dh.getReadableDatabase();
				String sql = "SELECT * FROM DECK WHERE base < 1000 AND " + deckFilter + " ORDER BY score DESC";
				cursor = db.rawQuery(sql, null);
				// The value 8 marks the refDeck path, so that later duplicates there are flagged
				// instead of dropped.
				cardsInProfile = 8;
			} else if (profile > 14 && profile < 100) {
				// 15 maps to profile 1 and 16 to profile 2.
				profile -= 14;
				deckFilter = "";
				if (season == 1) {
					deckFilter = "WHERE timestamp > " + getSeasonStart();
				} else if (season == 2) {
					deckFilter = "WHERE timestamp > " + Math.max(getSeasonStart(), cutoff);
				}
				for (int k = 0; k < ClashRoyale.cardKeys.length; k++) {
					if (PelroFenApp.getInt("profile." + profile + "." + k, 0) > 0) cardsInProfile++;
				}
				if (cardsInProfile == 0) {
					return null;
				}
				dh.fetchDecksForProfile(profile);
				deckFilter += (deckFilter.length() == 0) ? "WHERE " : " AND ";
				deckFilter += " base < 1000 ";
				for (int k = 0; k < ClashRoyale.cardKeys.length; k++) {
					int c = PelroFenApp.getInt("profile." + profile + "." + k, 0);
					// With more than 8 held cards, every card column must be at most its profile
					// level or NULL, so the deck may use only held cards. With 8 or fewer, every
					// held card must be present at or below its level. For example, a profile of 3
					// cards matches decks that include all 3.
					if (c > 0 || cardsInProfile > 8) {
						deckFilter = deckFilter + ((deckFilter.length() == 0) ? "WHERE " : " AND ");
						if (cardsInProfile > 8) {
							deckFilter = deckFilter + "(" + ClashRoyale.cardKeys[k] + " <= " + c + " OR " + ClashRoyale.cardKeys[k] + " IS NULL)";
						} else {
							deckFilter = deckFilter + "(" + ClashRoyale.cardKeys[k] + " <= " + c + " AND " + ClashRoyale.cardKeys[k] + " > 0)";
						}
					}
				}
				db = dh.getReadableDatabase();
				String sql = "SELECT * FROM DECK " + deckFilter + " ORDER BY score DESC LIMIT 400";
				cursor = db.rawQuery(sql, null);
			} else {
				if (season == 1) {
					deckFilter = "AND timestamp > " + getSeasonStart();
				} else if (season == 2) {
					deckFilter = "AND timestamp > " + Math.max(getSeasonStart(), cutoff);
				} else {
					deckFilter = "";
				}
				if (profile == 1000) {
					// Sort setting 0 orders by skill then ds, both descending, and any other value
					// orders by ds alone. Type 1 selects grand, type 2 tournament, and any other
					// value classic, by tag prefix.
					String chdSort = PelroFenApp.getInt("challenge-decks.sort", 0) == 0 ? "skill DESC,ds " : "ds";
					String order;
					switch (PelroFenApp.getInt("challenge-decks.type", 0)) {
						default:
							order = "tag LIKE 'classic-%' AND";
							break;
						case 1:
							order = "tag LIKE 'grand-%' AND";
							break;
						case 2:
							order = "tag LIKE 'tournament-%' AND";
							break;
					}
					dh.fetchTopDecks("&base=1000");
					db = dh.getReadableDatabase();
					String sql = "SELECT * FROM deck WHERE " + order + " base = 1000 ORDER BY " + chdSort + " DESC LIMIT 400";
					cursor = db.rawQuery(sql, null);
				} else {
					dh.fetchDecksForProfile(0);
					db = dh.getReadableDatabase();
					// For example, profile 5 selects base 4 to 5, and profile 0 selects base -1 to
					// 0, which includes decks saved from the player's battles.
					String sql = "SELECT * FROM deck WHERE base >= " + (profile - 1) + " AND base <= " + profile + " " + deckFilter + " ORDER BY score DESC LIMIT 400";
					cursor = db.rawQuery(sql, null);
				}
			}
			String[] columns = cursor.getColumnNames();
			HashSet<String> dupes = new HashSet<String>();
			// Columns are read by name and stored type. NULL card columns are skipped, and each
			// integer card column is added to the deck and appended to a tag of card names in
			// column order. Rows are read until the list holds 200 decks.
			while (cursor.moveToNext() && list.size() < 200) {
				ClashRoyale.Deck deck = new ClashRoyale.Deck();
				String tag = "";
				for (int k = 0; k < columns.length; k++) {
					int type = cursor.getType(k);
					if (type == Cursor.FIELD_TYPE_INTEGER) {
						if (ClashRoyale.isCardKey(columns[k])) {
							int count = cursor.getInt(k);
							deck.addCard(columns[k], count);
							tag += columns[k] + ";";
						} else if ("score".equals(columns[k])) {
							deck.mScore = cursor.getInt(k);
						} else if ("base".equals(columns[k])) {
							deck.mBase = cursor.getInt(k);
						} else if ("skill".equals(columns[k])) {
							deck.mSkill = cursor.getInt(k);
						} else if ("timestamp".equals(columns[k])) {
							deck.mTimestamp = cursor.getInt(k);
						}
					} else if (type == Cursor.FIELD_TYPE_STRING) {
						if ("name".equals(columns[k])) {
							deck.mName = cursor.getString(k);
						} else if ("tag".equals(columns[k])) {
							deck.mTag = cursor.getString(k);
						}
					}
				}
				// Rows rejected by isTrollDeck are skipped and do not count towards the 200.
				if (deck.isTrollDeck()) continue;
				// On the refDeck path, repeats of the same deck tag are kept but marked
				// mDuplicate. On the other paths, a repeated card set is dropped, so only the
				// highest-scored copy appears.
				if (cardsInProfile == 8) {
					tag = deck.getTag();
					if (dupes.contains(tag)) {
						deck.mDuplicate = true;
					}
				} else if (dupes.contains(tag)) {
					continue;
				}
				dupes.add(tag);
				deck.mLike = dh.isFavorite(deck.mId);
				list.add(deck);
			}
			cursor.close();
		} catch (Exception ie) {
			PelroFenApp.logError("ABC1", "ABC1: " + ie.getMessage(), ie);
		}
		// Returns null rather than an empty list when nothing matched or the query failed.
		return (list.size() <= 0) ? null : list;
	}

	/**
	 * Posted on the default EventBus. State 2 follows every change to decks, news, the player or
	 * the profiles, and also follows each successful updateDeckCounts.
	 */
	public static class StatusEvent {
		// 0 = import started, 1 = import batch committed, 2 = data changed
		public final int state;

		public StatusEvent(int s) {
			state = s;
		}
	}
}
