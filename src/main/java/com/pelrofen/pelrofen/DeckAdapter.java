/*
 * Feeds a RecyclerView with one header row followed by deck rows that DeckDatabaseHelper returns
 * for the current mode. When a reference deck is given, that deck and a score-range row come
 * first. Loading starts only through setMode, which calls loadDecks: buildItems runs on a worker
 * thread and applyItems stores the result on the main thread, while the shared LoadingState tells
 * the header whether to show its spinner. The row layout id doubles as the view type, so
 * newViewHolder maps each layout straight to HeaderViewHolder, StatsViewHolder or DeckViewHolder.
 * The holders write preferences through PelroFenApp and then call back into the adapter's setMode,
 * items and lastMode to reload after the user changes a level, filter, favorite or player tag.
 */
package com.pelrofen.pelrofen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.pelrofen.deckbanditapp.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Position 0 is always the header. A position p above 0 shows items[p-1], so getItemCount is
 * items.size() + 1, and it drops to 1 while items is null.
 */
public class DeckAdapter extends RecyclerView.Adapter {

    /**
     * One instance lives as long as the adapter, and the header holder receives this same object
     * on every bind and reads loading at that moment. It starts true, so the header shows its
     * spinner until the first applyItems.
     */
    protected LoadingState loadingState = new LoadingState();

    /**
     * The mode selects the query DeckDatabaseHelper runs and the header variant; nothing loads
     * until setMode is called.
     */
    public DeckAdapter(int mode)
    {
        loadingState.loading = true;
        this.mode = mode;
    }

    /**
     * Deck-analysis constructor: mode 0 plus a reference deck, so buildItems puts this deck first,
     * then a ScoreRange row, then the other decks.
     */
    public DeckAdapter(ClashRoyale.Deck d)
    {
        deck = d;
        loadingState.loading = true;
        this.mode = 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because newViewHolder only returns BaseViewHolder subclasses.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    public BaseViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout resource id from getItemViewType, so it can be inflated as is;
        // attachToRoot false leaves attaching to the RecyclerView.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Both header layouts share HeaderViewHolder, which picks its content from the mode. Every
        // deck layout and empty_line fall to DeckViewHolder, whose bindItem returns early on a
        // null item.
        switch (viewType) {
            case R.layout.list_header:
            case R.layout.player_info:
                return new HeaderViewHolder(view, mode);
            case R.layout.deck_stats:
                return new StatsViewHolder(view, mode);
            default:
                return new DeckViewHolder(view, mode);
        }
    }


    /**
     * Shifts positions by one for the header. It returns null for position 0, for positions past
     * the end and while items is null. For example, with 3 items, positions 1 to 3 give items 0 to
     * 2 and position 4 gives null.
     */
    protected Object getItem(int position) {
        if (items != null)
        {
            if (position > 0 && position - 1 < items.size() ) {
                return items.get(position - 1);
            }
        }

        return null;
    }

