package com.mivorio.dev822360.app1056216;

/** How the screens' tracks are played. */
public enum PlayerType {
    STREAM
}
