/*
 * Declares the member-injection method that SingletonC implements to fill the PelranexApplication
 * instance.
 */
package com.pelranex.android;

public interface PelranexApplication_GeneratedInjector {  void injectPelranexApplication(PelranexApplication pelranexApplication);}
