/*
 * Builds a BackgroundScanner on each get call by taking a BackgroundScannerImpl from the injected
 * provider and passing it to the module's provideBackgroundScanner method.
 */
package com.polidea.rxandroidble2;

import bleshadow.dagger.internal.Preconditions;
import bleshadow.javax.inject.Provider;

import com.polidea.rxandroidble2.internal.scan.BackgroundScannerImpl;
import com.polidea.rxandroidble2.scan.BackgroundScanner;

public final class ClientComponent_ClientModule_ProvideBackgroundScannerFactory
    implements Provider {
  private final ClientComponent.ClientModule module;

  /**
   * Resolved only inside get, never at construction.
   */
  private final Provider<BackgroundScannerImpl> backgroundScannerImplProvider;

  public ClientComponent_ClientModule_ProvideBackgroundScannerFactory(
      ClientComponent.ClientModule module,
      Provider<BackgroundScannerImpl> backgroundScannerImplProvider) {
    this.module = module;
    this.backgroundScannerImplProvider = backgroundScannerImplProvider;
  }

  @Override
  public BackgroundScanner get() {
    // Throws with this message if the module returns null, so get never hands back null.
    return Preconditions.checkNotNull(
        module.provideBackgroundScanner(backgroundScannerImplProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores no result, so each get call asks the provider and module again.
   */
  public static ClientComponent_ClientModule_ProvideBackgroundScannerFactory create(
      ClientComponent.ClientModule module,
      Provider<BackgroundScannerImpl> backgroundScannerImplProvider) {
    return new ClientComponent_ClientModule_ProvideBackgroundScannerFactory(
        module, backgroundScannerImplProvider);
  }
}
