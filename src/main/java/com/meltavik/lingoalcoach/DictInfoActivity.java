package com.meltavik.lingoalcoach;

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
        // Locale.US keeps the %d grade in ASCII digits. The values are not URL-encoded, so an '&'
        // in a word splits the parameter.
        return String.format(Locale.US, "&lemma=%s&pos=%s&grade=%d&word=%s", lemma, pos, grade, wordForm);
    }
}
