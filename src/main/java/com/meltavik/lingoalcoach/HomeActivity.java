/*
 * Home screen activity; all behaviour is inherited from HomeBaseActivity.
 */
package com.meltavik.lingoalcoach;

public class HomeActivity extends HomeBaseActivity {}
