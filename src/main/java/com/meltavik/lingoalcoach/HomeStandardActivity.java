/*
 * Second home activity class; adds nothing to HomeBaseActivity's behaviour.
 */
package com.meltavik.lingoalcoach;

public class HomeStandardActivity extends HomeBaseActivity {}
