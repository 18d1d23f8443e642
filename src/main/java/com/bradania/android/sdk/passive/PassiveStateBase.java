/*
 * Empty abstract base type, declaring no members at all.
 */
package com.bradania.android.sdk.passive;

public abstract class PassiveStateBase {
}
