/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.bradania.android.sdk.modules;

public abstract class AbstractPassiveModule {
}
