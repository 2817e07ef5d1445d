package com.lornero.bubalububalububalu;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}
