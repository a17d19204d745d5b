/*
 * Empty final class in the app package, declaring no members.
 */
package com.pelvovik.mobile;

public final class Manifest {
}
