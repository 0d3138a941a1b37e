package de.weltalor.umd.accessory.protocol.messages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Hilfsinterface, um eine Nachricht dazu zu zwingen, die zum Schicken
 * notwendige Nutzdaten-Repräsentation zur Verfügung zu stellen.
 */
public interface OutgoingMessage {

    /**
     * Liefert die Größe der Nutzdaten für diese Nachricht in Bytes.
     *
     * @return Größe der Nutzdaten in Bytes
     */
    int size();

    /**
     * Schreibt die Daten in den gegebenen Puffer. Dabei müssen die Nutzdaten
     * explizit in einer definierten Bytereihenfolge geschrieben werden!
     *
     * @param buffer
     *            Puffer in dem die Bytes geschrieben werden
     * @throws UnsupportedEncodingException
     *             Falls eine benötigte Kodierung nicht verfügbar ist
     */
    void writeTo(ByteBuffer buffer) throws UnsupportedEncodingException;

}
