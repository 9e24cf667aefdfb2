package com.cybeto.sdk.common;

/**
 * Marks classes whose names must survive obfuscation.
 */
public interface NonObfuscatable {
}
