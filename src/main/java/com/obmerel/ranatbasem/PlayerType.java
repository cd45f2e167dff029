package com.obmerel.ranatbasem;

/**
 * How tracks are played. Only streaming with the platform player is used.
 */
public enum PlayerType {
    STREAM
}
