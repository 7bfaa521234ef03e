/*
 * Base of hello extensions: each subclass carries the TypeCode given at construction and reports
 * and writes its full encoding, type and length included.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * The body of a hello extension, identified by its type.
 */
abstract class MessageBody {

    final TypeCode type;

    MessageBody(TypeCode type) {
        this.type = type;
    }

    /** Returns the length of the encoded extension, type and length included. */
    abstract int length();

    /** Writes the encoded extension, type and length included. */
    abstract void writeTo(DataWriter out) throws IOException;
}
