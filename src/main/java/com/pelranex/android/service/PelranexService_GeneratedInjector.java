package com.pelranex.android.service;

/**
 * Contract for injecting fields into a PelranexService that the framework has already created.
 */
public interface PelranexService_GeneratedInjector {
  void injectPelranexService(PelranexService pelranexService);
}