    /**
     * The layout id doubles as the view type, so newViewHolder can inflate it directly. The
     * deck layout follows "ui.compact" (default 1) and "ui.text-only" (default 0). A null item
     * falls to empty_line.
     */
    @Override
    public int getItemViewType(int position) {
        // The header layout depends only on the mode: -1, 15, 16 and 1000 get player_info, and
        // every other mode, -3 included, gets list_header.
        if (position == 0)
        {
            return (mode == -1 || mode == 15 || mode == 16 || mode == 1000)?R.layout.player_info:R.layout.list_header;
        }

        Object o = getItem(position);
        // ScoreRange rows appear only when buildItems had a reference deck.
        if (o instanceof ScoreRange) {
            return R.layout.deck_stats;
        }else if (o instanceof ClashRoyale.Deck) {
            // The preferences are read on each call rather than cached. Compact 1 with text-only 1
            // gives deck_line_text, compact 1 otherwise gives deck_line, and any other compact
            // value gives deck_card.
            if (PelroFenApp.getInt("ui.compact", 1) == 1)
            {
                return (PelroFenApp.getInt("ui.text-only", 0) == 1)?R.layout.deck_line_text:R.layout.deck_line;
            }else {
                return R.layout.deck_card;
            }
        } else {
            return R.layout.empty_line;
        }
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        // While items is null only position 0 exists. The header always gets the LoadingState
        // here, and HeaderViewHolder.bindItem relies on that because it casts its argument to
        // LoadingState.
        if (items == null || position == 0) {
            holder.bindItem(loadingState, mode);
        } else {
            Object o = getItem(position);
            holder.bindItem(o, mode);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 loaded decks give 6 rows, and a null list leaves just the header.
        int count = (items != null)?items.size():0;
        // add one for the header item.
        count += 1;
        return count;
    }

    protected int mode;
    protected ClashRoyale.Deck deck;
    /**
     * Mode of the list last cleared by setMode. Calling setMode again with the same mode therefore
     * reloads in place without blanking the rows. The holders reset it to 0 so that the next
     * setMode with a non-zero mode clears the list first.
     */
    private int lastMode = 0;

    public final void setMode(int newMode)
    {
        // A negative current mode is kept, so newMode is ignored once the adapter is in a negative
        // mode. For example, from mode 12 setMode(13) switches to 13, but from -1 it stays -1 and
        // reloads -1.
        if (mode >= 0) mode = newMode;
        // On a change the list is emptied and the header spinner turns on before loading, so rows
        // of the previous mode are not shown meanwhile.
        if (mode != lastMode)
        {
            items = null;
            loadingState.loading = true;
            notifyDataSetChanged();
            lastMode = mode;
        }

        // This always reloads, even when the mode is unchanged; the old rows then stay visible
        // until applyItems replaces them.
        loadDecks();
    }

    /**
     * Null means not loaded yet or nothing found; otherwise it holds Deck and ScoreRange objects
     * in display order. Holders also set it to null directly before forcing a reload.
     */
    protected List<Object> items;

    /**
     * Rebinds every row, so rows take the layout of the current view settings.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    protected void loadDecks() {

        // doInBackground runs buildItems off the main thread, and onPostExecute runs applyItems on
        // the main thread, so items and the change notifications only change on the UI thread.
        // Each call starts a new task.
        AsyncTask<String, Void, List<Object>> loadTask = new AsyncTask<String, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(String[] params) {
                return buildItems(params[0]);
            }

            @Override
            protected void onPostExecute(List<Object> result) {
                applyItems(result);
            }
        };
        loadTask.execute("");
    }


    /**
     * Returns null when the query finds nothing; applyItems stores that null, leaving only the
     * header row.
     */
    protected List<Object> buildItems(String... params) {

        List<ClashRoyale.Deck> decks;

        // The query depends on the mode and on the reference deck, which is null when the adapter
        // was built with the mode constructor.
        decks = DeckDatabaseHelper.queryDecks(mode, deck);
        if (decks == null || decks.size() == 0) return null;

        List<Object> ret = new ArrayList<>();

        // With a reference deck the result is that deck, then a ScoreRange, then the remaining
        // decks in query order.
        if (deck != null) {
            int min = deck.mScore;
            int max = min;

            ret.add(deck);

            if (decks != null && decks.size() > 0) {

                // Walks backwards so that remove(i) only shifts elements that were already
                // visited.
                for (int i = decks.size() - 1; i >= 0; i--) {
                    ClashRoyale.Deck d = decks.get(i);
                    // Entries with the reference deck's tag are dropped and do not count toward
                    // the score range.
                    if (TextUtils.equals(d.mTag, deck.mTag)) {
                        decks.remove(i);
                    }else{
                        // min and max start at the reference score, and duplicates are counted
                        // before being removed. For example, reference 50 with others 40
                        // (duplicate) and 70 gives a range of 40 to 70, and only the 70 deck is
                        // listed.
                        if (d.mScore > max) max = d.mScore;
                        if (d.mScore < min) min = d.mScore;
                        if (d.mDuplicate)
                        {
                            decks.remove(i);
                        }
                    }
                }

                ret.add(new ScoreRange(min, max));
                ret.addAll(decks);
            }else{
                ret.add(new ScoreRange(min, max));
            }
        }else{
            ret.addAll(decks);
        }
        return ret;
    }

    protected void applyItems(List<Object> objects) {

        // Accepts null. It clears the loading flag that the header reads and rebinds every row,
        // header included.
        items = objects;
        loadingState.loading = false;
        notifyDataSetChanged();
    }

    /**
     * Stats row that shows the min and max of the ScoreRange built by buildItems.
     */
    public static class StatsViewHolder extends BaseViewHolder {
        TextView min;
        TextView max;

        public StatsViewHolder(ViewGroup itemView, int mode) {
            super(itemView, mode);
            this.min = itemView.findViewById(R.id.min);
            if (this.min != null) this.min.setTypeface(PelroFenApp.getRobotoBoldFont());
            this.max = itemView.findViewById(R.id.max);
            if (this.max != null) this.max.setTypeface(PelroFenApp.getRobotoBoldFont());
        }

        protected void bindItem(Object o, int mode)
        {
            // Any other object, such as null, leaves the text views unchanged.
            if (!(o instanceof ScoreRange)) return;
            ScoreRange range = (ScoreRange)o;
            if (min != null) min.setText("" + range.min);
            if (max != null) max.setText("" + range.max);
        }
    }

    /**
     * Common base so the adapter can bind any row through bindItem; the constructor's mode
     * argument is not kept here.
     */
    public static class BaseViewHolder extends ItemViewHolder {


        public BaseViewHolder(View itemView, int mode) {
            super(itemView);
        }

        /**
         * Does nothing by default; each row type overrides it to fill its own views.
         */
        protected void bindItem(Object o, int mode)
        {
        }
    }

    /**
     * Mutable flag holder shared by the adapter and the header, so later binds see updates without
     * the object being replaced.
     */
    protected static class LoadingState {
        boolean loading;
    }

    /**
     * One holder type serves every deck layout variant. Each view lookup may return null because
     * the variants hold different views, so each view is checked before use. Taps on any
     * registered view land in onClick.
     */
    public static class DeckViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView score;
        private TextView name;
        private TextView elixir;
        private TextView title;
        private Button playButton;
        private Button shareButton;
        private SimpleDraweeView videoView;
        private TextView deckText;
        private Button likeButton;
        private Button unlikeButton;
        private Button moreButton;
        /**
         * One slot per card; index i matches deck.mCard[i] and deck.mLevel[i].
         */
        private CardImageView[] cardImages = new CardImageView[8];
        /**
         * Mode at the last bind, replaced by deck.mBase when that is 1000 or more. It decides the
         * play button's visibility, whether the unlike menu item is offered, and the logged base.
         */
        private int base;
        /**
         * Deck currently bound; null for empty_line rows, which makes onClick ignore taps.
         */
        private ClashRoyale.Deck deck;

        DeckViewHolder(ViewGroup view, int base) {
            super(view, base);
            this.base = base;

            score = view.findViewById(R.id.score);
            if (score != null)
            {
                score.setTypeface(PelroFenApp.getRobotoBoldFont());
                // score and name are made clickable because onClick uses them to open a player
                // page for some deck kinds.
                score.setOnClickListener(this);
                score.setClickable(true);
                score.setEnabled(true);
            }
            name = view.findViewById(R.id.name);
            if (name != null)
            {
                name.setTypeface(PelroFenApp.getRobotoLightFont());
                name.setOnClickListener(this);
                name.setClickable(true);
                name.setEnabled(true);
            }
            elixir = view.findViewById(R.id.elixir);
            if (elixir != null) elixir.setTypeface(PelroFenApp.getRobotoLightFont());
            title = view.findViewById(R.id.title);
            deckText = view.findViewById(R.id.decktext);
            playButton = view.findViewById(R.id.play);
            if (playButton != null)
            {
                playButton.setOnClickListener(this);
                playButton.setTypeface(PelroFenApp.getMaterialIconsFont());
                playButton.setText("\uE039");
            }
            shareButton = view.findViewById(R.id.share);
            if (shareButton != null)
            {
                shareButton.setTypeface(PelroFenApp.getMaterialIconsFont());
                shareButton.setOnClickListener(this);
            }
            likeButton = view.findViewById(R.id.like);
            if (likeButton != null)
            {
                likeButton.setTypeface(PelroFenApp.getMaterialIconsFont());
                likeButton.setOnClickListener(this);
            }
            unlikeButton = view.findViewById(R.id.unlike);
            if (unlikeButton != null)
            {
                unlikeButton.setTypeface(PelroFenApp.getMaterialIconsFont());
                unlikeButton.setOnClickListener(this);
            }
            moreButton = view.findViewById(R.id.more);
            if (moreButton != null)
            {
                moreButton.setTypeface(PelroFenApp.getMaterialIconsFont());
                moreButton.setOnClickListener(this);
            }
            videoView = view.findViewById(R.id.video);
            if (videoView != null)
            {
                videoView.setOnClickListener(this);
            }

            cardImages[0] = view.findViewById(R.id.card1);
            cardImages[1] = view.findViewById(R.id.card2);
            cardImages[2] = view.findViewById(R.id.card3);
            cardImages[3] = view.findViewById(R.id.card4);
            cardImages[4] = view.findViewById(R.id.card5);
            cardImages[5] = view.findViewById(R.id.card6);
            cardImages[6] = view.findViewById(R.id.card7);
            cardImages[7] = view.findViewById(R.id.card8);
            // Taps on the row outside the specific views reach the last branch of onClick, which
            // opens deck analysis.
            view.setOnClickListener(this);
        }

        @Override
        protected void bindItem(Object o, int mode)
        {
            // A null item from an empty_line row casts without error and returns below, leaving
            // the views as they were.
            ClashRoyale.Deck d = (ClashRoyale.Deck)o;
            base = mode;
            deck = d;


            if (deck == null) return;

            // deck.mBase overrides the adapter mode only from 1000 up. For example, mode -1 with
            // mBase 1000 gives base 1000, which hides the play button.
            if (deck.mBase >= 1000) base = deck.mBase;

            if (score != null)
            {
                // Battle-log decks put mName in the score view and mScore in the name view, the
                // reverse of ordinary decks.
                if (deck.isBattleLogDeck()) {
                    score.setText(deck.mName);
                    // Primary color only when more crowns were won than lost; a tie such as 1-1
                    // gets the tertiary color.
                    if (deck.mCrownsWon > deck.mCrownsLost) {
                        score.setTextColor(score.getResources().getColor(android.R.color.primary_text_light));
                    } else {
                        score.setTextColor(score.getResources().getColor(android.R.color.tertiary_text_light));
                    }
                } else if (deck.isTournamentDeck()) {
                    score.setText(deck.mName);
                } else if (deck.isChallengeDeck()) {
                    score.setText("" + deck.getSkill() + " Wins");
                } else {
                    score.setText(String.valueOf(deck.mScore));
                }
            }

            if (elixir != null)
            {
                // Replacing ',' with '.' gives the same output in locales that write a decimal
                // comma; for example, 3.6 always shows as "3.6".
                String elixirString = String.format(Locale.getDefault(), "%.1f", deck.mElixir).replace(',', '.');

                float wl = deck.getDS();
                // A positive getDS value is prefixed with a slash; for example, 2.0 and 3.6 give
                // "2.0/3.6".
                if (wl > 0.0f)
                {
                    elixirString = String.format(Locale.getDefault(), "%.1f/", wl).replace(',', '.') + elixirString;
                }


                // mTimestamp is compared in seconds against currentTimeMillis()/1000. Under a day
                // the age is shown in hours (at least 1), under a week in days, and otherwise in
                // weeks. For example, 1800 s gives "1h", 259200 s gives "3d" and 1209600 s gives
                // "2w".
                if (deck.mTimestamp > 0) {
                    long ago = System.currentTimeMillis() / 1000L;
                    ago -= deck.mTimestamp;

                    if (ago < 60 * 60 * 24) {
                        long hours = ago / (60 * 60);
                        hours = Math.max(1, hours);
                        elixirString = "" + hours + "h  " + elixirString;
                    } else if (ago < 60 * 60 * 24 * 7) {
                        long days = ago / 24 / 60 / 60;
                        elixirString = "" + days + "d  " + elixirString;
                    } else {
                        long weeks = ago / 7 / 24 / 60 / 60;
                        elixirString = "" + weeks + "w  " + elixirString;
                    }
                }
                this.elixir.setText(elixirString);
            }

            if (name != null) {
                if (deck.isBattleLogDeck()) {
                    name.setText("" + deck.mScore);
                } else if (deck.isTournamentDeck()) {
                    name.setText("" + deck.mScore);
                } else if (deck.isChallengeDeck())
                {
                    name.setText("" + deck.mName + " " + deck.mScore);
                }else{
                    name.setText(deck.mName);
                }
            }
            if (title != null) title.setText(deck.mTitle);
            // Exactly one of like and unlike is shown, chosen by whether mLike is zero.
            if (likeButton != null) likeButton.setVisibility(deck.mLike == 0 ? View.VISIBLE : View.GONE);
            if (unlikeButton != null) unlikeButton.setVisibility(deck.mLike != 0 ? View.VISIBLE : View.GONE);
            // The play button only shows when base is -1.
            if (playButton != null) playButton.setVisibility(base == -1 ? View.VISIBLE : View.GONE);

            // mCard and mLevel must hold at least 8 entries each.
            for (int i = 0; i < 8; i++) {
                if (cardImages[i] != null) cardImages[i].setCard(deck.mCard[i], deck.mLevel[i]);
            }

            if (videoView != null)
            {
                // A null mImage leaves the image view untouched.
                if (deck.mImage != null)
                {
                    videoView.setImageURI(Uri.parse(deck.mImage));
                }
            }

            if (deckText != null)
            {

                // Each card becomes a badge made of two no-break spaces, the card text, a no-break
                // space with the level, and two more no-break spaces. The no-break spaces keep a
                // badge on one line, while the two plain spaces appended after the span let lines
                // wrap between badges.
                SpannableStringBuilder cardString = new SpannableStringBuilder();
                for (int i = 0; i < 8; i++)
                {
                    int idx = cardString.length();
                    cardString.append("\u00A0\u00A0")
                            .append(ClashRoyale.getCardText(deck.mCard[i]))
                            .append("\u00A0" + deck.mLevel[i])
                            .append("\u00A0\u00A0");

                    // The badge style comes from the cardTypes entry at mIndex[i]. With
                    // INCLUSIVE_EXCLUSIVE, text appended at the end, such as the following spaces,
                    // stays outside the span.
                    cardString.setSpan(new RoundedBadgeSpan(ClashRoyale.cardTypes[deck.mIndex[i]]), idx, cardString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    cardString.append("  ");
                }

                deckText.setText(cardString);
            }
        }

        /**
         * Direction comes from deck.mLike alone: 1 removes the favorite and any other value adds
         * it. Afterwards every row of the adapter is rebound.
         */
        private void toggleLike(ClashRoyale.Deck deck, boolean like)
        {
            if (deck.mLike == 1)
            {
                PelroFenApp.getDeckDatabase().removeFavorite(deck);

            }else {
                PelroFenApp.getDeckDatabase().addFavorite(deck);
            }
            findRecyclerAdapter().notifyDataSetChanged();
        }

        /**
         * Sends the deck's link as plain text through a chooser. Exceptions, such as no app to
         * handle it, are logged to Crashlytics rather than thrown.
         */
        private static void shareDeck(Context context, ClashRoyale.Deck deck)
        {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Deck");
                sendIntent.putExtra(Intent.EXTRA_TEXT, deck.getPelroFenLink());
                context.startActivity(Intent.createChooser(sendIntent, "Share Deck"));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        /**
         * Builds a deep link from each card's link id followed by ';', so 8 cards give 8 ids and a
         * trailing ';'. It first targets one named app component. If that start throws, the error
         * is logged and the same URL goes to any app that handles it, and a failure there is only
         * logged.
         */
        private static void playDeck(Context context, ClashRoyale.Deck deck)
        {
            String url = "https://link.clashroyale.com/deck/en?deck=";
            for (int i = 0; i < deck.mCard.length; i++)
            {
                // Card name, then card index, then link id.
                url += String.valueOf(ClashRoyale.linkIds[ClashRoyale.getCardIndex(deck.mCard[i])]) + ";";
            }

            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // With an explicit package and class, startActivity throws when that app is not
                // installed, which sends control to the fallback below.
                i.setClassName("com.supercell.clashroyale", "com.supercell.clashroyale.GameApp");
                context.startActivity(i);

                String source = "deck";
                if (deck.isBattleLogDeck())
                {
                    source = "log_deck";
                }else if (deck.isChallengeDeck())
                {
                    source = "challenge_deck";
                }

                // Logging comes after startActivity, so only a direct launch that started is
                // recorded; the logged value is the id list without the URL prefix.
                PelroFenApp.logSelectContent("play_deck", url.substring("https://link.clashroyale.com/deck/en?deck=".length()), source);
            }catch (Exception e)
            {
                Crashlytics.logException(e);

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri =  Uri.parse(url);
                    i.setData(uri);

                    context.startActivity(i);
                }catch (Throwable e2)
                {
                    Crashlytics.logException(e2);

                }
            }
        }

        @Override
        public void onClick(View v) {
            // Rows bound to a null item ignore every tap.
            if (deck == null) return;

            // The player page opens from whichever view shows mName: the score view for battle-log
            // decks, or the name view for decks that are neither battle-log, challenge nor troll
            // decks. All other taps continue below.
            if (((deck.isBattleLogDeck() && v == score) || ((!deck.isBattleLogDeck()&& !deck.isChallengeDeck() && !deck.isTrollDeck()) && v == name)) )
            {
                try {
                    PelroFenApp.logSelectContent("open_user", deck.getTag(), "base:" + base);

                    String url = "https://cardstats.example/player/" + deck.getTag() + "/info?vc=90";

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    v.getContext().startActivity(i);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // Returns so the same tap does not also open deck analysis.
                return;
            }

            if (v == likeButton || v == unlikeButton)
            {
                // Like and unlike both go to toggleLike, which takes its direction from
                // deck.mLike.
                toggleLike(deck, (deck.mLike == 0));
            }else if (v == playButton)
            {
                playDeck(v.getContext(), deck);
            }else if (v == shareButton)
            {
                shareDeck(v.getContext(), deck);
            }else if (v == videoView)
            {
                // taps on the video preview are ignored
            }else if (v == moreButton)
            {
                // Items are adjusted before the popup shows: the tag item is removed when the deck
                // has no tag, otherwise it is titled '#' plus the tag.
                final PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.inflate(R.menu.deckoptions);

                MenuItem item = popup.getMenu().findItem(R.id.deck_tag);
                if (item != null)
                {
                    if (deck.getTag() == null)
                    {
                        popup.getMenu().removeItem(R.id.deck_tag);
                    }else{
                        item.setTitle("#" + deck.getTag());
                    }
                }

                item = popup.getMenu().findItem(R.id.deck_unlike);
                if (item != null)
                {
                    // Unlike is offered only when base is -1 and the deck is currently liked.
                    if (base != -1 || deck.mLike == 0)
                    {
                        popup.getMenu().removeItem(R.id.deck_unlike);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        Context context = null;
                        try {
                            // The context comes from findRecyclerView. If that throws, the error
                            // is logged and the click is reported as not handled.
                            context = findRecyclerView().getContext();
                        }catch (Exception e)
                        {
                            PelroFenApp.logError("DBA", "DBA: onMenuItemClick getContext: " + e.getMessage(), e);
                        }
                        if (context == null) return false;

                        if (item.getItemId() == R.id.deck_share) {
                            shareDeck(context, deck);
                        } else if (item.getItemId() == R.id.deck_copylink) {
                            String copy = deck.getClashRoyaleLink();
                            PelroFenApp.copyToClipboard(copy, copy + " copied.");
                        } else if (item.getItemId() == R.id.deck_play) {
                            playDeck(context, deck);
                        } else if (item.getItemId() == R.id.deck_tag) {
                            PelroFenApp.copyToClipboard(deck.getTag(), deck.getTag() + " copied.");
                        } else if (item.getItemId() == R.id.deck_visit_player) {
                            try {
                                String url = "https://cardstats.example/player/" + deck.getTag() + "/info?vc=90";

                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(i);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        } else if (item.getItemId() == R.id.deck_unlike) {
                            toggleLike(deck, false);
                        } else {
                            // Other ids return false, so the popup treats the click as not
                            // handled.
                            return false;

                        }
                        return true;
                    }

                });

                popup.show();

            }else {
                // Every other tap opens MainActivity with the deck as the "deck" extra. That
                // includes the row itself, the elixir text, and score or name when they do not
                // open the player page.
                PelroFenApp.logSelectContent("deck_analysis", deck.mTag, null);
                Intent i = new Intent(v.getContext(), MainActivity.class);
                i.putExtra("deck", deck);
                v.getContext().startActivity(i);

            }
        }
    }

    public static class ScoreRange
    {
        int min;
        int max;
        public ScoreRange(int min, int max)
        {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Header row for all modes. bindItem chooses the content from its mode argument, while onClick
     * and some visibility choices use the mode captured at construction, which onClick itself
     * flips between 15 and 16.
     */
    public static class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener {
        /**
         * Index i here is the i used in onClick, standing for level base 10+i, challenge sort (0)
         * and type (2 to 4), or search slot 17+i.
         */
        private static int[] buttonIds = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 };
        private static int[] cardIds = { R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5 };

        TextView title;
        FloatingActionButton editTagButton;
        View buttonRow;
        View header;
        View cards;
        TextView helpText;
        TextView trophyText;
        View[] buttons = new View[buttonIds.length];

        private CardImageView[] cardImages = new CardImageView[cardIds.length];
        /**
         * Copied from the adapter mode when the holder is created; onClick flips it between 15 and
         * 16 before calling setMode.
         */
        int mode;
        float density, shadow;
        int activeColor, activeTextColor, accentColor, inactiveColor;
        ProgressBar progressBar;


        HeaderViewHolder(ViewGroup view, int mode) {
            super(view, mode);

            this.mode = mode;

            header = view.findViewById(R.id.header);
            cards = view.findViewById(R.id.cards);
            if (cards != null)
            {
                // Stays hidden until bindItem finds a loaded player while the holder's mode is -1.
                cards.setVisibility(View.GONE);
                for (int i = 0; i < cardIds.length; i++)
                {
                    cardImages[i] = view.findViewById(cardIds[i]);
                    if (cardImages[i] != null)
                    {
                        cardImages[i].mode = 2;
                    }
                }
            }

            buttonRow = view.findViewById(R.id.buttons);

            if (buttonRow != null) buttonRow.setVisibility(View.GONE);

            title = view.findViewById(R.id.title);
            if (title != null) title.setTypeface(PelroFenApp.getRobotoLightFont());
            helpText = view.findViewById(R.id.help);
            if (helpText != null) helpText.setTypeface(PelroFenApp.getRobotoLightFont());

            progressBar = view.findViewById(R.id.progressBar);
            if (progressBar != null)
            {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.GONE);
            }

            editTagButton = view.findViewById(R.id.editTag);
            if (editTagButton != null)
            {
                editTagButton.setImageBitmap(PelroFenApp.createTextBitmap("\uE3C9",
                        editTagButton.getResources().getDimensionPixelSize(R.dimen.fab_text_size),
                        view.getResources().getColor(R.color.textColorButtonAccent),
                        PelroFenApp.getMaterialIconsFont()));

                editTagButton.setOnClickListener(this);
            }

            trophyText = view.findViewById(R.id.score);
            if (trophyText != null) trophyText.setTypeface(PelroFenApp.getRobotoBoldFont());

            for (int i = 0; i < buttonIds.length; i++)
            {
                buttons[i] = view.findViewById(buttonIds[i]);
                if (buttons[i] != null) buttons[i].setOnClickListener(this);
            }

            // Elevations are in pixels: density equals 1 dp and shadow 4 dp. For example, density
            // 2.0 gives 2 px for plain buttons and 8 px for the highlighted one.
            density = view.getResources().getDisplayMetrics().density;
            shadow = density * 4.0f;
            activeColor = view.getResources().getColor(R.color.colorButtonWhite);
            accentColor = view.getResources().getColor(R.color.colorAccent);
            inactiveColor = 0xFF808080;
            activeTextColor = Color.WHITE;
        }

        @Override
        protected void bindItem(Object o, int mode)
        {
            // The adapter always passes its LoadingState at position 0, which this cast requires.
            LoadingState state = (LoadingState)o;
            if (progressBar != null)
            {
                progressBar.setVisibility((state.loading)?View.VISIBLE:View.GONE);
            }

            // Set visible again because holders are reused and modes 17 and above hide it.
            header.setVisibility(View.VISIBLE);

            if (mode == -1 || mode == -3 || mode == 15 || mode == 16)
            {
                ClashRoyale.Player player = PelroFenApp.getDeckDatabase().getCurrentPlayer();

                // Once the list has loaded, the spinner follows the database's own isLoading flag
                // instead.
                if (!state.loading) progressBar.setVisibility((PelroFenApp.getDeckDatabase().isLoading())?View.VISIBLE:View.GONE);

                // The loaded player is shown only when its tag matches the stored tag; otherwise
                // the tag itself or a prompt is shown.
                String tag = DeckDatabaseHelper.getPlayerTag();

                // Title taps go to onClick, which opens the stored player's page or else the
                // player menu.
                title.setOnClickListener(this);

                if (player != null && player.equalsTag(tag))
                {
                    // Player name followed by an icon glyph. Both spans end at length-1, so the
                    // trailing space keeps the normal font and size.
                    SpannableStringBuilder builder = new SpannableStringBuilder(player.name).append(" ");

                    int idx = builder.length();
                    builder.append("\uE895" + " ");
                    builder.setSpan(new StyledTypefaceSpan(PelroFenApp.getMaterialIconsFont(), accentColor),
                            idx,
                            builder.length() - 1,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    builder.setSpan(new RelativeSizeSpan(0.6f), idx, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    title.setText(builder);

                    // A matching player gets the plain tint and low elevation on the edit button;
                    // the other branch uses the accent tint and the 4 dp shadow.
                    editTagButton.setBackgroundTintList(ColorStateList.valueOf(activeColor));
                    ViewCompat.setElevation(editTagButton, density);

                    trophyText.setVisibility(View.VISIBLE);
                    trophyText.setText("" + player.trophies);

                    if (cards != null)
                    {
                        // The chest row shows only for the holder's mode -1, and each count is 0
                        // when chestCycle is null.
                        if (this.mode != -1) {
                            cards.setVisibility(View.GONE);
                        } else {
                            cards.setVisibility(View.VISIBLE);
                            cardImages[0].setCard("giant_chest", (player.chestCycle != null) ? player.chestCycle.giant : 0);
                            cardImages[1].setCard("epic_chest", (player.chestCycle != null) ? player.chestCycle.epic : 0);
                            cardImages[2].setCard("magical_chest", (player.chestCycle != null) ? player.chestCycle.magical : 0);
                            cardImages[3].setCard("super_magical_chest", (player.chestCycle != null) ? player.chestCycle.superMagical : 0);
                            cardImages[4].setCard("legendary_chest", (player.chestCycle != null) ? player.chestCycle.legendary : 0);
                        }
                    }

                }else {
                    trophyText.setVisibility(View.GONE);

                    // An empty tag shows a prompt. Otherwise "#TAG" is drawn at 0.8 size, followed
                    // by an icon at 0.6 size. For example, tag "ABC" builds "#ABC " with idx 5, so
                    // the 0.8 span covers indices 0 to 4, the text "#ABC".
                    if (TextUtils.isEmpty(tag))
                    {
                        title.setText("Player Tag");
                    }else {
                        SpannableStringBuilder builder = new SpannableStringBuilder("#").append(tag).append(" ");

                        int idx = builder.length();
                        builder.setSpan(new RelativeSizeSpan(0.8f), 0, idx - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        builder.append("\uE86A" + " ");
                        builder.setSpan(new StyledTypefaceSpan(PelroFenApp.getMaterialIconsFont(), accentColor),
                                idx,
                                builder.length() - 1,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        builder.setSpan(new RelativeSizeSpan(0.6f), idx, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        title.setText(builder);
                    }

                    editTagButton.setBackgroundTintList(ColorStateList.valueOf(accentColor));
                    ViewCompat.setElevation(editTagButton, shadow);
                    if (cards != null) cards.setVisibility(View.GONE);
                }

                if (buttonRow != null)
                {
                    // The button row is hidden for the holder's modes -1 and -3 and visible for 15
                    // and 16.
                    buttonRow.setVisibility(this.mode == -1 || this.mode == -3 ? View.GONE : View.VISIBLE);
                }

                if (buttons[0] instanceof SwitchCompat)
                {
                    if (this.mode == 15 || this.mode == 16)
                    {
                        SwitchCompat compat = (SwitchCompat) buttons[0];
                        // The switch follows the holder's mode: checked for 16, unchecked for 15.
                        compat.setChecked(this.mode == 16);
                    }
                }

            }else if (mode == 0)
            {
                // Mode 0 gets a title only, with every button hidden.
                title.setText("Deck Analysis");
                for (int i = 0; i < buttonIds.length; i++)
                {
                    buttons[i].setVisibility(View.GONE);
                }

            }else if (mode < 15)
            {
                // Remaining modes below 15, including negatives other than -1 and -3, get a level
                // picker. Buttons 0 to 4 stand for 10 to 14, with 14 labeled "MAX", and the button
                // whose value equals mode is highlighted; for example, mode 12 highlights the
                // third button.
                title.setText("Level ");

                if (buttons[0] instanceof FloatingActionButton) {

                    // n runs from 10 to 14 alongside i from 0 to 4.
                    for (int i = 0, n = 10; i < buttonIds.length; i++, n++) {

                        ((FloatingActionButton) buttons[i]).setImageBitmap(PelroFenApp.createTextBitmap(
                                (n == 14) ? "MAX" : (String.valueOf(n)),
                                buttons[i].getResources().getDimensionPixelSize(R.dimen.fab_text_size),
                                (n == mode) ? activeTextColor : inactiveColor,
                                PelroFenApp.getRobotoLightFont()));

                        ViewCompat.setElevation(buttons[i],(n == mode)?shadow:density);
                        ViewCompat.setBackgroundTintList(buttons[i], ColorStateList.valueOf((n == mode) ? accentColor : activeColor));

                    }
                }
            }else if (mode == 1000)
            {
                // Button 0 is a sort switch backed by "challenge-decks.sort", and buttons 2 to 4
                // choose the deck type stored in "challenge-decks.type" as 0 to 2.
                String[] deckTypes = { "Classic", "Grand", "Tournament" };
                if (title != null)
                {
                    title.setText("Challenge Decks");
                }
                if (buttonRow != null) {
                    buttonRow.setVisibility(View.VISIBLE);
                    TextView sortLabel = buttonRow.findViewById(R.id.button1text);
                    sortLabel.setText(" Sort by Win-Rate");
                }
                if (editTagButton != null)
                {
                    editTagButton.setVisibility(View.GONE);
                }
                if (trophyText != null)
                {
                    trophyText.setVisibility(View.GONE);
                }
                if (buttons[0] instanceof SwitchCompat)
                {
                    ((SwitchCompat) buttons[0]).setChecked(PelroFenApp.getInt("challenge-decks.sort", 0) == 1);
                }
                itemView.findViewById(R.id.options).setVisibility(View.VISIBLE);
                if (buttons[2] instanceof AppCompatButton) {
                    int dt = PelroFenApp.getInt("challenge-decks.type", 0);
                    for (int i = 0; i < deckTypes.length; i++){
                        ((AppCompatButton) buttons[2 + i]).setText(deckTypes[i]);
                        // The stored type dt highlights one of buttons 2 to 4 with the accent
                        // tint, shadow and white text; the others get the plain tint and grey
                        // text.
                        ViewCompat.setElevation(buttons[2 + i],(i == dt)?shadow:density);
                        ViewCompat.setBackgroundTintList(buttons[2 + i], ColorStateList.valueOf((i == dt) ? accentColor : activeColor));
                        ((AppCompatButton) buttons[2 + i]).setTextColor((i == dt) ? activeTextColor : inactiveColor);
                    }
                }


                if (buttons[2] != null) ((AppCompatButton) buttons[2]).setText("Classic");
                if (buttons[3] != null) ((AppCompatButton) buttons[3]).setText("Grand");
                if (buttons[4] != null) ((AppCompatButton) buttons[4]).setText("Tournament");
            }else if (mode >= 17){

                // Modes 17 and above (1000 is caught by the branch before) hide the header and
                // show the help text only while that mode's profile has no cards.
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }

                // Mode 17 checks profile 3, the one the profile dialog writes for it.
                if (!DeckDatabaseHelper.hasProfileCards(mode - 14))
                {
                    helpText.setVisibility(View.VISIBLE);
                    // deckCount is read at bind time, so the text shows whatever count
                    // DeckDatabaseHelper holds then.
                    helpText.setText(Html.fromHtml("Search for the best <b>winning</b> decks from the local database of <b>" + DeckDatabaseHelper.deckCount + "</b> games by selecting specific cards and levels ..."));
                }else{
                    helpText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // A title tap with a stored, non-blank tag opens that player's web page. Otherwise,
            // and for the edit button, the player menu opens, or the tag dialog when fewer than
            // two players are known.
            if (v == editTagButton || v == title)
            {
                if (v == title)
                {
                    String tag = DeckDatabaseHelper.getPlayerTag();

                    if (tag != null && tag.trim().length() > 0)
                    {
                        try {
                            PelroFenApp.logSelectContent("open_user", tag, "base:" + mode);

                            String url = "https://cardstats.example/api/redirect/?playerTag=" + tag + "&vc=90&t=1";

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            v.getContext().startActivity(i);
                        } catch (Exception e) {
                        }
                        // Returns even if starting the activity failed, so no menu opens for this
                        // tap.
                        return;
                    }
                }

                if (!showPlayerMenu(v)) askForTag(v.getContext());
                return;
            }

            // Buttons are matched by identity. Each handler writes a preference and then reloads
            // through setMode.
            for (int i = 0; i < buttons.length; i++) {
                if (v == buttons[i]) {
                    if (mode < 15) {
                        // For example, button 2 stores base 12 and loads mode 12.
                        int base = 10 + i;
                        PelroFenApp.putInt("base", base);

                        ((DeckAdapter) findRecyclerAdapter()).setMode(base);
                    } else if (mode == 15 || mode == 16) {
                        // Flips 15 and 16; "my-levels" stores 0 for 15 and 1 for 16.
                        mode = (mode == 16)?15:16;

                        PelroFenApp.putInt("my-levels", (mode == 15) ? 0 : 1);

                        ((DeckAdapter) findRecyclerAdapter()).setMode(mode);

                    } else if (mode == 1000) { // challenge decks
                        // Button 0 toggles the sort between 0 and 1, buttons 2 to 4 store type 0
                        // to 2, and button 1 only reloads.
                        if (i == 0) {
                            PelroFenApp.putInt("challenge-decks.sort", (PelroFenApp.getInt("challenge-decks.sort", 0) == 0) ? 1 : 0);
                        } else if (i >= 2 && i < 5){
                            PelroFenApp.putInt("challenge-decks.type", (i - 2));
                        }
                        ((DeckAdapter) findRecyclerAdapter()).setMode(mode);
                    }else{
                        // "search" holds the selected slot. Tapping the selected slot again opens
                        // ProfileDialogFragment with base 17+i, while tapping another slot stores
                        // it and switches to mode 17+i. For example, with slot 1 already selected,
                        // tapping it again opens the dialog with base 18.
                        if (PelroFenApp.getInt("search", 0) == i)
                        {
                            ProfileDialogFragment alert = new ProfileDialogFragment();

                            Bundle args = new Bundle();
                            args.putInt("base", 17 + i);


                            alert.setArguments(args);
                            // The cast requires the view's context to be an AppCompatActivity.
                            alert.show(((android.support.v7.app.AppCompatActivity)v.getContext()).getSupportFragmentManager(), "ProfileDialogFragment");
                        }else {
                            PelroFenApp.putInt("search", i);

                            ((DeckAdapter) findRecyclerAdapter()).setMode(17 + i);
                        }
                    }
                }
            }


        }

        private boolean showPlayerMenu(View v)
        {
            ArrayList<ClashRoyale.Player> players = PelroFenApp.getDeckDatabase().getPlayerHistory();
            // With fewer than two known players no popup is built, and onClick falls back to the
            // tag dialog.
            if (players == null || players.size() < 2) return false;

            final PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.inflate(R.menu.player_history);

            // History players fill the five fixed menu slots in order. Slots beyond the list size
            // are removed, and players beyond the fifth are not listed.
            int[] playerIds = new int[] { R.id.player1, R.id.player2, R.id.player3, R.id.player4, R.id.player5 };
            for (int i = 0; i < playerIds.length; i++)
            {
                MenuItem item = popup.getMenu().findItem(playerIds[i]);
                if (item != null)
                {
                    if (i >= players.size())
                    {
                        popup.getMenu().removeItem(playerIds[i]);
                    }else {
                        // Each slot is titled with the player's name and, in parentheses, the tag.
                        item.setTitle(players.get(i).name + " (" + players.get(i).tag + ")");
                    }
                }
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Context context = null;
                    try {
                        context = findRecyclerView().getContext();
                    }catch (Exception e)
                    {
                        PelroFenApp.logError("DBA", "DBA: onMenuItemClick getContext: " + e.getMessage(), e);
                    }
                    // Without a context the click is reported as not handled.
                    if (context == null) return false;

                    if (item.getItemId() == R.id.add_player) {

                        // The add-player item opens the tag dialog instead of switching players.
                        askForTag(context);

                        return true;
                    }
                    for (int i = 0; i < playerIds.length; i++)
                    {
                        if (playerIds[i] == item.getItemId())
                        {
                            // The new player becomes current before anything reloads. lastMode is
                            // reset and items cleared, so setMode with the holder's non-zero mode
                            // empties the list and shows the spinner while the data loads.
                            PelroFenApp.getDeckDatabase().setCurrentPlayer(players.get(i));
                            ((DeckAdapter)findRecyclerAdapter()).lastMode = 0; //force recreation
                            PelroFenApp.getDeckDatabase().loadCurrentPlayer(true);

                            ((DeckAdapter) findRecyclerAdapter()).items = null;
                            findRecyclerAdapter().notifyDataSetChanged();

                            ((DeckAdapter) findRecyclerAdapter()).setMode(mode);

                            return true;
                        }
                    }

                    return false;

                }
            });

            popup.show();

            return true;
        }

        private void askForTag(final Context context)
        {
            // A null context does nothing.
            if (context == null) return;

            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);

            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tag, null);

            final EditText tagField = dialogView.findViewById(R.id.tag);
            // Prefills the stored tag with the cursor at its end; a failure placing the cursor is
            // logged, and the dialog still opens.
            tagField.setText(DeckDatabaseHelper.getPlayerTag());

            try{
                Editable text = tagField.getText();
                tagField.setSelection(text != null ? text.length() : 0);
            }catch (Exception e)
            {
                PelroFenApp.logError("DBA", "askForTag.setSelection FAILED: " + e.getMessage(), e);
            }

            // Typed text is forced to upper case and capped at 15 characters.
            tagField.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(15)});

            alertDialogBuilder.setTitle("Enter Your Player Tag");
            alertDialogBuilder.setView(dialogView);

            alertDialogBuilder.setPositiveButton("LOAD", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty field clears the stored tag and rebinds. Otherwise one leading '#'
                    // is stripped and the rest is trimmed and upper-cased, and a tag that ends up
                    // empty is ignored; for example, "#2PQ " becomes "2PQ".
                    String tag = tagField.getText().toString();
                    if (TextUtils.isEmpty(tag)) {
                        PelroFenApp.putString("player-tag", "");

                        findRecyclerAdapter().notifyDataSetChanged();
                        return;
                    }
                    if (tag.startsWith("#")) {
                        tag = tag.substring(1);
                    }

                    tag = tag.trim().toUpperCase(Locale.getDefault());
                    if (TextUtils.isEmpty(tag)) {
                        return;
                    }
                    // Stores the tag, resets lastMode, asks the database to load the player and
                    // rebinds rows. setMode is not called here, so this handler does not requery
                    // the deck list.
                    PelroFenApp.putString("player-tag", tag);
                    ((DeckAdapter)findRecyclerAdapter()).lastMode = 0; //force recreation
                    PelroFenApp.getDeckDatabase().loadCurrentPlayer(true);

                    findRecyclerAdapter().notifyDataSetChanged();

                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            final android.support.v7.app.AlertDialog dialog = alertDialogBuilder.create();

            // Once the dialog is visible it shows the soft keyboard and focuses the tag field.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager)tagField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(tagField, InputMethodManager.SHOW_IMPLICIT);
                    tagField.requestFocus();
                }
            });

            // Optional extra button in dialog_tag. It cleans the tag the same way as LOAD, except
            // that an empty field is ignored instead of clearing the stored tag. After saving it
            // also opens a web page whose query carries the tag, then closes the dialog.
            AppCompatButton button = dialogView.findViewById(R.id.starfire);
            if (button != null)
            {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = tagField.getText().toString();
                        if (TextUtils.isEmpty(tag)) {
                            return;
                        }
                        if (tag.startsWith("#")) {
                            tag = tag.substring(1);
                        }

                        tag = tag.trim().toUpperCase(Locale.getDefault());
                        if (TextUtils.isEmpty(tag)) {
                            return;
                        }
                        PelroFenApp.putString("player-tag", tag);
                        ((DeckAdapter)findRecyclerAdapter()).lastMode = 0; //force recreation
                        PelroFenApp.getDeckDatabase().loadCurrentPlayer(true);

                        findRecyclerAdapter().notifyDataSetChanged();
                        try {

                            Context context = v.getContext();

                            String url = "https://cardstats.example/api/starfire.games/tool/card-stats?replacements=%7B%22playerTag%22%3A%22" + tag + "%22%7D";
                            // A failure to open the page is swallowed, and the dialog is still
                            // dismissed below.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }catch (Exception e)
                        {
                        }
                    // Dismissed by hand because this button is not one of the dialog's own
                    // buttons, which close the dialog automatically.
                    try {
                                dialog.dismiss();
                    }catch (Exception e)
                            {
                            }
                    }
                });
            }

            dialog.show();

        }
    }
}
