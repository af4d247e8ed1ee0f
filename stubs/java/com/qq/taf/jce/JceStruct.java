// Stand-in for com.qq.taf.jce.JceStruct of the JCE (TAF) serialization library, written for this
// project from the JCE tagged binary format; only the members the project calls.
package com.qq.taf.jce;

import java.io.Serializable;

/**
 * Base of every generated struct. A struct writes its fields in ascending tag order and reads them
 * back by tag; it must have a public no-argument constructor so a reader can create it.
 */
public abstract class JceStruct implements Serializable {

	public abstract void writeTo(JceOutputStream os);

	public abstract void readFrom(JceInputStream is);

	/**
	 * Debug text of the fields, one per line. Structs that do not override it show nothing.
	 */
	public void display(StringBuilder sb, int level) {
	}

	/**
	 * Debug text of the fields on one line, separated by '|'.
	 */
	public void displaySimple(StringBuilder sb, int level) {
	}
}
