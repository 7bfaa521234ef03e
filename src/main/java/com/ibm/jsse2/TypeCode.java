/*
 * Maps integer codes to labelled constants. Each constant adds itself to a shared list at class
 * load. fromCode scans that list in order and returns the registered instance for a known code.
 * For an unknown code it returns a fresh, unregistered instance whose label is a decoded prefix
 * followed by the number.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class TypeCode {

	final int code;
	final String label;
	/**
	 * Must stay above the constants, because static fields initialise in textual order and
	 * register needs the list to exist.
	 */
	static List registry = new ArrayList(8);
	static final TypeCode CODE_0 = register(0, decodeString(""));
	static final TypeCode CODE_1 = register(1, decodeString(""));
	static final TypeCode CODE_2 = register(2, decodeString(""));
	static final TypeCode CODE_3 = register(3, decodeString(""));
	static final TypeCode CODE_4 = register(4, decodeString(""));
	static final TypeCode CODE_5 = register(5, decodeString(""));
	static final TypeCode CODE_FF01 = register(65281, decodeString(""));
	
	
	private TypeCode(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public String toString() {
		return label;
	}

	/**
	 * Known codes return the shared instance, so identity comparison works for them. Unknown codes
	 * get a new object on each call, so compare their code field instead; for example, fromCode(7)
	 * gives a label ending in 7.
	 */
	static TypeCode fromCode(int code) {
		Iterator it = registry.iterator();
		while (it.hasNext()) {
			TypeCode current = (TypeCode) it.next();
			if (current.code == code)
				return current;
		}

		return new TypeCode(code, new StringBuffer()
				.append(decodeString(""))
				.append(code).toString());
	}

	private static TypeCode register(int code, String label) {
		TypeCode t = new TypeCode(code, label);
		registry.add(t);
		return t;
	}

	// Decodes an obfuscated literal by XOR with a repeating five-value key
	private static String decodeString(String string) {
		// Uses the same XOR scheme as the other classes, keyed by position modulo 5.
		char[] c = string.toCharArray();
		int length = c.length;
		boolean bool = !(length <= 1);
		int i = 0;
		do {
			while (bool) {
				if (i >= length)
					return new String(c);
				bool = false;
			}
			char[] chars = c;
			int pos = i;
			do {
				final char ch = chars[pos];
				char mask = 0;
				switch (i % 5) {
				case 0:
					mask = '\025';
					break;
				case 1:
					mask = '!';
					break;
				case 2:
					mask = 'j';
					break;
				case 3:
					mask = 'O';
					break;
				default:
					mask = '=';
					break;
				}
				chars[pos] = (char) (ch ^ mask);
				i++;
				if (length != 0) {
					bool = true;
					break;
				}
				chars = c;
				pos = length;
			} while (true);
		} while (true);
	}
}
