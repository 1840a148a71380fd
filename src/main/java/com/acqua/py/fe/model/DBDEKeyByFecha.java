/*
 * Date text bound to the FECHA column when stored DEs are listed.
 */
package com.acqua.py.fe.model;

public class DBDEKeyByFecha {

	private String fecha;

	public DBDEKeyByFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getFecha() {
		return fecha;
	}
}
