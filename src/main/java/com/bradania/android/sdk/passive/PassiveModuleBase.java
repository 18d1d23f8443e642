/*
 * Empty abstract base type with no members of its own.
 */
package com.bradania.android.sdk.passive;

public abstract class PassiveModuleBase {
}
