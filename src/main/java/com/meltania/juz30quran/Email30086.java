/*
 * Opens an email whose address, subject and body come from string resources through IntentFactory,
 * then records an Email analytics event with the address and subject.
 */
package com.meltania.juz30quran;

import android.content.Context;
import android.content.res.Resources;

public class Email30086 {
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String string2 = resources.getString(R.string.Email30086_address);
        String string3 = resources.getString(R.string.Email30086_subject);
        IntentFactory.startEmail(context, string2, string3, resources.getString(R.string.Email30086_text));
        Analytics.trackEvent("Email", string2, string3);
    }
}
