/*
 * Final class that declares no members.
 */
package com.syrevel.gtracegoiot;

public final class Constants {
}
