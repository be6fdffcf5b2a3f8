/*
 * A single static flag, pending, false until some code sets it.
 */
package com.beltedor.mainsrc;

public final class StageResult {
    public static boolean pending;
}
