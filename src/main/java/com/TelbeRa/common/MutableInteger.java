/*
 * Wraps one int that callers change in place, so every holder of the same reference sees each
 * update.
 */
package com.TelbeRa.common;

/**
 * This class is used as mutable integers.
 */
public class MutableInteger {
	public int v;
	public MutableInteger(final int i) {
		super();
		this.v = i;
	}

	public void add(final int a) {
		this.v += a;
	}

	/**
	 * Uses integer division, which truncates toward zero, e.g. 7 becomes 3 after divideBy(2); a
	 * zero divisor throws ArithmeticException.
	 */
	public void divideBy(final int a) {
		this.v /= a;
	}

	/**
	 * Equal to a MutableInteger or an Integer with the same value; any other type falls back to
	 * identity.
	 */
	@Override
	public boolean equals(final Object object) {
		if (object instanceof MutableInteger) {
			return ((MutableInteger)object).value() == this.value();
		} else if (object instanceof java.lang.Integer) {
			return ((java.lang.Integer)object).intValue() == this.value();
		} else {
			return super.equals(object);
		}
	}

	public void minus(final int a) {
		this.v -= a;
	}

	public void multiply(final int a) {
		this.v *= a;
	}

	@Override
	public String toString() {
		return String.valueOf(this.v);
	}

	public void updateValue(final int a) {
		this.v = a;
	}

	public int value() {
		return this.v;
	}
}
