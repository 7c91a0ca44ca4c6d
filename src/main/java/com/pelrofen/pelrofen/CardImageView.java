/*
 * Shows a card image through the image pipeline and draws the card's level as outlined text near
 * the bottom. setCard is the entry point. It derives the displayed level and padding, then builds
 * a controller with a high-priority bundled asset request. When the device is online and the name
 * does not contain chest, it adds a network request as the low-resolution image. Cards with a
 * level of zero or below load through a shared grayscale postprocessor and get no level text,
 * because onDraw draws only for positive levels, in the format that mode chooses.
 */
package com.pelrofen.pelrofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class CardImageView extends SimpleDraweeView {
    public static class GrayscalePostprocessor extends BasePostprocessor {
        /**
         * Maps one ARGB pixel to gray and keeps its alpha. The channels are weighted 0.2126,
         * 0.7152 and 0.0722 and normalized to 0..1. The result is raised to the power 1/1.5 to
         * lift darker tones, then scaled back to 0..255. Pure red gives 0.2126^0.667 ≈ 0.356,
         * which is gray 90; black stays 0.
         */
        static int toGrayscale(int color) {
            double red = color >> 16 & 255;
            double green = color >> 8 & 255;
            double blue = color & 255;
            int gray = (int) (Math.pow((red * 0.2126D + green * 0.7152D + blue * 0.0722D) / 255.0D, 1.0F / 1.5F) * 255.0D);
            return color & 0xFF000000 | gray << 16 | gray << 8 | gray;
        }

        @Override
        public void process(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Reads the whole bitmap into one array with stride width, converts each pixel in
            // place and writes the array back; setPixels needs a mutable bitmap.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    int index = y * width + x;
                    pixels[index] = toGrayscale(pixels[index]);
                }
            }

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /**
     * One stateless instance is shared by every view and by both the asset and network requests.
     */
    private static final GrayscalePostprocessor grayscaleProcessor = new GrayscalePostprocessor();
    private final Rect bounds = new Rect();
    /**
     * Raw level as passed to setCard; onDraw tests this value, while displayLevel holds the number
     * shown.
     */
    private int cardLevel;
    private String cardName;
    private float density;
    private int displayLevel;
    /**
     * Read by onDraw: 1 draws the bare number, large and right-aligned; 2 draws +N; any other
     * value draws Lvl N.
     */
    public int mode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels by which onDraw raises the text: one dp for type 4 cards, otherwise 0.
     */
    private int paintAdjust;

    public CardImageView(Context context) {
        super(context);
        this.init();
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init();
    }

    public CardImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        this.init();
    }

    private void init() {
        // Needs PelroFenApp.instance to be set, because the font is loaded from its assets; a
        // failed load gives a null typeface, which the paint treats as the default font.
        this.paint.setTypeface(PelroFenApp.getBackbeatFont());
        this.density = this.getResources().getDisplayMetrics().density;
    }

    public int getLevel() {
        return this.cardLevel;
    }

    public void setCard(String name, int level) {
        // Nothing is rebuilt when both the name and the level are unchanged, so repeated binds
        // keep the current image request.
        if (this.cardLevel != level || !TextUtils.equals(this.cardName, name)) {
            this.cardName = name;
            this.cardLevel = level;
            int index = ClashRoyale.getCardIndex(name);
            this.displayLevel = level;
            if (index >= 0 && index < ClashRoyale.cardTypes.length) {
                // The displayed level adds the rarity's level offset: +2, +5 or +8 for types 2, 3
                // and 4. A type 3 card at level 4 shows 9. Names that are no card keep the raw
                // level.
                this.displayLevel += ClashRoyale.levelOffset[ClashRoyale.cardTypes[index]];
            }

            if (index >= 0 && ClashRoyale.cardTypes[index] == 4) {
                // One dp, truncated: density 2.625 gives 2 px.
                this.paintAdjust = (int) this.density;
                this.setPadding(0, 0, 0, 0);
            } else {
                this.paintAdjust = 0;
                // Two dp, truncated: density 2.625 gives 5 px on each side.
                int padding = (int) (this.density * 2.0F);
                this.setPadding(padding, padding, padding, padding);
            }

            ImageRequest fullColorNetworkRequest;
            // cards without a level are shown in grayscale
            if (level <= 0) {
                ImageRequest grayNetworkRequest;
                // Names containing chest never get a network request, so only the bundled asset is
                // tried.
                if (name.contains("chest")) {
                    grayNetworkRequest = null;
                } else {
                    grayNetworkRequest = null;
                    if (PelroFenApp.isOnline()) {
                        // The network image is grayscaled too, so both sources look alike.
                        grayNetworkRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse("https://cardart.example/cards/" + name + ".png")).setPostprocessor(CardImageView.grayscaleProcessor).build();
                    }
                }

                ImageRequest grayAssetRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse("asset:///cards/" + name + ".png")).setRequestPriority(Priority.HIGH).setPostprocessor(CardImageView.grayscaleProcessor).build();
                // The asset is the main request and the network image, when present, is the
                // low-resolution one; passing the old controller lets the pipeline reuse it for
                // this view.
                this.setController(Fresco.newDraweeControllerBuilder().setImageRequest(grayAssetRequest).setAutoPlayAnimations(true).setLowResImageRequest(grayNetworkRequest).setOldController(this.getController()).build());
            } else {
                if (name.contains("chest")) {
                    fullColorNetworkRequest = null;
                } else {
                    fullColorNetworkRequest = null;
                    if (PelroFenApp.isOnline()) {
                        fullColorNetworkRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse("https://cardart.example/cards/" + name + ".png")).build();
                    }
                }

                ImageRequest fullColorAssetRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse("asset:///cards/" + name + ".png")).setRequestPriority(Priority.HIGH).build();
                this.setController(Fresco.newDraweeControllerBuilder().setImageRequest(fullColorAssetRequest).setAutoPlayAnimations(true).setLowResImageRequest(fullColorNetworkRequest).setOldController(this.getController()).build());
            }

        }
    }

    /**
     * Draws nothing extra for levels of zero or below. The text is laid out against the card's
     * visible width rather than the view's: height × 255 / 298, capped at the canvas width.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.cardLevel > 0) {
            // For a canvas 596 px tall, 596 × 255 / 298 = 510; a canvas 400 px wide then caps
            // cardWidth at 400.
            int fitWidth = (int) (canvas.getHeight() * 255.0F / 298.0F);
            int cardWidth = fitWidth;
            if (canvas.getWidth() < fitWidth) {
                cardWidth = canvas.getWidth();
            }

            String text;
            float textSize;
            float shadowScale;
            boolean alignRight;
            switch (this.mode) {
                case 1:
                    text = "" + this.displayLevel;
                    textSize = cardWidth / 2.5F;
                    shadowScale = 2.0F;
                    alignRight = true;
                    break;
                case 2:
                    text = "+" + this.displayLevel;
                    textSize = cardWidth / 4.0F;
                    shadowScale = 1.0F;
                    alignRight = false;
                    break;
                default:
                    text = "Lvl " + this.displayLevel;
                    textSize = cardWidth / 4.0F;
                    shadowScale = 1.0F;
                    alignRight = false;
            }

            this.paint.setTextSize(textSize);
            this.paint.setColor(Color.BLACK);
            // Shadow radius and offset scale with density and are doubled in mode 1.
            this.paint.setShadowLayer(this.density * 2.0F * shadowScale, 0.0F, this.density * 1.5F * shadowScale, Color.BLACK);
            this.paint.getTextBounds(text, 0, text.length(), this.bounds);
            float x;
            if (alignRight) {
                // Right-aligned text ends ten dp inside the card's right edge. The card is
                // centred, so that edge sits at half the canvas width plus half the card width,
                // with both halves using integer division.
                x = canvas.getWidth() / 2 + cardWidth / 2 - this.bounds.width() - this.density * 10.0F;
            } else {
                // Otherwise the text bounds are centred on the canvas and shifted right by one dp.
                x = canvas.getWidth() / 2 - this.bounds.exactCenterX() + this.density;
            }

            float y;
            if (alignRight) {
                // For bounds 40 px tall on a canvas 298 px tall this gives 298 − 40 + 20 = 278,
                // which is half a text height lower than the 258 of the other modes.
                y = canvas.getHeight() - this.bounds.height() + this.bounds.height() / 2;
            } else {
                y = canvas.getHeight() - this.bounds.height();
            }

            y -= this.paintAdjust;
            // The first pass draws black text with a blurred shadow to form the outline.
            canvas.drawText(text, x, y, this.paint);
            this.paint.setColor(Color.WHITE);
            // A zero radius clears the shadow layer, so the white pass draws plain text over the
            // black pass at the same spot.
            this.paint.setShadowLayer(0.0F, 0.0F, this.density * 1.5F * shadowScale, Color.BLACK);
            canvas.drawText(text, x, y, this.paint);
        }

    }

}
