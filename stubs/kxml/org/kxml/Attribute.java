/*
 * Stand-in for kXML 1's org.kxml.Attribute (no registry serves kXML 1).
 * Midlet only declares a variable of this type and calls none of its members.
 */
package org.kxml;

public class Attribute {
}
