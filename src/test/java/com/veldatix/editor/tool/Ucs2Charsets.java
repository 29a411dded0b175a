package com.veldatix.editor.tool;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/** Android (ICU) knows "ucs-2", the name the OCR callers decode with, as UTF-16; the test JVM learns it here. */
public class Ucs2Charsets extends CharsetProvider {
    @Override
    public Iterator<Charset> charsets() {
        // Lists nothing, so the charset is found only by name lookup, not in the list of available
        // charsets.
        return Collections.<Charset>emptyList().iterator();
    }

    @Override
    public Charset charsetForName(String name) {
        // The match ignores case; every other name answers null and is left to the other
        // providers.
        return "ucs-2".equalsIgnoreCase(name) ? StandardCharsets.UTF_16 : null;
    }
}
