/*
 * Shows a player's profile header and battle log. loadDecks uses the current player when no tag
 * was given and the cached player for the tag otherwise, turns each one-against-one PvP battle
 * into a result row followed by both decks, and puts a season summary row in front.
 * getItemViewType gives position 0 and every result row the player_info layout, and bindViewHolder
 * fills it as the profile header or as a VICTORY, LOSS or DRAW banner. The loading flag set in the
 * constructor is cleared when loadDecks ends.
 */
package com.pelrofen.pelrofen;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.deckbanditapp.R;

import java.util.ArrayList;
import java.util.Locale;

public class PlayerAdapter extends DeckAdapter {
    /**
     * Player read by the last loadDecks; while it is null, position 0 is not bound.
     */
    private ClashRoyale.Player player;
    /**
     * Empty or null selects the current player in loadDecks.
     */
    private String playerTag;

    public PlayerAdapter(String playerTag) {
        super(-3);
        this.playerTag = playerTag;
        loadingState.loading = true;
    }

    @Override
    public int getItemViewType(int position) {
        final int type;
        if (position == 0 || getItem(position) instanceof BattleResultItem) {
            type = R.layout.player_info;
        } else {
            type = super.getItemViewType(position);
        }
        return type;
    }

    @Override
    public void bindViewHolder(BaseViewHolder viewHolder, int position) {
        if (position == 0) {
            // Without a player or a HeaderViewHolder nothing is bound at position 0, not even the
            // superclass's part.
            if (player != null && viewHolder instanceof HeaderViewHolder) {
                super.bindViewHolder(viewHolder, position);

                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                headerViewHolder.editTagButton.setVisibility(View.GONE);
                headerViewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        headerViewHolder.title.getResources().getDimensionPixelSize(R.dimen.header_text_size));
                headerViewHolder.trophyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        headerViewHolder.trophyText.getResources().getDimensionPixelSize(R.dimen.header_text_size));
                // A positive rank replaces the name in the title; for example, rank 12 shows "Rank
                // #12".
                if (player.rank > 0) {
                    headerViewHolder.title.setText("Rank #" + player.rank);
                } else {
                    headerViewHolder.title.setText(player.name);
                }

                headerViewHolder.buttonRow.setVisibility(View.VISIBLE);
                headerViewHolder.buttons[0].setVisibility(View.GONE);
                // Made of an optional season part plus the personal best; for example, season best
                // 5200 at rank 0, best 6000 and best-season rank 150 give "Season High: 5200 /
                // Personal Best: 6000 #150".
                String text = "";
                if (player.leagueStatistics != null && player.leagueStatistics.currentSeason != null) {
                    text = "Season High: " + player.leagueStatistics.currentSeason.bestTrophies;
                    if (player.leagueStatistics.currentSeason.rank > 0) {
                        text += " (#" + player.leagueStatistics.currentSeason.rank + ")";
                    }
                    text += " / ";
                }
                text += "Personal Best: " + player.bestTrophies;
                if (player.leagueStatistics != null && player.leagueStatistics.bestSeason != null) {
                    if (player.leagueStatistics.bestSeason.rank > 0) {
                        text += " #" + player.leagueStatistics.bestSeason.rank;
                    }
                }

                ((TextView) headerViewHolder.buttonRow.findViewById(R.id.button1text)).setText(text);
                ((TextView) headerViewHolder.buttonRow.findViewById(R.id.button1text)).setGravity(Gravity.RIGHT);
            }
        } else {
            Object item = getItem(position);
            // Result rows share the player_info layout with the header, so the header part is
            // shown again and the button row hidden, because a recycled holder may carry either
            // look.
            if (item instanceof BattleResultItem && viewHolder instanceof HeaderViewHolder) {
                viewHolder.itemView.findViewById(R.id.header).setVisibility(View.VISIBLE);
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                BattleResultItem battleResultItem = (BattleResultItem) item;
                headerViewHolder.buttonRow.setVisibility(View.GONE);
                headerViewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        headerViewHolder.title.getResources().getDimensionPixelSize(R.dimen.battle_log_header_text_size));
                headerViewHolder.trophyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        headerViewHolder.trophyText.getResources().getDimensionPixelSize(R.dimen.battle_log_header_text_size));
                // The crowns loadDecks passed as max (player) and min (opponent) decide the label;
                // for example, 3 : 1 with a change of 30 shows VICTORY and "+30  3 : 1". Only a
                // victory adds a plus, a loss prints the change as stored, and a draw shows no
                // change.
                if (battleResultItem.max > battleResultItem.min) {
                    headerViewHolder.title.setText("VICTORY");
                    headerViewHolder.trophyText.setText("+" + battleResultItem.trophyChange + "  " +
                            battleResultItem.max + " : " + battleResultItem.min);
                    headerViewHolder.trophyText.setTextColor(
                            headerViewHolder.trophyText.getResources().getColor(android.R.color.primary_text_light));
                } else if (battleResultItem.max < battleResultItem.min) {
                    headerViewHolder.title.setText("LOSS");
                    headerViewHolder.trophyText.setText(battleResultItem.trophyChange + "  " +
                            battleResultItem.max + " : " + battleResultItem.min);
                    headerViewHolder.trophyText.setTextColor(
                            headerViewHolder.trophyText.getResources().getColor(R.color.colorAccent));
                } else {
                    headerViewHolder.title.setText("DRAW");
                    headerViewHolder.trophyText.setText(battleResultItem.max + " : " + battleResultItem.min);
                    headerViewHolder.trophyText.setTextColor(
                            headerViewHolder.trophyText.getResources().getColor(android.R.color.tertiary_text_light));
                }
                headerViewHolder.editTagButton.setVisibility(View.GONE);
            } else if (item instanceof BattleSummaryItem && viewHolder instanceof StatsViewHolder) {
                // The stats row's max, min and avg cells are reused for trophy total, best skill
                // and average match-making; %+ always prints a sign, so a total of -12 shows "-12"
                // and an average of 0.5 shows "+0.50".
                BattleSummaryItem battleSummaryItem = (BattleSummaryItem) item;

                ((TextView) viewHolder.itemView.findViewById(R.id.max)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        viewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.battle_log_header_text_size));
                StatsViewHolder statsViewHolder = (StatsViewHolder) viewHolder;
                ((TextView) statsViewHolder.itemView.findViewById(R.id.max)).setText(String.format(Locale.getDefault(), "%+d", battleSummaryItem.trophyTotal));
                ((TextView) statsViewHolder.itemView.findViewById(R.id.max_label)).setText("Trophies +/-");
                ((TextView) viewHolder.itemView.findViewById(R.id.min)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        viewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.battle_log_header_text_size));
                ((TextView) statsViewHolder.itemView.findViewById(R.id.min)).setText("" + battleSummaryItem.skill);
                ((TextView) statsViewHolder.itemView.findViewById(R.id.min_label)).setText("Skill");
                statsViewHolder.itemView.findViewById(R.id.avg_container).setVisibility(View.VISIBLE);
                ((TextView) viewHolder.itemView.findViewById(R.id.avg)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        viewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.battle_log_header_text_size));
                ((TextView) viewHolder.itemView.findViewById(R.id.avg)).setTypeface(PelroFenApp.getRobotoBoldFont());
                ((TextView) statsViewHolder.itemView.findViewById(R.id.avg)).setText(String.format(Locale.getDefault(), "%+.2f", battleSummaryItem.avgMatchMaking));
                ((TextView) statsViewHolder.itemView.findViewById(R.id.avg_label)).setText("Match-Making");
                // The summary's separator stays invisible, keeping its space.
                viewHolder.itemView.findViewById(android.support.v4.R.id.line1).setVisibility(View.INVISIBLE);
            } else {
                super.bindViewHolder(viewHolder, position);

                // Other rows keep a separator's space only when the next row is a ScoreRange, such
                // as a result or summary row, and drop it otherwise.
                View line = viewHolder.itemView.findViewById(android.support.v4.R.id.line1);
                if (line != null) {
                    line.setVisibility(getItem(position + 1) instanceof ScoreRange ? View.INVISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    protected void loadDecks() {

        ClashRoyale.Player player;
        if (TextUtils.isEmpty(playerTag)) {
            player = PelroFenApp.getDeckDatabase().getCurrentPlayer();
        } else {
            player = DeckDatabaseHelper.getCachedPlayer(playerTag);
        }
        // Stored before the battle check, so the header can show even when the player has no
        // battle list; in that case the rows keep their old contents.
        this.player = player;

        if (player != null && player.battles != null) {
            // Stripping the leading # lets the tag match opponent tags, which are stripped the
            // same way below.
            if (player.tag != null && player.tag.startsWith("#")) {
                player.tag = player.tag.substring(1);
            }

            // minNum starts at 100000 and maxNum at 0, so the first counted battle whose score
            // lies between them sets both.
            int maxNum = 0;
            int minNum = 100000;
            int trophyTotal = 0;
            int skill = 0;
            float matchMaking = 0;
            int matchMakingNum = 0;

            items = new ArrayList<>();
            for (ClashRoyale.Battle battle: player.battles) {
                // Only battles with exactly one player per side and type "PvP" become rows; all
                // others are skipped.
                if (battle.team != null && battle.team.size() == 1 &&
                    battle.opponent != null && battle.opponent.size() == 1 &&
                        "PvP".equals(battle.type())) {
                    ClashRoyale.Deck friendly = battle.getDeck(battle.team.get(0));
                    ClashRoyale.Deck opponent = battle.getDeck(battle.opponent.get(0));
                    // A battle where either deck cannot be built adds no rows and is left out of
                    // the summary.
                    if (friendly != null && opponent != null) {
                        if (opponent.mTag != null) {
                            if (opponent.mTag.startsWith("#")) {
                                opponent.mTag = opponent.mTag.substring(1);
                            }
                        }
                        // the player's own deck goes first
                        if (TextUtils.equals(player.tag, opponent.mTag)) {
                            ClashRoyale.Deck tmp = friendly;
                            friendly = opponent;
                            opponent = tmp;
                        }
                        // Each battle adds three rows in order: the result, the player's deck,
                        // then the opponent's deck.
                        items.add(new BattleResultItem(friendly.mTrophyChange, friendly.mCrownsWon, opponent.mCrownsWon));
                        // Each deck is marked with its own trophy change and the crowns of the
                        // side it faced.
                        friendly.setBattleLogDeck(friendly.mTrophyChange, opponent.mCrownsWon);
                        opponent.setBattleLogDeck(opponent.mTrophyChange, friendly.mCrownsWon);

                        items.add(friendly);
                        items.add(opponent);

                        // the summary only counts battles of the current season
                        if (battle.getUtcTime() >= DeckDatabaseHelper.getSeasonStart()) {
                            if (friendly.mScore > maxNum) {
                                maxNum = friendly.mScore;
                            }
                            if (friendly.mScore < minNum) {
                                minNum = friendly.mScore;
                            }
                            trophyTotal += friendly.mTrophyChange;
                            // Sums the player's deck value minus the opponent's for each counted
                            // battle; for example, differences of 1.5 and -0.5 average to 0.5.
                            matchMaking += friendly.getDS() - opponent.getDS();
                            // Skill keeps the highest deck skill seen, not a sum.
                            int deckSkill = friendly.getSkill();
                            if (deckSkill > skill) {
                                skill = deckSkill;
                            }
                            matchMakingNum++;
                        }
                    }
                }
            }

            // The summary goes first, and only when at least one battle produced rows. Without a
            // counted battle its range and average are 0.
            if (items.size() > 0) {
                // Math.min keeps the lower bound no higher than the upper; for example, scores 40
                // and 70 give the range 40 to 70.
                BattleSummaryItem battleSummaryItem = new BattleSummaryItem(trophyTotal, Math.min(minNum, maxNum), maxNum, skill,
                        (matchMakingNum > 0) ? matchMaking / matchMakingNum : 0);
                items.add(0, battleSummaryItem);
            }
        }
        // Runs even without a player or battles, so the loading state always ends.
        loadingState.loading = false;
        notifyDataSetChanged();
    }

    /**
     * Summary row; its min and max carry the lowest and highest player deck score among the
     * season's counted battles.
     */
    public static class BattleSummaryItem extends ScoreRange {
        int trophyTotal;
        int skill;
        float avgMatchMaking;

        public BattleSummaryItem(int trophyTotal, int min, int max, int skill, float avgMatchMaking) {
            super(min, max);
            this.trophyTotal = trophyTotal;
            this.skill = skill;
            this.avgMatchMaking = avgMatchMaking;
        }
    }

    /**
     * Result row; the constructor takes the change, then max, then min, and passes the two bounds
     * to super as min, max.
     */
    public static class BattleResultItem extends ScoreRange {
        public int trophyChange;
        public BattleResultItem(int trophyChange, int max, int min) {
            super(min, max);
            this.trophyChange = trophyChange;
        }
    }
}
