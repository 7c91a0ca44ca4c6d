/*
 * Lets the user set a level for each card under one of several profiles, stored as ints keyed by
 * profile number and card index. The dialog lays the cards out in rows sized to the screen width.
 * Tapping a card opens a popup of its possible levels, and picking one saves the level and redraws
 * that card. Four buttons switch the active profile, which reloads every card's level from
 * storage. On stop the dialog records a timestamp and posts a status event, and a resumed deck
 * list answers that event by reloading.
 */
package com.pelrofen.pelrofen;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrofen.deckbanditapp.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class ProfileDialogFragment extends DialogFragment {
    /**
     * Array position i is the profile choice: button i sets baseIndex to i + 17, and it is
     * highlighted when baseIndex - 17 equals i.
     */
    private static int[] buttonIds = new int[] {
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4
    };

    /**
     * Read from the "base" argument in onCreate, defaulting to 0, and changed by the profile
     * buttons. It selects both the highlighted button and the storage keys.
     */
    private int baseIndex;
    private ArrayList<CardImageView> cardViews = new ArrayList<>();
    private ArrayList<FloatingActionButton> levelButtons = new ArrayList<>();

    /**
     * Ties a card view to its index in ClashRoyale.cardKeys and to its current level. The slot is
     * stored as the view's tag so the click handler can find and update it.
     */
    private static class CardSlot {
        int index;
        int level;

        CardSlot(int index, int level) {
            this.index = index;
            this.level = level;
        }

        void apply(CardImageView cardView) {
            cardView.setTag(this);
            cardView.setCard(ClashRoyale.cardKeys[index], level);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseIndex = getArguments().getInt("base", 0);
    }

    @Override
    public void onStop() {
        PelroFenApp.putLong("search.auto-open", System.currentTimeMillis());
        // A state above zero makes a resumed DeckListFragment reload its decks.
        EventBus.getDefault().post(new DeckDatabaseHelper.StatusEvent(3));
        super.onStop();
    }

    private void updateLevelButtons() {
        float density = getResources().getDisplayMetrics().density;
        float selectedElevation = 4 * density;

        int neutralColor = getResources().getColor(R.color.colorButtonNeutral);
        int selectedColor = getResources().getColor(R.color.colorAccent);

        // With baseIndex 17 the first button is selected and with 19 the third; a baseIndex below
        // 17 or above 20 selects none.
        int offset = baseIndex - 17;
        for (int i = 0; i < levelButtons.size(); i++) {
            FloatingActionButton button = levelButtons.get(i);
            Bitmap bmp = PelroFenApp.createTextBitmap(
                    "" + (i + 1),
                    getResources().getDimensionPixelSize(R.dimen.fab_text_size),
                    i == offset ? Color.WHITE : 0xff808080,
                    PelroFenApp.getRobotoLightFont());
            button.setImageBitmap(bmp);
            // The selected button is raised to 4dp with white text and the accent tint, while the
            // others sit at 1dp with the other text color and the neutral tint.
            ViewCompat.setElevation(button, i == offset ? selectedElevation : density);
            button.setBackgroundTintList(ColorStateList.valueOf(i == offset ? selectedColor : neutralColor));
        }
    }

    private void applyProfileLevels() {
        for (int i = 0; i < cardViews.size(); i++) {
            CardImageView cardView = cardViews.get(i);
            // The key is "profile." plus (baseIndex - 14), then "." plus the card index: baseIndex
            // 17 and card 5 give "profile.3.5". A missing key gives level 0.
            CardSlot slot = new CardSlot(i, PelroFenApp.getInt("profile." + (baseIndex -
                    14) + "." + i, 0));
            slot.apply(cardView);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_profile_dialog, null);

        TextView title = v.findViewById(android.support.v4.R.id.title);
        if (title != null) {
            title.setTypeface(PelroFenApp.getRobotoLightFont());
        }

        View presets = v.findViewById(R.id.presets);
        // The presets view is hidden for baseIndex 15 and 16, but the level buttons are still
        // wired below.
        if (baseIndex == 15 || baseIndex == 16) {
            presets.setVisibility(View.GONE);
        }

        TextView profile = v.findViewById(R.id.profile);
        if (profile != null) {
            profile.setTypeface(PelroFenApp.getRobotoLightFont());
        }

        for (int i = 0; i < buttonIds.length; i++) {
            FloatingActionButton button = v.findViewById(buttonIds[i]);
            if (button != null) {
                levelButtons.add(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < buttonIds.length; i++) {
                            if (buttonIds[i] == v.getId()) {
                                // Stores the chosen button index under "search", then rebuilds the
                                // button look and every card's level for the new profile.
                                baseIndex = i + 17;
                                PelroFenApp.putInt("search", i);
                                updateLevelButtons();
                                applyProfileLevels();
                                break;
                            }
                        }
                    }
                });
            }
        }
        updateLevelButtons();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        LinearLayout cardsRoot = v.findViewById(R.id.cards);
        LinearLayout row = null;
        // Card width is the dialog icon height scaled by 255/298; for example, a height of 298 px
        // gives 255 px.
        int iconSize = (int) getResources().getDimension(R.dimen.dialog_icon_height) * 255 / 298;
        final int pad = (int) getResources().getDimension(R.dimen.deck_icon_margin);
        // Columns per row leave one icon width spare: 1080 px with 100 px icons gives (1080 - 100)
        // / 100 = 9. Fewer than 2 columns are raised to 2.
        int count = (displayMetrics.widthPixels - iconSize) / iconSize;
        if (count < 2) {
            count = 2;
        }
        // Past the last card, the current row is filled up with spacers
        for (int i = 0; ; i++) {
            // A new row starts every count items, and the loop ends only at a row boundary past
            // the last card. With 20 cards and 9 columns, the third row gets cards 18 and 19 plus
            // spacers for 20 through 26, and the loop stops at 27. With no cards, no row is added.
            if (row == null || i % count == 0) {
                if (i >= ClashRoyale.cardKeys.length) {
                    break;
                }
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(pad, 0, pad, 0);
                row.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardsRoot.addView(row, layoutParams);
            }

            if (i < ClashRoyale.cardKeys.length) {
                final CardImageView cardView = new CardImageView(getActivity());
                cardViews.add(cardView);
                cardView.mode = 1;
                cardView.getHierarchy().setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER);
                cardView.setAspectRatio(0.8F);
                row.addView(cardView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final CardSlot slot = (CardSlot) v.getTag();
                        final String cardId = ClashRoyale.cardKeys[slot.index];
                        int levelIconSize;
                        // Levels 0 through getMaxLevel are offered, which makes levelCount + 1
                        // entries.
                        int levelCount = ClashRoyale.getMaxLevel(slot.index);
                        LayoutInflater popupInflater = (LayoutInflater)
                                v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popupView = popupInflater.inflate(R.layout.select_level, null);
                        final PopupWindow window = new PopupWindow(popupView,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        LinearLayout[] row = new LinearLayout[] {
                                popupView.findViewById(R.id.row1),
                                popupView.findViewById(R.id.row2),
                                popupView.findViewById(R.id.row3),
                                popupView.findViewById(R.id.row4)
                        };
                        levelIconSize = (int) getResources().getDimension(R.dimen.dialog_icon_height);
                        // More than 8 levels are placed four per row, otherwise three per row.
                        // Entry i goes to row i / perRow, and only four rows exist; for levelCount
                        // 13 the last entry, 13, lands in row 3.
                        int perRow = levelCount > 8 ? 4 : 3;
                        for (int i = 0; i <= levelCount; i++) {
                            CardImageView levelCardView = new CardImageView(getActivity());
                            levelCardView.mode = 1;
                            levelCardView.setPadding(pad, pad, pad, pad);
                            levelCardView.getHierarchy().setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER);
                            levelCardView.setAspectRatio(0.8F);
                            levelCardView.setCard(cardId, i);
                            row[i / perRow].addView(levelCardView, new LinearLayout.LayoutParams(
                                    levelIconSize, levelIconSize));
                            levelCardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View levelView) {
                                    // The level is read from the tapped popup view. The outer card
                                    // view v is redrawn through the same slot, so its tag stays
                                    // current.
                                    slot.level = ((CardImageView) levelView).getLevel();
                                    PelroFenApp.putInt("profile." + (baseIndex -
                                            14) + "." + slot.index, slot.level);
                                    slot.apply((CardImageView) v);
                                    window.dismiss();
                                }
                            });
                        }
                        window.setAnimationStyle(android.R.style.Animation_Dialog);
                        window.showAtLocation(v, Gravity.CENTER, 0, 0);
                    }
                });
            } else {
                View view = new View(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        1, 1.0F);
                // A spacer 1 px high with weight 1 keeps the cards in the last row as wide as
                // those in full rows.
                row.addView(view, params);
            }
        }
        // Levels are applied only after all card views exist, since applyProfileLevels walks
        // cardViews by index.
        applyProfileLevels();
        builder.setView(v);
        return builder.create();
    }

}
