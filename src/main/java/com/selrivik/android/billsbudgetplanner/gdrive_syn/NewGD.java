/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.selrivik.android.billsbudgetplanner.gdrive_syn;

public class NewGD {
}
