/*
 * Declares an empty abstract base type with no members.
 */
package com.bradania.android.sdk.Services;

public abstract class ServiceBase {}
