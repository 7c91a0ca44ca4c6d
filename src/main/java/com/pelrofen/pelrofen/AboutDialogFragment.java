/*
 * Builds the about dialog: it inflates one layout, fills the title, credits and disclaimer views
 * with link-bearing text parsed from HTML, and wires the OK, support and rate buttons. The nested
 * subclass uses the same onCreateDialog and gets a short variant only because of its runtime type:
 * no credits, a centred "or" as the disclaimer, and an OK label chosen from the stored
 * support.index. All link text passes through stripLinkUnderlines. The static rateApp is also
 * called by MainActivity's rate prompt.
 */
package com.pelrofen.pelrofen;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.pelrofen.pelrofen.billing.BillingManager;
import com.pelrofen.deckbanditapp.R;

public class AboutDialogFragment extends DialogFragment
{
    public AboutDialogFragment()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The nested subclass has no members of its own, so this type test is the only thing that
        // makes it behave differently.
        boolean alternate = (this instanceof AlternateAboutDialogFragment);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_about_dialog, null);
        builder.setView(v);

        // setup title

        TextView title = v.findViewById(android.support.v4.R.id.title);
        // Each view lookup is null-checked, so the same code works with a layout that leaves out
        // any of these views.
        if (title != null)
        {
            title.setText("Deck Bandit 2.5.90");
        }

        TextView credits = v.findViewById(android.support.v4.R.id.text);
        if (credits != null)
        {
            SpannableStringBuilder str = new SpannableStringBuilder();

            // Only the normal variant gets credits; in the alternate one the builder stays empty
            // and the credits view is set to empty text.
            if (alternate == false)
            {
                str.append(Html.fromHtml("Deck Bandit © 2017-2020 by <a href='https://social.example/appdev'>@appdev</a>"));
                str.append("\n\n");

                str.append(Html.fromHtml("\"<b>Good luck</b> & <b>thumbs-up</b>!\""));
                str.append("\n\n");

                str.append(Html.fromHtml("Feedback: <a href='mailto:feedback@support.example'>feedback@support.example</a>"));
                str.append("\n");

                str.append(Html.fromHtml("Twitter: <a href='https://social.example/appaccount'>@AppAccount</a>"));
                str.append("\n");

                // The thank-you line is added only when the stored support.index is above zero;
                // with the default of 0 it is skipped.
                if (PelroFenApp.getInt("support.index", 0) > 0)
                {
                    str.append("\n");
                    str.append(Html.fromHtml("Thanks so much for supporting Deck Bandit! <b>You're the best!</b>"));
                    str.append("\n");
                }
            }

            // The movement method makes the link spans respond to taps; without it they would draw
            // as links but not open.
            credits.setText(stripLinkUnderlines(str));
            credits.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView disclaimer = v.findViewById(R.id.disclaimer);
        if (disclaimer != null)
        {
            SpannableStringBuilder str = new SpannableStringBuilder();

            // In the alternate variant the disclaimer view holds only a centred "or" line.
            if (alternate)
            {
                str.append("\nor\n");

                disclaimer.setGravity(Gravity.CENTER);
            }
            else
            {
                str.append("\n").append(Html.fromHtml("<small>__________")).append("\n");

                str.append(Html.fromHtml("Deck Database created with the help of <a href='https://royaleapi.com/' style='white-space: nowrap;'>RoyaleAPI.com</a>."));
                str.append("\n");

                str.append(Html.fromHtml("<!-- <small><b>Disclaimer</b>: -->This app is not affiliated with, endorsed, sponsored, or specifically approved by Supercell and Supercell is not responsible for it. For more information see <a href='http://supercell.com/en/fan-content-policy/'>Supercell&#39;s Fan Content Policy</a>.</small>"));
            }

            disclaimer.setText(stripLinkUnderlines(str));
            disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Button ok = v.findViewById(R.id.ok);
        if (ok != null)
        {
            // Only the alternate variant relabels OK, using the same support.index test as the
            // credits: above zero gives "Thanks!", otherwise "Later". The normal variant keeps the
            // layout's label.
            if (alternate)
            {
                if (PelroFenApp.getInt("support.index", 0) > 0)
                {
                    ok.setText("Thanks!");
                }
                else
                {
                    ok.setText("Later");
                }
            }

            ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });
        }

        View support = v.findViewById(R.id.support);
        if (support != null)
        {
            support.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Exceptions from the purchase flow are reported to Crashlytics, so they do
                    // not leave the click handler.
                    try
                    {
                        BillingManager.buy(getActivity(), "support1");
                    }
                    catch (Exception e)
                    {
                        Crashlytics.logException(e);
                    }
                }
            });
        }

        View rate = v.findViewById(R.id.rate);
        if (rate != null)
        {
            rate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AboutDialogFragment.rateApp(view.getContext());
                }
            });
        }

        // Records an analytics event each time the dialog is built.
        PelroFenApp.logSelectContent("open_about_dlg", "", "");

        return builder.create();
    }

    /**
     * Opens this package's store listing through a market: URI, and falls back to the web store
     * page when no activity handles that URI. The flags keep the store screen out of history and
     * open it as a separate document task. Any other failure, including the fallback finding no
     * handler, is logged under tag ABC1 and not thrown.
     */
    public static void rateApp(Context context)
    {
        try
        {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try
            {
                context.startActivity(i);
            }
            catch (ActivityNotFoundException e)
            {
                // no store app installed, fall back to the web page
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
        }
        catch (Exception e)
        {
            PelroFenApp.logError("ABC1", "ratePelroFen FAILED: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces each URLSpan with an anonymous URLSpan that has the same URL and turns the
     * underline off after the default link styling. The builder is changed in place and returned.
     * getSpans returns an array, so adding and removing spans inside the loop does not disturb the
     * iteration. The range is read before the old span is removed, because getSpanStart returns -1
     * for a detached span.
     */
    private SpannableStringBuilder stripLinkUnderlines(SpannableStringBuilder str)
    {
        URLSpan[] spans = str.getSpans(0, str.length(), URLSpan.class);

        for (URLSpan span : spans)
        {
            int start = str.getSpanStart(span);
            int end = str.getSpanEnd(span);

            URLSpan nospan = new URLSpan(span.getURL())
            {
                @Override
                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);

                    ds.setUnderlineText(false);
                }
            };

            str.setSpan(nospan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            str.removeSpan(span);
        }

        return str;
    }

    /**
     * Adds nothing: showing this type instead of the base class selects the alternate content in
     * onCreateDialog.
     */
    public static class AlternateAboutDialogFragment extends AboutDialogFragment
    {
    }
}
