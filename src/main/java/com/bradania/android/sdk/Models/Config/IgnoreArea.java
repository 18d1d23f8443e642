package com.bradania.android.sdk.Models.Config;

/** An area of a job where it must not run; the same shape as a test area. */
public class IgnoreArea extends TestArea {
}
