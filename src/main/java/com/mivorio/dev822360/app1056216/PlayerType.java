package com.mivorio.dev822360.app1056216;

/**
 * How the audio service plays a screen's tracks. The PLAYER_TYPE int extra of its intents and
 * broadcasts carries the ordinal: the screens send 0, STREAM.
 */
public enum PlayerType { STREAM }
