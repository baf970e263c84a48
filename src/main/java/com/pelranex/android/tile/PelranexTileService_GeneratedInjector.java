package com.pelranex.android.tile;

/**
 * Contract for injecting fields into a PelranexTileService that the framework has already created.
 */
public interface PelranexTileService_GeneratedInjector {
  void injectPelranexTileService(PelranexTileService pelranexTileService);
}
