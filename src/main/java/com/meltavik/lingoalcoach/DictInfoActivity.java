package com.meltavik.lingoalcoach;

import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

public class DictInfoActivity extends HomeBaseActivity {
    @Override
    protected String getMoreUrlParams(Bundle bundle) {
        if (bundle == null) return "";
        String lemma = bundle.getString("lemma", "");
        String pos = bundle.getString("pos", "");
        String wordForm = bundle.getString("wordForm", "");
        // A missing grade reads as 0.
        int grade = bundle.getInt("grade");
        // Locale.US keeps the %d grade in ASCII digits. The values are URL-encoded (the "word:"
        // prefix keeps its colon), so an '&' in a word stays in its parameter.
        return String.format(Locale.US, "&lemma=%s&pos=%s&grade=%d&word=%s",
                Uri.encode(lemma, ":"), Uri.encode(pos), grade, Uri.encode(wordForm));
    }
}
