/*
 * Observable created on first use that carries String values. changeMe marks the state changed so
 * that notifyObservers reaches observers.
 */
package com.lanvaria.air152951;

import java.util.Observable;

public class MyObservable extends Observable {

	private static MyObservable myObservable;

	public static MyObservable getInstance() {
		if (myObservable == null) {
			myObservable = new MyObservable();
		}
		return myObservable;
	}

	public void changeMe(String value) {
		this.setChanged();
		this.notifyObservers(value);
		// Notify Observers
	}

}
