/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.dalmeno.rc1.navigation;

public class SmoothCanvas {
}
