/*
 * Shows today's quote and its author on a screen with a close control, then records today's
 * serialized date as the last date a quote was shown. The quote text is split on the first newline
 * into quote and author, each given its own bundled font.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.db.DateSerializer;

public class TodayQuote extends Activity {

    TextView closeButton,quote,author;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.today_quote);
        Context context=getBaseContext();
        closeButton=(TextView) findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        quote=(TextView) findViewById(R.id.quote);
        author=(TextView) findViewById(R.id.author);
        try{
            String textQuote= Utils.getTodayQuote(context);
            // Text like "Be kind.\nAuthor" yields quote "Be kind." followed by two newlines and
            // author "Author"; text without a newline makes splitQuote[1] throw, which is caught
            // below.
            String [] splitQuote=textQuote.split("\n");
            quote.setText(splitQuote[0].trim()+"\n\n");
            author.setText(splitQuote[1].trim());
        }catch (Exception e){
            e.printStackTrace();
            // finish() does not return early, so the shown date is still recorded below.
            finish();
        }
        Preferences.setLastQuoteShownDate(context,new DateSerializer().getSerializedDate());
        try{
            // If either font asset cannot be loaded, the exception is caught and the remaining
            // text keeps the default typeface.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "DancingScript-Regular.otf");
            author.setTypeface(tf);
            tf = Typeface.createFromAsset(context.getAssets(), "Coldiac.ttf");
            quote.setTypeface(tf);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
