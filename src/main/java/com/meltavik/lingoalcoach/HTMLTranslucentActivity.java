/*
 * Content activity that differs only by using the translucent layout.
 */
package com.meltavik.lingoalcoach;

public class HTMLTranslucentActivity  extends HTMLContentActivity {
    @Override
    protected int getLayoutId() { return R.layout.activity_htmltranslucent; }
}
