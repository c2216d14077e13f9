/*
 * Receives each whole HTTP reply body from DataExchange for parsing.
 */
package com.telrafen.agristar;

public interface DataParser {

    /**
     * After a GET, true makes the next request incremental, false makes it full.
     */
    public Boolean parse(String data);
}
