/*
 * Stand-in for kXML 1's org.kxml.kdom.Element (no registry serves kXML 1):
 * an element of kxml2's kdom tree, with the members that Midlet calls.
 */
package org.kxml.kdom;

import org.kxml2.kdom.Node;

public class Element {

    private final org.kxml2.kdom.Element element;

    Element(org.kxml2.kdom.Element element) {
        this.element = element;
    }

    public int getChildCount() {
        return element.getChildCount();
    }

    /** 4 for a child that is an element, 0 for any other (Midlet only asks for 4). */
    public int getType(int index) {
        return element.getType(index) == Node.ELEMENT ? 4 : 0;
    }

    /** An element child as an Element, any other child as kxml2 holds it (text as a String). */
    public Object getChild(int index) {
        Object child = element.getChild(index);
        return child instanceof org.kxml2.kdom.Element ? new Element((org.kxml2.kdom.Element) child) : child;
    }

    public Element getElement(int index) {
        Object child = getChild(index);
        return child instanceof Element ? (Element) child : null;
    }

    /** The text children, joined. */
    public String getText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.isText(i)) {
                text.append(element.getText(i));
            }
        }
        return text.toString();
    }
}
