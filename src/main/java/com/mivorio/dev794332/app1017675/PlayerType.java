package com.mivorio.dev794332.app1017675;

/**
 * How the player takes a podcast track: streamed from its address.
 */
public enum PlayerType {
    STREAM
}
