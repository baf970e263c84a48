/*
 * Declares an empty final class with no members or behavior.
 */
package com.pelranex.android;

public final class PelranexApplication_ComponentTreeDeps {}
