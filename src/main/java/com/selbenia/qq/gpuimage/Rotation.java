/*
 * Four rotation constants, with ordinals 0 to 3 in the order NORMAL, 90, 180, 270.
 */
package com.selbenia.qq.gpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;
}
