/*
 * Observable created on the first getInstance call that passes received Notification objects to
 * observers. setChanged must come before notifyObservers, or nothing is delivered.
 */
package com.lanvaria.air152951;

import java.util.Observable;

public class MyFCMObservable extends Observable {


	private static MyFCMObservable myObservable;

	public static MyFCMObservable getInstance() {
		if (myObservable == null) {
			myObservable = new MyFCMObservable();
		}
		return myObservable;
	}

	public void changeMe(Notification value) {
		this.setChanged();
		this.notifyObservers(value);
		// Notify Observers
	}




}
