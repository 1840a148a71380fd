/*
 * Two values that generarEvento writes as the Id and mOtEve text of the event; a null value leaves
 * that element empty.
 */
package com.acqua.py.fe.sifen.core.fields.request.event;

public class TrGeVeCan {

	private String Id;
	private String mOtEve;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getmOtEve() {
		return mOtEve;
	}

	public void setmOtEve(String mOtEve) {
		this.mOtEve = mOtEve;
	}
}
