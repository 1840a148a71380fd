/*
 * Event group passed to generarEvento, which reads only its rGeVeCan, so that field must be set.
 */
package com.acqua.py.fe.sifen.core.fields.request.event;

public class TgGroupTiEvt {

	private TrGeVeCan rGeVeCan;

	public TrGeVeCan getrGeVeCan() {
		return rGeVeCan;
	}

	public void setrGeVeCan(TrGeVeCan rGeVeCan) {
		this.rGeVeCan = rGeVeCan;
	}
}
