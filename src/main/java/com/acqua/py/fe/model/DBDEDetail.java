/*
 * One DE_DETAIL row held as text, built by recuperarListaDeDE and printed through toString.
 */
package com.acqua.py.fe.model;

public class DBDEDetail {

	private String descripcion, cantidad, precioUnitario;

	public DBDEDetail(String descripcion, String cantidad, String precioUnitario) {
		this.descripcion = descripcion;
		this.cantidad = cantidad;
		this.precioUnitario = precioUnitario;
	}

	@Override
	public String toString() {
		return "DBDEDetail [descripcion=" + descripcion + ", cantidad=" + cantidad + ", precioUnitario=" + precioUnitario + "]";
	}
}
