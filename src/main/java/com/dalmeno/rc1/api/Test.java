/*
 * An AndroidAnnotations bean whose after-views hook does nothing.
 */
package com.dalmeno.rc1.api;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EBean;

@EBean
public class Test {

    @AfterViews
    public void test(){
    }
}
