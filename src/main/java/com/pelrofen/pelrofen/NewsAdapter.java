/*
 * Shows one news category as a list: a header at position 0 built from the feed's title and
 * subtitle, then one card per feed item. loadDecks asks the deck database to fetch the category,
 * parses the JSON stored under "news." plus the category, and swaps in both the row list and the
 * header data, then clears the loading flag the constructor set. getItemViewType picks a layout
 * per row, newViewHolder wraps layouts the superclass does not build in NewsViewHolders, and
 * bindViewHolder fills them. Tapping a card opens its item's url.
 */
package com.pelrofen.pelrofen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrofen.deckbanditapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;

public class NewsAdapter extends DeckAdapter {

    /**
     * Feed key: it is passed to fetchNews and forms part of the stored-setting key read in
     * loadDecks.
     */
    private final String category;
    /**
     * Parsed feed, or null until a load succeeds; only the position-0 header reads it.
     */
    private ClashRoyale.News news;

    public NewsAdapter(String category) {
        super(-2);
        this.category = category;
        // Set here so the list shows as loading until loadDecks finishes, whether the load
        // succeeds or not.
        loadingState.loading = true;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        final int type;
        // Position 0 always gets the header layout, whatever the list holds there; other rows are
        // typed by class, and unmatched ones keep the superclass's type.
        if (position == 0) {
            type = R.layout.player_info;
        } else if (item instanceof DelimItem) {
            type = R.layout.delim;
        } else if (item instanceof NewsItemEntry) {
            type = R.layout.video_card;
        } else if (item instanceof ClashRoyale.Deck) {
            type = R.layout.deck_line;
        } else {
            type = super.getItemViewType(position);
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return newViewHolder(viewGroup, type);
    }

    @Override
    public BaseViewHolder newViewHolder(ViewGroup viewGroup, int type) {
        // Only these three layouts go to the superclass; every other layout, including any type
        // the superclass returned from getItemViewType, is inflated here and wrapped in a
        // NewsViewHolder so taps reach its onClick.
        if (type == R.layout.deck_stats
                || type == R.layout.list_header
                || type == R.layout.player_info) {
            return super.newViewHolder(viewGroup, type);
        }
        ViewGroup root =
                (ViewGroup) LayoutInflater.from(viewGroup.getContext())
                        .inflate(type, viewGroup, false);
        return new NewsViewHolder(root, mode);
    }

    @Override
    public void bindViewHolder(BaseViewHolder viewHolder, int position) {
        if (position == 0) {
            // The header is filled only for a HeaderViewHolder, and it is hidden when no feed is
            // loaded or the feed has no title.
            if (viewHolder instanceof HeaderViewHolder) {
                super.bindViewHolder(viewHolder, position);
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;

                if (news != null && !TextUtils.isEmpty(news.title)) {
                    headerViewHolder.header.setVisibility(View.VISIBLE);
                    headerViewHolder.title.setText(news.title);
                    // The header reuses the player_info layout, so its edit-tag button is hidden
                    // and both text sizes are set again on each bind.
                    headerViewHolder.editTagButton.setVisibility(View.GONE);
                    headerViewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            headerViewHolder.title.getResources().getDimensionPixelSize(R.dimen.header_text_size));
                    headerViewHolder.trophyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            headerViewHolder.trophyText.getResources().getDimensionPixelSize(R.dimen.header_text_size));

                    // The subtitle goes into the first button's text, left-aligned, with button 0
                    // itself hidden; without a subtitle the whole button row is hidden.
                    if (!TextUtils.isEmpty(news.subtitle)) {
                        headerViewHolder.buttonRow.setVisibility(View.VISIBLE);
                        headerViewHolder.buttons[0].setVisibility(View.GONE);
                        ((TextView) headerViewHolder.buttonRow.findViewById(R.id.button1text)).setText(news.subtitle);
                        ((TextView) headerViewHolder.buttonRow.findViewById(R.id.button1text)).setGravity(Gravity.LEFT);
                    } else {
                        headerViewHolder.buttonRow.setVisibility(View.GONE);
                    }
                } else {
                    headerViewHolder.header.setVisibility(View.GONE);
                }
            }
        } else {
            Object item = getItem(position);
            // The holder remembers its row so onClick can read the url of whatever item it
            // currently shows.
            if (viewHolder instanceof NewsViewHolder) {
                ((NewsViewHolder) viewHolder).item = item;
            }

            if (item instanceof DelimItem) {
                // nothing
            } else if (item instanceof NewsItemEntry) {
                ClashRoyale.News.NewsItem newsItem = ((NewsItemEntry) item).newsItem;
                if (newsItem != null) {
                    // Type 1 draws flat, with no elevation and a transparent background. Both
                    // branches set both values because a recycled card may still carry the other
                    // style.
                    if (newsItem.type == 1) {
                        ((CardView) viewHolder.itemView.findViewById(R.id.card_view)).setCardElevation(0);
                        CardView cardView = viewHolder.itemView.findViewById(R.id.card_view);
                        cardView.setCardBackgroundColor(Color.TRANSPARENT);
                    } else {
                        ((CardView)viewHolder.itemView.findViewById(R.id.card_view)).setCardElevation(viewHolder.itemView.getResources().getDimension(R.dimen.cardview_elevation));
                        CardView cardView = viewHolder.itemView.findViewById(R.id.card_view);
                        cardView.setCardBackgroundColor(Color.WHITE);
                    }

                    // Cards show only for exactly one deck; a null list, no decks, or two or more
                    // decks hide them.
                    if (newsItem.decks != null && newsItem.decks.size() == 1) {
                        viewHolder.itemView.findViewById(R.id.cards).setVisibility(View.VISIBLE);
                        viewHolder.bindItem(newsItem.decks.get(0), 10000);
                    } else {
                        viewHolder.itemView.findViewById(R.id.cards).setVisibility(View.GONE);
                    }

                    if (TextUtils.isEmpty(newsItem.image)) {
                        viewHolder.itemView.findViewById(R.id.video).setVisibility(View.GONE);
                    } else {
                        viewHolder.itemView.findViewById(R.id.video).setVisibility(View.VISIBLE);
                    }
                    // Title and icon use hideOnEmpty true, so an empty value removes them from the
                    // layout instead of keeping their space.
                    setTextWithTypeface(viewHolder, R.id.imageTitle, newsItem.imageTitle, true, PelroFenApp.getRobotoBoldFont());
                    loadImage(viewHolder, R.id.imageIcon, newsItem.imageIcon, true);
                    loadImage(viewHolder, R.id.video, newsItem.image);

                    // The navigation row exists only in some layouts, so a missing view is
                    // skipped; where it exists, an empty title hides the whole row.
                    View navi = viewHolder.itemView.findViewById(R.id.navi);
                    if (navi != null) {
                        if (!TextUtils.isEmpty(newsItem.title)) {
                            navi.setVisibility(View.VISIBLE);
                            setText(viewHolder, R.id.naviTitle, newsItem.title, false);
                            loadImage(viewHolder, R.id.naviIcon, newsItem.icon, true);
                            setText(viewHolder, R.id.naviSubTitle, newsItem.subtitle, true);
                            setTextWithTypeface(viewHolder, R.id.naviNumber, newsItem.number, true, PelroFenApp.getRobotoBoldFont());
                            setText(viewHolder, R.id.naviNumberLabel, newsItem.label, true);
                        } else {
                            navi.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (item instanceof ClashRoyale.Deck) {
                viewHolder.bindItem(item, 10000);
            } else {
                // Other rows use the superclass binding; their separator keeps its space
                // (INVISIBLE) when the next row is a ScoreRange, such as a delimiter or news
                // entry, and is removed otherwise.
                super.bindViewHolder(viewHolder, position);

                View line = viewHolder.itemView.findViewById(android.support.v4.R.id.line1);
                if (line != null) {
                    line.setVisibility(getItem(position + 1) instanceof ScoreRange ? View.INVISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Same as the four-argument form with hideOnEmpty true, so an empty url removes the view from
     * the layout.
     */
    public void loadImage(final BaseViewHolder viewHolder, int viewId, String url) {
        loadImage(viewHolder, viewId, url, true);
    }

    /**
     * A null or empty url makes the view GONE or, with hideOnEmpty false, INVISIBLE so it keeps
     * its space; otherwise a high-priority request is built from the parsed url and shown.
     */
    public void loadImage(final BaseViewHolder viewHolder, int viewId, String url, boolean hideOnEmpty) {
        SimpleDraweeView view = viewHolder.itemView.findViewById(viewId);
        if (view != null) {
            if (TextUtils.isEmpty(url)) {
                view.setVisibility(hideOnEmpty ? View.GONE : View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setRequestPriority(Priority.HIGH)
                        .build();
                // Passing the view's current controller lets Fresco reuse it when a holder is
                // recycled, and autoplay starts animated images without a tap.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setAutoPlayAnimations(true)
                                .setImageRequest(request)
                                .setOldController(view.getController())
                                .build();
                view.setController(controller);
            }
        }
    }

    void setText(BaseViewHolder viewHolder, int viewId, String text, boolean hideOnEmpty) {
        setTextWithTypeface(viewHolder, viewId, text, hideOnEmpty, null);
    }

    /**
     * The typeface is applied only together with non-empty text. setText passes null, which
     * restores the default typeface. Empty text only hides the view and leaves its old text in
     * place.
     */
    void setTextWithTypeface(BaseViewHolder viewHolder, int viewId, String text, boolean hideOnEmpty,
                                    Typeface typeface) {
        TextView view = viewHolder.itemView.findViewById(viewId);
        if (view != null) {
            if (!TextUtils.isEmpty(text)) {
                view.setText(text);
                view.setTypeface(typeface);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(hideOnEmpty ? View.GONE : View.INVISIBLE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        long id;
        // The header row's id is 0, news entries take their feed item's id, and every other row
        // keeps the superclass's id.
        if (position == 0) {
            id = 0;
        } else if (item instanceof NewsItemEntry) {
            id = ((NewsItemEntry) item).newsItem.id;
        } else {
            id = super.getItemId(position);
        }
        return id;
    }

    @Override
    protected void loadDecks() {
        Log.d("ABC1", "ABC1: news NA search " + category);
        try {
            PelroFenApp.getDeckDatabase().fetchNews(category);

            Gson gson = new Gson();
            // An empty stored string makes Gson return null and the loop then throws; like any
            // fetch or parse failure, this lands in the catch, which logs it and keeps the
            // previous rows and header.
            ClashRoyale.News news = gson.fromJson(PelroFenApp.getString("news." + category, ""), ClashRoyale.News.class);

            ArrayList<Object> entries = new ArrayList<>();
            // The delimiter sits at index 0, where getItemViewType and bindViewHolder treat the
            // row as the header.
            entries.add(new DelimItem(0));
            for (ClashRoyale.News.NewsItem item : news.items) {
                entries.add(new NewsItemEntry(item));
            }

            // Assigned only after the list was built, so neither the list nor the header shows a
            // feed whose items failed to parse.
            items = entries;
            this.news = news;
        } catch (Exception e) {
            PelroFenApp.logError("ABC1", "ABC1: news " + category + " error: " + e.getMessage(), e);
        }
        // Runs on both paths, so a failed load still ends the loading state and refreshes the
        // list.
        loadingState.loading = false;
        notifyDataSetChanged();
    }

    /**
     * Extends ScoreRange so the separator check in bindViewHolder counts it as a range row;
     * bindViewHolder draws nothing for it.
     */
    public static class DelimItem extends ScoreRange {
        public DelimItem(int max) {
            super(max, 0);
        }
    }

    public static class NewsViewHolder extends DeckViewHolder {
        /**
         * Row this holder shows, set on each bind below the header; null until the first such
         * bind.
         */
        Object item;

        NewsViewHolder(ViewGroup root, int mode) {
            super(root, mode);
            // The whole card is the click target and is enabled explicitly so taps reach onClick.
            root.setOnClickListener(this);
            root.setEnabled(true);
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            // Only news entries with a non-null url navigate, and the superclass click runs
            // afterwards in every case, including taps that did navigate.
            if (item instanceof NewsItemEntry) {
                if (((NewsItemEntry) item).newsItem.url != null) {
                    String uri = ((NewsItemEntry) item).newsItem.url;
                    // web links open in the browser, anything else is handled by the app
                    if (uri.startsWith("http")) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                    } else {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("uri", uri);
                        context.startActivity(intent);
                    }
                }
            }
            super.onClick(v);
        }
    }

    /**
     * Wraps one feed item as a ScoreRange with both bounds 0 so it fits the superclass's row list;
     * the type, id and click code read the item.
     */
    public static class NewsItemEntry extends ScoreRange {
        final ClashRoyale.News.NewsItem newsItem;

        public NewsItemEntry(ClashRoyale.News.NewsItem newsItem) {
            super(0, 0);
            this.newsItem = newsItem;
        }
    }
}
