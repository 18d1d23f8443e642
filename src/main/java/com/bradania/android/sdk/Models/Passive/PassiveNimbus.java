/*
 * An abstract class with no members, so it holds no state.
 */
package com.bradania.android.sdk.Models.Passive;

public abstract class PassiveNimbus {
}
