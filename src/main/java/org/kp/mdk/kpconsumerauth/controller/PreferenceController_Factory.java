/*
 * Supplies PreferenceController instances from a Context provider; get reads the provider and
 * passes the context to newInstance, which calls the constructor.
 */
package org.kp.mdk.kpconsumerauth.controller;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PreferenceController_Factory implements Factory<PreferenceController> {
  public final Provider<Context> contextProvider;

  public PreferenceController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PreferenceController get() {
    // Nothing is cached here, so every get builds a new PreferenceController and reads the context
    // provider again.
    return newInstance(contextProvider.get());
  }

  public static PreferenceController_Factory create(Provider<Context> contextProvider) {
    return new PreferenceController_Factory(contextProvider);
  }

  public static PreferenceController newInstance(Context context) {
    return new PreferenceController(context);
  }
}
