package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.s;

/** Default implementation of {@link d}, backed by a lazily loaded storage object. */
public class c_2 implements d {
  private com.google.firebase.p.a_2<e> a;

  private c_2(Context context) {
    // Wraps the loading provider in s, so the storage object is loaded lazily rather than in this
    // constructor.
    this(new s(com.google.firebase.o.a_2.a(context)));
  }

  /**
   * Lets a caller supply its own storage provider in place of the Context-based one.
   */
  c_2(com.google.firebase.p.a_2<e> storeProvider) {
    this.a = storeProvider;
  }

  /** Creates the component that registers this class as the {@link d} implementation. */
  public static com.google.firebase.components.d<d> b() {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(d.class);
    // Declares the Context dependency that access$400 reads from the container.
    builder.b(n.f(Context.class));
    builder.e(b_2.b());
    return builder.c();
  }

  static d access$400(com.google.firebase.components.e container) {
    return new c_2(container.a(Context.class));
  }

  static e access$500(Context context) {
    return e.a(context);
  }

  /**
   * Combines the per-SDK and the global check of the storage at the current time.
   *
   * @param sdkName the name of the SDK
   * @return the status for both checks
   */
  @Override
  public d.a_2 a(String sdkName) {
    long currentTime = System.currentTimeMillis();
    boolean sdkConsent = a.get().c(sdkName, currentTime);
    boolean applicationConsent = a.get().b(currentTime);
    // Both checks passing takes priority over either one alone.
    if (sdkConsent && applicationConsent) {
      return d.a_2.COMBINED;
    }
    if (applicationConsent) {
      return d.a_2.GLOBAL;
    }
    if (sdkConsent) {
      return d.a_2.SDK;
    }
    return d.a_2.NONE;
  }
}
