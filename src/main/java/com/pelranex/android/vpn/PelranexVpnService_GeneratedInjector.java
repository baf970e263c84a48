package com.pelranex.android.vpn;

/**
 * Contract for injecting fields into a PelranexVpnService that the framework has already created.
 */
public interface PelranexVpnService_GeneratedInjector {
  void injectPelranexVpnService(PelranexVpnService pelranexVpnService);
}
