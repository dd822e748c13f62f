package com.dalmeno.rc1.activity;

import android.support.v4.app.FragmentActivity;

import org.androidannotations.annotations.EActivity;

@EActivity
public class MainActivity extends FragmentActivity {
}
