/*
 * Declares the member-injection method that ActivityC implements to fill a MainActivity's fields.
 */
package com.pelranex.android;

public interface MainActivity_GeneratedInjector {  void injectMainActivity(MainActivity mainActivity);}
