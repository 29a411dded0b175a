/*
 * Declares an empty public class with no fields or methods.
 */
package com.veldatix.ebag.ui.hw;

public class HPWidth {
}
