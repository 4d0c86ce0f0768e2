package com.google.firebase.o;

public interface d {
  /**
   * The int values act as bits: SDK is 1 and GLOBAL is 2, so COMBINED is 3 and NONE is 0.
   */
  enum a_2 {
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    private final int c;

    a_2(int value) {
      this.c = value;
    }

    /**
     * Returns the int value given in the constructor.
     */
    public int i() {
      return c;
    }
  }

  /**
   * Queries the status for a given SDK.
   *
   * @param sdkName the name of the SDK
   * @return the status for the given SDK
   */
  a_2 a(String sdkName);
}
