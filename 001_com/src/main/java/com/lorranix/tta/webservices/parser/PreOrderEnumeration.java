/*
 * Yields the nodes of a response tree root first, then each child's subtree in order, using an
 * explicit stack instead of recursion. A null root gives an empty enumeration. Each nextElement
 * pops one node and pushes that node's children.
 */
package com.lorranix.tta.webservices.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a response tree in pre-order: the root first, then each child's subtree in turn.
 */
public class PreOrderEnumeration implements Enumeration {
    private final Deque<IResponse> stack = new ArrayDeque<IResponse>();

    public PreOrderEnumeration(IResponse root) {
        if (root != null) {
            stack.push(root);
        }
    }

    public boolean hasMoreElements() {
        return !stack.isEmpty();
    }

    public Object nextElement() {
        if (stack.isEmpty()) {
            throw new NoSuchElementException();
        }
        IResponse node = stack.pop();
        List<IResponse> children = new ArrayList<IResponse>();
        for (Enumeration<IResponse> e = node.getChildren(); e.hasMoreElements(); ) {
            children.add(e.nextElement());
        }
        // Children are pushed last to first so that the first child is on top. For children c1,
        // c2, c3, c1 is popped next, and c1's whole subtree is returned before c2.
        for (int i = children.size() - 1; i >= 0; i--) {
            stack.push(children.get(i));
        }
        return node;
    }
}
