package com.mivorio.dev822360.app1056216;

/** The tags an ExpansionCallback gets; each may be null. */
class ExpansionResult {
    final String artist;
    final String album;
    final String year;

    ExpansionResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
