package com.rennonor.lagureggae.terbaruoffline;

/** How the screens play their tracks. */
public enum AudioPlayerType {
    STREAM
}
