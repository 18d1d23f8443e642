/*
 * Empty abstract base type; it declares no fields or methods.
 */
package com.bradania.android.sdk.passive;

public abstract class PassiveResultBase {
}
