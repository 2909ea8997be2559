/*
 * Holds a single public integer constant, _all, set to zero.
 */
package com.pelsavio.xfj;

public class BR {
  public static final int _all = 0;
}
