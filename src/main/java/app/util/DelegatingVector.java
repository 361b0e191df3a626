/*
 * A Vector subclass whose overridden methods all forward to an ObjectVector that the platform
 * library opens by name, so element state lives in the delegate. Inherited Vector methods that are
 * not overridden here, such as add or get, act on the superclass's own storage instead. Every
 * override is final, so subclasses cannot break the forwarding.
 */
package app.util;

import app.store.ObjectVector;
import app.store.Platform;

import acorn.core.LibraryLoader;

import java.util.Enumeration;
import java.util.Vector;

public class DelegatingVector extends Vector implements ObjectVector {
	/**
	 * Field initializers run before the constructor body, so platform is already set when openList
	 * is called.
	 */
	private final Platform platform = LibraryLoader.getLibrary();
	private final ObjectVector delegate;

	public DelegatingVector(String name) {
		// Each instance opens its own named list, and destroy releases it through the delegate.
		this.delegate = platform.openList(name);
	}

	public final void addElement(Object obj) {
		this.delegate.addElement(obj);
	}

	/**
	 * Reports the delegate's capacity, not that of the inherited storage.
	 */
	public final int capacity() {
		return this.delegate.capacity();
	}

	public final boolean contains(Object obj) {
		return this.delegate.contains(obj);
	}

	public final void copyInto(Object[] objArr) {
		this.delegate.copyInto(objArr);
	}

	public final void destroy() {
		this.delegate.destroy();
	}

	public final Object elementAt(int i) {
		return this.delegate.elementAt(i);
	}

	public final Enumeration elements() {
		return this.delegate.elements();
	}

	public final void ensureCapacity(int i) {
		this.delegate.ensureCapacity(i);
	}

	public final Object firstElement() {
		return this.delegate.firstElement();
	}

	public final int indexOf(Object obj) {
		return this.delegate.indexOf(obj);
	}

	public final void insertElementAt(Object obj, int i) {
		this.delegate.insertElementAt(obj, i);
	}

	public final boolean isEmpty() {
		return this.delegate.isEmpty();
	}

	public final Object lastElement() {
		return this.delegate.lastElement();
	}

	public final int lastIndexOf(Object obj) {
		return this.delegate.lastIndexOf(obj);
	}

	public final void removeAllElements() {
		this.delegate.removeAllElements();
	}

	public final boolean removeElement(Object obj) {
		return this.delegate.removeElement(obj);
	}

	public final void removeElementAt(int i) {
		this.delegate.removeElementAt(i);
	}

	public final void setElementAt(Object obj, int i) {
		this.delegate.setElementAt(obj, i);
	}

	public final void setSize(int i) {
		this.delegate.setSize(i);
	}

	public final int size() {
		return this.delegate.size();
	}

	public final void trimToSize() {
		this.delegate.trimToSize();
	}

	public final int indexOf(Object obj, int i) {
		return this.delegate.indexOf(obj, i);
	}

	public final int lastIndexOf(Object obj, int i) {
		return this.delegate.lastIndexOf(obj, i);
	}
}
