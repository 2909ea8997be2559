/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.pelsavio.xfj;

public class DataBindingTriggerClass {}
