/*
 * Receives loaded data, either as text or as a stream with its URL.
 */
package com.melretia.model;

import java.io.InputStream;

public interface DataListener
{
    public void onTextLoaded(String data);
    public void onStreamLoaded(InputStream is, String url);
}
