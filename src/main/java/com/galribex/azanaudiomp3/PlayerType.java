package com.galribex.azanaudiomp3;

/**
 * How tracks are played. The app plays every track, bundled or remote, through the streaming
 * player of AudioService.
 */
public enum PlayerType {
    STREAM
}
