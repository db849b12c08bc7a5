/*
 * Runs each of the three Escape methods on one sample string and on empty input.
 */
package org.sydavia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EscapeTest {

    @Test
    public void escapesSpecialCharacters() {
        // toSafeHtml also turns =, . and / into numeric character references, which toValidXml
        // leaves alone; neither method changes the non-ASCII letter.
        assertEquals("&lt;a href&#061;&quot;x&quot;&gt;Tom&#039;s &amp; co&#046;&lt;&#047;a&gt; ж",
                Escape.toSafeHtml("<a href=\"x\">Tom's & co.</a> ж"));
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom&#039;s &amp; co.&lt;/a&gt; ж",
                Escape.toValidXml("<a href=\"x\">Tom's & co.</a> ж"));
        // A space becomes +, and the non-ASCII letter becomes its two UTF-8 bytes in percent form.
        assertEquals("a+b%26c%3Dd%2F%D0%B6", Escape.toValidUrl("a b&c=d/ж"));
    }

    @Test
    public void emptyTextStaysEmpty() {
        assertEquals("", Escape.toSafeHtml(""));
        assertEquals("", Escape.toValidXml(""));
        assertEquals("", Escape.toValidUrl(""));
    }
}
