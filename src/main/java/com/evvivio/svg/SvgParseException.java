/*
 * Unchecked exception that SvgParser wraps around any failure while parsing SVG.
 */
package com.evvivio.svg;

public class SvgParseException extends RuntimeException {
    public SvgParseException(Throwable e) {
        super(e);
    }
}
