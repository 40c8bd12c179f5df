/*
 * Injection hook that SingletonC implements to fill in the application object.
 */
package com.example.govori;

public interface GovoriApplication_GeneratedInjector {
  void injectGovoriApplication(GovoriApplication govoriApplication);
}
